/*
 * Recursively walks a directory and maps each regular file's name, the text after the last "/", to
 * its absolute path. Files sharing a name in different folders overwrite one another, so the last
 * one visited wins.
 */
package com.elmeto.ipdvhero.device.scanfile;

import java.io.File;
import java.util.HashMap;

public class ScanThum
{

    /**
     * 遍历目录下的所有文件，
     * 以文件名为key、绝对路径为value存进Map中
     */
	public static HashMap<String, String> getThumPic(File scDir) {
		HashMap<String, String> scFile = new HashMap<>();

		getFileList(scDir, scFile);

		return scFile;
	}

	/**
	 * 递归获取目录下所有的文件
	 */
	private static void getFileList(File sd, HashMap fileList) {
		if (sd.isDirectory()) {
			File[] listFiles = sd.listFiles();
			// listFiles returns null when the directory cannot be read, and that subtree is then
			// skipped.
			if (listFiles == null) {
				return;
			} else {
				for (int i = 0; i < listFiles.length; i++) {
					getFileList(listFiles[i], fileList);
				}
			}
		} else {
			String absolutePath = sd.getAbsolutePath();
			// With no "/" present, lastIndexOf gives -1 and substring(0) keeps the whole path as
			// the key.
			int lastIndexOf = absolutePath.lastIndexOf("/");
			String substring = absolutePath.substring(lastIndexOf + 1);
			fileList.put(substring, absolutePath);
		}
	}
}

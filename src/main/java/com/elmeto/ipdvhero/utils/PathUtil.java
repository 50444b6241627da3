/*
 * Gathers device URLs and local storage paths in one place. Every device URL is rebuilt from the
 * public mutable HOST on each call, so assigning HOST redirects all later HTTP CGI and RTSP
 * requests. Local paths hang off the HeroGoGo_Hero folder on external storage. The rename helpers
 * move an older ipdvhero folder there and strip colons from file names within a subfolder.
 */
package com.elmeto.ipdvhero.utils;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class PathUtil {

	/**
	 * Default device address; public and non-final, so callers may point every URL at another
	 * host.
	 */
	public static String HOST = "192.168.0.1";

	public static int USERNAME_PORT = 3459;

	public static int USERNAME_FILETYPE = 1;

	public static String getDownloadPath() {
		return "http://" + HOST + "/";
	}

	public static String getInfoPath() {
		return "http://" + HOST + "/";
	}

	public static String getGetInfoPath() {
		// Ends in -name= so the caller appends the file name directly.
		return "http://" + HOST + "/cgi-bin/hi3510/getfileinfo.cgi?-name=";
	}

	public static String getDeletePath() {
		return "http://" + HOST + "/cgi-bin/hi3510/deletefile.cgi?-name=";
	}

	public static String getDeleteFiles() {
		// Ends with ? so the caller appends its own query string.
		return "http://" + HOST + "/cgi-bin/hi3510/deletefiles.cgi?";
	}

	public static String getAllFileList(){
		return "http://" + HOST + "/cgi-bin/hi3510/getallfilelist.cgi";
	}

	public static String getBasePath() {
		return "http://" + HOST + "/cgi-bin/hi3510/";
	}

	public static String getRtspPath(){
		// Live stream on the standard RTSP port 554.
		return "rtsp://" + HOST + ":554/livestream/12";
	}

	public static String getIpdvhero() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HeroGoGo_Hero" + File.separator;
	}

	/**
	 * Moves the whole legacy ipdvhero folder to HeroGoGo_Hero, and only when the legacy folder
	 * exists.
	 */
	public static void renameFile() {
		String ipdvhero = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ipdvhero" + File.separator;
		String gogogohero = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HeroGoGo_Hero" + File.separator;

		File mFile = new File(ipdvhero);
		if (mFile.exists()) {
			FileUtils.renameFile(ipdvhero, gogogohero);
		}
	}

	/**
	 * Renames each file that FileUtils.getFile returns for the subfolder, replacing every colon in
	 * its absolute path with a dash, so a file named 12:30:05.mp4 becomes 12-30-05.mp4. A null or
	 * empty list returns at once.
	 */
	public static void renameFiles(String folderName) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HeroGoGo_Hero" + File.separator + folderName;
		List<File> fileList = FileUtils.getFile(new File(path));
		if (fileList == null || fileList.size() == 0) {
			return;
		}

		for(int i = 0 ; i < fileList.size() ; i ++) {
			String filPath = fileList.get(i).getAbsolutePath();
			String newName = filPath.replace(":", "-");

			FileUtils.renameFile(filPath, newName);
		}
	}

	/**
	 * Returns a fixed key string, not a path.
	 */
	public static String getDownloadPicture() {
		return "DOWNLOAD_PIC_DEVICE_FILE";
	}

	public static String getDownloadVideo() {

		return "DOWNLOAD_VIDEO_DEVICE_FILE";
	}

}

package com.elmeto.ipdvhero.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具类: names, checksums, listing and renaming of files, and writing of images.
 */
public class FileUtils {

    /**
     * A new file name from the current time, e.g. "20180521_134501".
     */
    public static String getNewFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The file's MD5 as lower-case hex without leading zeros, or null when it is no file.
     */
    public static String getFileMD5(File file) throws NoSuchAlgorithmException, IOException {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        return new BigInteger(1, digest.digest()).toString(16);
    }

    /**
     * Writes the bitmap as JPEG at the given quality, replacing the file at path.
     */
    public static boolean writeImage(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean renameFile(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    /**
     * The files directly in the folder, or null when it can't be listed.
     */
    public static List<File> getFile(File dir) {
        File[] files = dir.listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }
}

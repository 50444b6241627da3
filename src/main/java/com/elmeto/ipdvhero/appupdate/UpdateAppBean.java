/*
 * Keeps update state in static fields shared across the process. One set serves the app, and the
 * _firmWare set serves firmware. isAppFirmWare picks which set MyUpdateReciver reads. Static
 * fields are not serialized, so the Serializable marker carries none of this state.
 */
package com.elmeto.ipdvhero.appupdate;

import com.elmeto.ipdvhero.utils.PathUtil;

import java.io.File;
import java.io.Serializable;

public class UpdateAppBean implements Serializable{
    public static boolean isAppFirmWare = false;//true: FirmWare, false: app
    public static String updateKey = "";
    public static String updateBucket = "";
    public static String updateDownLoadAdress =
            PathUtil.getIpdvhero() + "DOWNLOAD_UPDATE" + File.separator;
    public static String serverVersion = "";
    public static String localVersion = "";

    public static boolean needDownload;
    public static boolean needUpdate;
    public static boolean forceUpdate;


    public static String updateKey_firmWare = "";
    public static String updateBucket_firmWare = "";
    public static String serverVersion_firmWare = "";
    public static String localVersion_firmWare = "";

    public static boolean needDownload_firmWare;
    public static boolean needUpdate_firmWare;
    public static boolean forceUpdate_firmWare;

    public static String serverMD5 = "";
    public static String serverMD5_firmWare = "";
}

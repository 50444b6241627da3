/*
 * Compares dotted version strings and checks downloaded MD5 values. startUpdate is the entry
 * point: when checkVersion finds the server newer, it stores the update details in UpdateAppBean's
 * app or firmware fields, chosen by the type code, and broadcasts the matching update action.
 * UpdateService later reads those fields and calls checkSum and downloadDevicePackage.
 */
package com.elmeto.ipdvhero.appupdate;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;

public class VersionUtil {
    private static final String TAG = "VersionUtil";
    public static final int APP_TYPE = 0;
    public static final int HERO1_TYPE = 1;
    public static final int HERO1S_TYPE = 2;

    /**
     * startUpdate sets this true for a firmware update found while no device is registered; while
     * it is true, UpdateService does not broadcast an upgrade for an already-local package.
     */
    public static boolean downloadDevicePackage = false; //if update,but connect device failure

    /**
     * Returns 0 only for identical strings, 1 if the server is newer and -1 otherwise. Numeric
     * parts are compared left to right and the first difference decides: "1.10" against "1.9"
     * gives 1. With an equal common prefix the longer server string wins: local "1.2", server
     * "1.2.1" gives 1, but local "1.2.0", server "1.2" gives -1. A non-numeric part throws
     * NumberFormatException.
     */
    private static int judgeVersion(String local, String server) {
        int flag = 0;
        if (local.equals(server)) {
            return flag;
        } else {
            String[] serverStr = server.split("\\.");
            String[] localStr = local.split("\\.");
            int l = Math.min(serverStr.length, localStr.length);
            long result = 0;
            for (int i = 0; i < l; i++) {
                result = Long.parseLong(serverStr[i]) - Long.parseLong(localStr[i]);
                if (result != 0) {
                    break;
                }
            }
            if (result == 0) {
                if (serverStr.length > localStr.length) {
                    flag = 1;
                } else {
                    flag = -1;
                }
            } else if (result > 0) {
                flag = 1;
            } else {
                flag = -1;
            }
        }
        return flag;
    }

    /**
     * A null or empty local version counts as needing an update; otherwise only a strictly newer
     * server version does.
     */
    public static boolean checkVersion(String local, String server) {
        if (local != null && !local.equals("")) {
            int flag = judgeVersion(local, server);
            if (LogUtils.DEBUG) Log.e(TAG, "checkVersion: " + flag);
            if (flag != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pads once: a 31-character value gets one leading "0" to reach 32, while a value two or more
     * characters short stays unequal. The comparison is case-sensitive.
     */
    public static boolean checkSum(String localMD5, String serverMD5) {
        if (localMD5.length() < 32) {
            localMD5 = "0" + localMD5;
        }
        if (LogUtils.DEBUG) Log.e(TAG, "checkSum: localMd5 = " + localMD5 + " serverMd5 = " + serverMD5);
        return localMD5.equals(serverMD5);
    }

    public static void startUpdate(Context context, String serverVersion, String localVersion,
                                   String updateBucket, String updateKey, String detail,
                                   boolean forceUpdate, int vsonInfo, String serverMD5) {
        if (LogUtils.DEBUG) Log.e(TAG, "startUpdate: serverVersion = " + serverVersion);
        // A null server version is logged as a network error and nothing is stored or broadcast.
        if (serverVersion == null) {
            if (LogUtils.DEBUG) Log.e(TAG, "startUpdate: network error");
        } else {
            // Returning on an empty local version means checkVersion's empty-local branch is never
            // reached from here.
            if (TextUtils.isEmpty(localVersion)) {
                return;
            }
            boolean needUpdate = checkVersion(localVersion, serverVersion);
            if (needUpdate) {
                // A type code other than the three constants leaves isAppFirmWare as the previous
                // call set it.
                switch (vsonInfo) {
                    case APP_TYPE:
                        UpdateAppBean.isAppFirmWare = false;
                        break;
                    case HERO1_TYPE:
                    case HERO1S_TYPE:
                        UpdateAppBean.isAppFirmWare = true;
                        break;
                }
                if (UpdateAppBean.isAppFirmWare) {
                    if (LogUtils.DEBUG) Log.e(TAG, "startUpdate: -------------isAppFireWare");
                    downloadDevicePackage = !ServiceUtil.sDvRegistered;
                    UpdateAppBean.serverMD5_firmWare = serverMD5;
                    UpdateAppBean.serverVersion_firmWare = serverVersion;
                    UpdateAppBean.localVersion_firmWare = localVersion;
                    UpdateAppBean.needUpdate_firmWare = needUpdate;
                    UpdateAppBean.updateBucket_firmWare = updateBucket;
                    UpdateAppBean.updateKey_firmWare = updateKey;
                    UpdateAppBean.forceUpdate_firmWare = forceUpdate;
                } else {
                    if (LogUtils.DEBUG) Log.e(TAG, "startUpdate: -------------!isAppFireWare");
                    downloadDevicePackage = false;
                    UpdateAppBean.serverVersion = serverVersion;
                    UpdateAppBean.localVersion = localVersion;
                    UpdateAppBean.needUpdate = needUpdate;
                    UpdateAppBean.serverMD5 = serverMD5;
                    UpdateAppBean.updateBucket = updateBucket;
                    UpdateAppBean.updateKey = updateKey;
                    UpdateAppBean.forceUpdate = forceUpdate;
                }
                Intent it = new Intent();
                if (!UpdateAppBean.isAppFirmWare) {
                    it.setAction(ConstantPool.APP_UPDATE_ACTION);
                } else {
                    it.setAction(ConstantPool.FIRMWARE_UPDATE_ACTION);
                }
                it.putExtra("type", vsonInfo);
                // The detail text goes with every app update but with a firmware update only when
                // it is forced.
                if (forceUpdate || !UpdateAppBean.isAppFirmWare) {
                    it.putExtra("detail", detail);
                }
                context.sendBroadcast(it);
            }
        }
    }
}

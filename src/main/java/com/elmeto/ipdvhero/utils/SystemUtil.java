package com.elmeto.ipdvhero.utils;

import android.os.Build;

/**
 * The phone's maker, model and Android version.
 */
public class SystemUtil {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}

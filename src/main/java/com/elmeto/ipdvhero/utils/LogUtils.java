package com.elmeto.ipdvhero.utils;

import com.elmeto.ipdvhero.BuildConfig;

/**
 * 日志开关: the app logs only in debug builds.
 */
public class LogUtils {
    public static final boolean DEBUG = BuildConfig.DEBUG;
}

// Stand-in for Umeng's UMConfigure (analytics/share set-up service, not used here): contacts no one.
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Set-up of the Umeng services; the stand-in needs no key and keeps no log.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}

// Stand-in for Umeng's MobclickAgent (analytics service, not used here): records nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Page and process events for analytics; this stand-in records none of them.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }
}

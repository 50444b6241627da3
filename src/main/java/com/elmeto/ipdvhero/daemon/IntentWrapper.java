package com.elmeto.ipdvhero.daemon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The phone's settings screens that let the app keep running in the background.
 */
public class IntentWrapper {
    /**
     * Request code of the settings screen; the caller goes on in onActivityResult.
     */
    public static final int REQUEST_CODE = 8888;

    /**
     * Opens the screen that exempts the app from battery optimisation (the app's details before M).
     */
    public static void whiteListMatters(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}

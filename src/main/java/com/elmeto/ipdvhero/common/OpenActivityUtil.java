/*
 * Starts screens by class, optionally with a Bundle, from an Activity or any other Context.
 */
package com.elmeto.ipdvhero.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 打开Activity的工具类
 */
public class OpenActivityUtil {

    public static void openActivity(Context context, Class<?> cls) {
        openActivity(context, null, cls);
    }

    /**
     * The bundle, when given, travels as the "bundle" extra, where the opened screens read it.
     */
    public static void openActivity(Context context, Bundle bundle, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity, such as the application,
            // requires a new task, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openActivityForResult(Activity activity, Class<?> cls, int requestCode) {
        // No bundle here; the result comes back to the activity's onActivityResult with
        // requestCode.
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }
}

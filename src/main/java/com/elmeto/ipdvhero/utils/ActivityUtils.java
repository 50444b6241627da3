/*
 * Keeps a static list of activities, at most one per local class name as long as entries come
 * through add. The most recently added activity is at the end. add moves a repeated class to the
 * end with the new instance, remove drops an entry by class name, and finishActivity finishes and
 * drops one by name. Callers must call add and remove themselves.
 */
package com.elmeto.ipdvhero.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

    private static final String TAG = "ActivityUtils";

    private static List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        String currentName = activity.getLocalClassName();
        if (activities.size() != 0) {
            //判断currentName是否已存在
            boolean contain = false;
            Activity deleteActivity = null;
            for (Activity act : activities) {
                if (currentName.equals(act.getLocalClassName())) {
                    contain = true;
                    deleteActivity = act;
                    break;
                }
            }
            if (contain) {
                //把数据移动到最顶上
                activities.remove(deleteActivity);
                activities.add(activity);
            } else {
                activities.add(activity);
            }
        } else {
            activities.add(activity);
        }
    }

    public static void remove(Activity activity) {
        String currentName = activity.getLocalClassName();
        boolean contain = false;
        Activity deleteActivity = null;
        // Matching is by class name, not identity, so passing any instance of a class removes
        // whichever entry holds that name.
        for (Activity act : activities) {
            if (currentName.equals(act.getLocalClassName())) {
                contain = true;
                deleteActivity = act;
                break;
            }
        }
        if (contain) {
            activities.remove(deleteActivity);
        }
    }

    public static void finishActivity(String name) {
        Activity activity = null;
        // There is no break, so the last match wins; add keeps names unique, so normally at most
        // one matches.
        for (Activity act : activities) {
            if (act.getLocalClassName().equals(name)) {
                activity = act;
            }
        }
        if (activity != null) {
            activities.remove(activity);
            // The entry is dropped from the list before finish() is called.
            activity.finish();
        }
    }
}

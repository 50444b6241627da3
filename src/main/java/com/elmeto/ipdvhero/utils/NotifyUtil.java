/*
 * Works out whether the system notification bar is dark by building a throwaway notification,
 * turning its content view into real views and reading the text color of its title, then measuring
 * that color's distance from black. Both color probes share getContentView to get the
 * notification's RemoteViews, and iteratorView to walk the view tree when no view has the
 * android.R.id.title id. The class also binds broadcast PendingIntents to RemoteViews buttons and
 * collapses the status bar by reflection. Every method uses the static mContext taken from
 * MainApplication when the class loads, so that context must exist before the first call.
 */
package com.elmeto.ipdvhero.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NotifyUtil {

    /**
     * Title text set by getNotifycationInternal, so the title TextView can be recognised by its
     * text when lookup by id fails.
     */
    private static final String dummy_title = "dummy_title";
    // 与黑色的颜色距离阈值
    private static final double COLOR_THRESHOLD = 180.0;

    /* 是否深色通知栏 */
    public static boolean isDarkNotifycationBar() {
        // A title color close to black means dark text on a light bar, so the result is negated:
        // light title text reports a dark bar.
        return !isColorSimilar(getNotifycationColor());
    }

    /**
     * Forces the color opaque and computes the Euclidean RGB distance from black. For example,
     * white gives sqrt(3 × 255²) ≈ 441.7, above 180, so it is not similar, while 0x606060 gives
     * sqrt(3 × 96²) ≈ 166.3, below 180, so it is similar.
     */
    private static boolean isColorSimilar(int currentColor) {
        int baseColor = 0xff000000;
        int color = currentColor | 0xff000000;
        int red = Color.red(baseColor) - Color.red(color);
        int green = Color.green(baseColor) - Color.green(color);
        int blue = Color.blue(baseColor) - Color.blue(color);
        return Math.sqrt(red * red + green * green + blue * blue) < COLOR_THRESHOLD;
    }

    private static int getNotifycationColor() {
        // Picks the probe by context type: an AppCompatActivity context reads colors from the
        // inflated layout, and any other context applies the RemoteViews with a real title.
        if (mContext instanceof AppCompatActivity) {
            return getNotifycationCompat();
        } else {
            return getNotifycationInternal();
        }
    }

    /**
     * Builds a broadcast Intent for the given action carrying the button id and notification id,
     * plus the optional bundle and target class, and binds it to view id on the RemoteViews.
     */
    public static void setRemoteViewsClick(RemoteViews remoteViews, Bundle bundle,
                                           String action, int id, int notifyID, Class cls) {
        Intent intent = new Intent(action);
        intent.putExtra("btn_id", id);
        intent.putExtra("notifyID", notifyID);
        if (bundle != null)
            intent.putExtra("bundle_jum", bundle);
        if (cls != null)
            intent.putExtra("class_jum", cls);
        // The view id and notify id together give the request code, so each button of each
        // notification gets its own PendingIntent. Matching ignores extras, so an existing one with
        // the same ids and action is reused, and FLAG_UPDATE_CURRENT overwrites its extras with
        // this call's bundle.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                31 * id + notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(id,
                pendingIntent);
    }

    /**
     * Same as the full overload with no target class, so no class_jum extra is added.
     */
    public static void setRemoteViewsClick(RemoteViews remoteViews, Bundle bundle,
                                           String action, int id, int notifyID) {
        setRemoteViewsClick(remoteViews, bundle, action, id, notifyID, null);
    }

    /***********************************
     * v4
     ***********************************/

    private static Context mContext = MainApplication.getContext();

    /**
     * Inflates the default notification layout without applying the RemoteViews, so colors come
     * from the layout's own styles. When no view has the android title id, the TextView with the
     * largest text size is taken as the title.
     */
    private static int getNotifycationCompat() {
        Notification notification = new NotificationCompat.Builder(mContext).build();
        RemoteViews remoteViews = getContentView(notification);
        int layoutId = remoteViews.getLayoutId();
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(layoutId, null);
        TextView textView = (TextView) layout.findViewById(android.R.id.title);
        if (textView == null) {
            final List<TextView> textViews = new ArrayList<>();
            iteratorView(layout, new Filter() {
                @Override
                public void filter(View v) {
                    if (v instanceof TextView) {
                        textViews.add((TextView) v);
                    }
                }
            });

            float maxSize = Integer.MIN_VALUE;
            int id = 0;
            // Only a strictly larger size replaces the pick, so ties keep the first view met
            // depth-first; for example, sizes 42, 36, 42 give index 0.
            for (int i = 0, size = textViews.size(); i < size; i++) {
                textView = textViews.get(i);
                float textSize = textView.getTextSize();
                if (textSize > maxSize) {
                    maxSize = textSize;
                    id = i;
                }
            }
            return textViews.get(id).getCurrentTextColor();
        } else {
            return textView.getCurrentTextColor();
        }
    }

    /***********************************
     * Internal
     ***********************************/

    private static int titleColor;

    /**
     * Sets a known title and applies the RemoteViews into a FrameLayout parent, so the views carry
     * the real notification styling. If no android.R.id.title view exists, every TextView whose
     * text equals dummy_title writes its color to the static titleColor, which is then returned;
     * the last match in depth-first order wins.
     */
    private static int getNotifycationInternal() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext);
        b.setContentTitle(dummy_title);
        RemoteViews remoteViews = getContentView(b.build());
        ViewGroup layout = (ViewGroup) remoteViews.apply(mContext, new FrameLayout(mContext));
        final TextView textView = (TextView) layout.findViewById(android.R.id.title);

        if (textView == null) {
            iteratorView(layout, new Filter() {
                @Override
                public void filter(View v) {
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;
                        if (dummy_title.equals(textView.getText().toString())) {
                            titleColor = textView.getCurrentTextColor();
                        }
                    }
                }
            });

            return titleColor;
        } else {
            return textView.getCurrentTextColor();
        }
    }

    /**
     * Collapses the notification shade through the hidden statusbar service by reflection: API 16
     * and below expose collapse, and later releases collapsePanels. Any failure, such as a missing
     * method or permission, is printed and ignored.
     */
    public static void collapseStatusBar() {
        try {
            Object statusBarManager = mContext.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }

            collapse.invoke(statusBarManager);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Callback given each view of a tree visited by iteratorView.
     */
    private interface Filter {
        void filter(View v);
    }

    /**
     * Walks the tree depth-first, calling the filter on a view before its children; a null view or
     * filter does nothing.
     */
    private static void iteratorView(View v, Filter filter) {
        if (v != null && filter != null) {
            filter.filter(v);
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                int size = group.getChildCount();
                for (int i = 0; i < size; i++) {
                    iteratorView(group.getChildAt(i), filter);
                }
            }
        }
    }

    /**
     * Returns the notification's own contentView when set. From API 24, builders normally leave
     * that field empty, so a platform Notification.Builder is recovered from the notification to
     * create the standard content view; below API 24 with no contentView the result is null.
     */
    private static RemoteViews getContentView(Notification mNotification) {
        RemoteViews contentView;
        if (mNotification.contentView != null) {
            contentView = mNotification.contentView;
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                Notification.Builder recoverBuilder =
                        Notification.Builder.recoverBuilder(mContext, mNotification);
                contentView = recoverBuilder.createContentView();
            } else {
                contentView = null;
            }
        }
        return contentView;
    }
}

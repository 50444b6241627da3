/*
 * Shows a short toast with a custom layout from any thread, using the application context. Both
 * show overloads resolve the message text and pass it to showMessage. showMessage posts the
 * inflate-and-show work to a main-looper Handler.
 */
package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;

public class ToastUtil {
    
    /**
     * Bound to the main looper, so toasts are built on the UI thread whichever thread calls show.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void show(String message) {
        Context context = MainApplication.getContext();
        showMessage(context, message);
    }

    public static void show(int messageId) {
        Context context = MainApplication.getContext();
        // The resource lookup runs on the caller's thread; only the view work is posted.
        String message = context.getResources().getString(messageId);
        showMessage(context, message);
    }

    private static void showMessage(final Context context, final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Inflated with a null parent, so the layout's root layout parameters are not
                // applied.
                View view = LayoutInflater.from(context).inflate(R.layout.item_toast,null);
                Toast toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);

                TextView tv = (TextView) view.findViewById(R.id.item_toast_tv_toast);
                tv.setText(message);
                toast.show();
            }
        });

    }
}

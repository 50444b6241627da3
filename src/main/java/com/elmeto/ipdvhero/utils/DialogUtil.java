/*
 * Wraps one ProgressDialog built in the constructor; showDialog and dismissDialog check isShowing
 * first, so repeated calls do nothing.
 */
package com.elmeto.ipdvhero.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载等待框: a progress dialog with a message.
 */
public class DialogUtil {

    private final ProgressDialog mDialog;

    public DialogUtil(Context context, String message, boolean cancelable) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setCancelable(cancelable);
        // A touch outside never closes the dialog; only the back key can, and only when cancelable
        // is true.
        mDialog.setCanceledOnTouchOutside(false);
    }

    public DialogUtil(Context context, int messageId, boolean cancelable) {
        // The resource string is resolved here, so a later language change does not alter the
        // message.
        this(context, context.getString(messageId), cancelable);
    }

    public void showDialog() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismissDialog() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return mDialog.isShowing();
    }
}

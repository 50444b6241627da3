/*
 * Extends the compat EditText so that a registered BackListener is told when the Back key reaches
 * this field before the input method handles it. Because onKeyPreIme returns false, the event
 * still continues to the keyboard and the normal Back handling.
 */
package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class BackEditText extends AppCompatEditText {
    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface BackListener {
        void back(TextView view);
    }

    public void setBackListener(BackListener listener) {
        this.listener = listener;
    }

    private BackListener listener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so the listener can be called for both the down and the
        // up event of one press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.listener != null) {
                this.listener.back(this);
            }
        }
        return false;
    }
}

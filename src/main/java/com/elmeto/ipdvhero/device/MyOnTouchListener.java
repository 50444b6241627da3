package com.elmeto.ipdvhero.device;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is held down; the click itself still goes to its click listener.
 */
public class MyOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}

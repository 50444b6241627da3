package com.elmeto.ipdvhero.account;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a sign-in button while it is pressed. The touch is not consumed, so the click still fires.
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

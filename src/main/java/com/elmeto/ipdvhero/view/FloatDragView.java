/*
 * Adds a round button of 56 dp to a RelativeLayout, near its bottom-right corner, and lets the
 * user drag it by changing its translation. One touch listener per button keeps the press point
 * and the starting translation between events. Movement past the slop turns the gesture into a
 * drag; a release with no drag becomes a click on the listener passed in.
 */
package com.elmeto.ipdvhero.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmeto.ipdvhero.R;

/**
 * 可拖动的悬浮按钮: a round button added to a RelativeLayout that the user can drag inside it;
 * a touch that doesn't move counts as a click.
 */
public class FloatDragView {

    /** 移动超过这个距离(px)才算拖动 */
    private static final int TOUCH_SLOP = 10;

    public static ImageView addFloatDragView(Activity activity, final RelativeLayout parent, View.OnClickListener listener) {
        final ImageView view = new ImageView(activity);
        view.setImageResource(R.drawable.float_live_view);
        view.setContentDescription(activity.getString(R.string.floatdragview_live));
        // 56 dp in pixels; at density 2 that is 112, giving a right margin of 56 and a bottom
        // margin of 224.
        int size = (int) (56 * activity.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, size / 2, size * 2);
        parent.addView(view, params);
        view.setOnClickListener(listener);
        view.setOnTouchListener(new View.OnTouchListener() {
            // Per-button state, set on ACTION_DOWN and read by the following MOVE and UP events.
            private float downX, downY, startX, startY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Starting from the current translation lets each new drag continue from
                        // where the last one left the button.
                        startX = v.getTranslationX();
                        startY = v.getTranslationY();
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Once past 10 px on either axis the gesture stays a drag until the next
                        // ACTION_DOWN, even if the finger comes back.
                        if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                            dragged = true;
                        }
                        // Translation is limited so the button stays within the parent: with left
                        // 400, right 512 and a parent 600 wide, X may range from -400 to 88.
                        if (dragged) {
                            // 不拖出父布局
                            v.setTranslationX(clamp(startX + dx, -v.getLeft(), parent.getWidth() - v.getRight()));
                            v.setTranslationY(clamp(startY + dy, -v.getTop(), parent.getHeight() - v.getBottom()));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) {
                            // Fires the OnClickListener set above, since this listener consumes
                            // all touches itself.
                            v.performClick();
                        }
                        return true;
                    default:
                        // Other actions, such as ACTION_CANCEL, are left unconsumed.
                        return false;
                }
            }
        });
        return view;
    }

    /**
     * When min exceeds max, min wins.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

package com.elmeto.ipdvhero.friendpck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A list row whose content slides left to show the buttons placed after it (delete, remark).
 * Past half of the buttons' width it snaps open and tells its listener; otherwise it snaps shut.
 */
public class CustomDeleteView extends HorizontalScrollView {
    private IonSlidingButtonListener mListener;
    private boolean isEnable = true;

    public CustomDeleteView(Context context) {
        this(context, null);
    }

    public CustomDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
    }

    public void setSlidingButtonListener(IonSlidingButtonListener listener) {
        mListener = listener;
    }

    /**
     * false keeps the row shut.
     */
    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
    }

    /**
     * Width of the buttons: the content's width beyond this view's own.
     */
    private int menuWidth() {
        ViewGroup content = (ViewGroup) getChildAt(0);
        return content == null ? 0 : content.getWidth() - getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnable) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mListener != null) {
                    mListener.onDownOrMove(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int menuWidth = menuWidth();
                if (menuWidth > 0 && getScrollX() >= menuWidth / 2) {
                    smoothScrollTo(menuWidth, 0);
                    if (mListener != null) {
                        mListener.onMenuIsOpen(this);
                    }
                } else {
                    smoothScrollTo(0, 0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public interface IonSlidingButtonListener {
        void onMenuIsOpen(View view);

        void onDownOrMove(CustomDeleteView slidingButtonView);
    }
}

/*
 * Turns a long press on a list row into an EventBus post. The post carries the row's position and
 * the row itself in a ClickBean, so a subscriber knows which item was pressed and which view to
 * work with.
 */
package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.elmeto.ipdvhero.utils.EventBusEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * A comment row: a long press posts EventBusEvent.CLICK_X_SEND with a ClickBean of the row's
 * position and this view, so the page can offer to delete the comment.
 */
public class MyRelativeLayout extends RelativeLayout {
    /**
     * Stays 0 until setPosition is called, so recycled rows need it set on every bind.
     */
    private int position;

    public MyRelativeLayout(Context context) {
        this(context, null);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getDefault().post(new EventBusEvent(EventBusEvent.CLICK_X_SEND,
                        new ClickBean(position, MyRelativeLayout.this)));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Plain holder; subscribers read the position and the view through its getters.
     */
    public static class ClickBean {
        private int position;
        private View view;

        public ClickBean(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public int getPosition() {
            return position;
        }

        public View getView() {
            return view;
        }
    }
}

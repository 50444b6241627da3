// Stand-in for SHSwipeRefreshLayout (not served): pull down to refresh and pull up to load more around one scrolling child.
package com.scu.miomin.shswiperefresh.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps one scrolling child. Pulled down at its top, a header comes in and the listener is told the
 * pull state (PULLING, then RELEASE_TO_TRIGGER past the header's height); let go past that point,
 * the state becomes TRIGGERED and onRefresh is called, and the header stays until finishRefresh.
 * Pulled up at its bottom, a footer does the same with onLoadmorePullStateChange, onLoading and
 * finishLoadmore.
 */
public class SHSwipeRefreshLayout extends FrameLayout {

    /** Pull states reported to the listener. */
    public static final int PULLING = 1, RELEASE_TO_TRIGGER = 2, TRIGGERED = 3;

    private static final int DRAG_NONE = 0, DRAG_REFRESH = 1, DRAG_LOADMORE = -1;

    private final TextView mHeaderView;
    private final TextView mFooterView;
    private final int mTriggerHeight;
    private final int mTouchSlop;
    private SHSOnRefreshListener mListener;
    private boolean mRefreshEnable = true;
    private boolean mLoadmoreEnable = true;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private int mDrag = DRAG_NONE;
    private int mState = 0;
    private float mDownY;

    public SHSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SHSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTriggerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderView = makeEdgeView(context, Gravity.TOP);
        mFooterView = makeEdgeView(context, Gravity.BOTTOM);
        mHeaderView.setTranslationY(-mTriggerHeight);
        mFooterView.setTranslationY(mTriggerHeight);
    }

    private TextView makeEdgeView(Context context, int gravity) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, mTriggerHeight, gravity));
        return view;
    }

    public void setOnRefreshListener(SHSOnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshViewText(String text) {
        mHeaderView.setText(text);
    }

    public void setRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
    }

    public void setLoadmoreEnable(boolean enable) {
        mLoadmoreEnable = enable;
    }

    /**
     * The refresh is over: the header goes away.
     */
    public void finishRefresh() {
        mRefreshing = false;
        if (!mLoading) {
            moveContent(0);
        }
    }

    /**
     * The load is over: the footer goes away.
     */
    public void finishLoadmore() {
        mLoading = false;
        if (!mRefreshing) {
            moveContent(0);
        }
    }

    /**
     * The scrolling child: the first child that is not the header or the footer.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView && child != mFooterView) {
                return child;
            }
        }
        return null;
    }

    private void moveContent(float offset) {
        View content = getContent();
        if (content != null) {
            content.setTranslationY(offset);
        }
        mHeaderView.setTranslationY(Math.max(offset, 0) - mTriggerHeight);
        mFooterView.setTranslationY(mTriggerHeight + Math.min(offset, 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (!isEnabled() || content == null || mRefreshing || mLoading) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDrag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && mRefreshEnable && !content.canScrollVertically(-1)) {
                    mDrag = DRAG_REFRESH;
                } else if (dy < -mTouchSlop && mLoadmoreEnable && !content.canScrollVertically(1)) {
                    mDrag = DRAG_LOADMORE;
                }
                break;
            default:
                break;
        }
        return mDrag != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDrag == DRAG_NONE) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The content follows the finger at half its speed, never past its own edge.
                float offset = (ev.getY() - mDownY) / 2;
                offset = mDrag == DRAG_REFRESH ? Math.max(offset, 0) : Math.min(offset, 0);
                moveContent(offset);
                float percent = Math.abs(offset) / mTriggerHeight;
                reportState(mDrag, percent, percent >= 1 ? RELEASE_TO_TRIGGER : PULLING);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int drag = mDrag;
                mDrag = DRAG_NONE;
                if (mState == RELEASE_TO_TRIGGER && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveContent(drag * mTriggerHeight);
                    reportState(drag, 1, TRIGGERED);
                    mState = 0;
                    if (mListener != null) {
                        if (drag == DRAG_REFRESH) {
                            mRefreshing = true;
                            mListener.onRefresh();
                        } else {
                            mLoading = true;
                            mListener.onLoading();
                        }
                    }
                } else {
                    mState = 0;
                    moveContent(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void reportState(int drag, float percent, int state) {
        mState = state;
        if (mListener == null) {
            return;
        }
        if (drag == DRAG_LOADMORE) {
            mListener.onLoadmorePullStateChange(percent, state);
        } else {
            mListener.onRefreshPulStateChange(percent, state);
        }
    }

    /**
     * Told of refresh and load-more, and of the pull state while the header or footer is pulled.
     */
    public interface SHSOnRefreshListener {
        void onRefresh();

        void onLoading();

        void onRefreshPulStateChange(float percent, int state);

        void onLoadmorePullStateChange(float percent, int state);
    }
}

package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The pull-to-refresh layout of the feeds and cloud lists, set up once by the page that owns it.
 */
public class MyRefreshLayout extends SHSwipeRefreshLayout {

    private SHSOnRefreshListener mListener;

    public MyRefreshLayout(Context context) {
        super(context);
    }

    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false: no pull-up footer, the page loads more by itself at the list's end.
     */
    public void initFootView(boolean showFoot) {
        setLoadmoreEnable(showFoot);
    }

    /**
     * Names the owning page; kept as the view's tag.
     */
    public void initClassName(String className) {
        setTag(className);
    }

    @Override
    public void setOnRefreshListener(SHSOnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * NEED_LOAD_MORE naming this page (its list reached the end) loads the next page, unless the
     * page still stands on its first page.
     */
    @Subscribe
    public void onLoadMoreEvent(EventBusEvent event) {
        if (EventBusEvent.NEED_LOAD_MORE.equals(event.getEvent()) && event.getExtra() != null
                && event.getExtra().equals(getTag()) && !Boolean.TRUE.equals(event.getmArg()) && mListener != null) {
            mListener.onLoading();
        }
    }
}

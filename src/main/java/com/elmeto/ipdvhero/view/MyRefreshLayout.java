package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.util.AttributeSet;

import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;

/**
 * The pull-to-refresh layout of the feeds and cloud lists, set up once by the page that owns it.
 */
public class MyRefreshLayout extends SHSwipeRefreshLayout {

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
}

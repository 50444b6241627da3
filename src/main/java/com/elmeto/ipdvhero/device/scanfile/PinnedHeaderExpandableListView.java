/*
 * Keeps a separately measured header view drawn over the top of the list, filled by the adapter
 * for the group that holds the first visible row. Every layout and every scroll calls
 * configureHeaderView, which asks the HeaderAdapter for a state, positions the header and sets
 * mHeaderVisible; dispatchDraw and onTouchEvent then act on that flag. The header works only once
 * setHeaderView has been called and the adapter implements HeaderAdapter.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose current group's header stays pinned at the top and is pushed up by
 * the next group; tapping the pinned header folds or unfolds its group, except while editing.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * The adapter's side of the pinned header. getHeaderState gives 0 (no header), 1 (header at the
     * top) or 2 (header pushed up by the next group).
     */
    public interface HeaderAdapter {
        int getHeaderState(int groupPosition, int childPosition);

        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    private View mHeaderView;
    /**
     * Set only by configureHeaderView, so the header is neither drawn nor touchable until the
     * first layout or scroll.
     */
    private boolean mHeaderVisible;
    private HeaderAdapter mHeaderAdapter;
    private boolean mEdit;

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list listens to its own scrolling; a later setOnScrollListener call replaces this,
        // and the header would then stop following the scroll.
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        // measureChild reads the header's layout params, so they are set here: full width, natural
        // height.
        view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    /**
     * While editing, the pinned header doesn't fold its group.
     */
    public void setEdit(boolean edit) {
        mEdit = edit;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves mHeaderAdapter null, which keeps the header hidden.
        mHeaderAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView(getFirstVisiblePosition());
    }

    private void configureHeaderView(int position) {
        if (mHeaderView == null || mHeaderAdapter == null || getExpandableListAdapter().getGroupCount() == 0) {
            mHeaderVisible = false;
            return;
        }
        // Maps the flat row to a group and a child; a row outside any group, such as a list
        // header, gives group -1 and hides the pinned header.
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        if (group < 0) {
            mHeaderVisible = false;
            return;
        }
        mHeaderAdapter.configureHeader(mHeaderView, group, child, 255);
        // Measured again once it holds this group's label, as it sits outside the view tree.
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int height = mHeaderView.getMeasuredHeight();
        int top = 0;
        switch (mHeaderAdapter.getHeaderState(group, child)) {
            case 0:
                mHeaderVisible = false;
                return;
            // When the first row's bottom is above the header's height, the header is lifted by
            // the difference, e.g. height 60 and bottom 40 put it at top -20; state 1 and any
            // other value keep it at 0.
            case 2:
                View first = getChildAt(0);
                if (first != null && first.getBottom() < height) {
                    top = first.getBottom() - height;
                }
                break;
        }
        mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + height);
        mHeaderVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mHeaderVisible && ev.getY() <= mHeaderView.getBottom()) {
            if (ev.getAction() == MotionEvent.ACTION_UP && !mEdit) {
                // The group toggled is the one of the first visible row, which is the group the
                // header shows; the adapter's click status is kept in step, 0 folded and 1
                // unfolded.
                int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
                if (isGroupExpanded(group)) {
                    collapseGroup(group);
                    mHeaderAdapter.setGroupClickStatus(group, 0);
                } else {
                    expandGroup(group);
                    mHeaderAdapter.setGroupClickStatus(group, 1);
                }
                setSelectedGroup(group);
            }
            // Touches on the header are consumed even while editing, so the rows beneath never
            // receive them.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }
}

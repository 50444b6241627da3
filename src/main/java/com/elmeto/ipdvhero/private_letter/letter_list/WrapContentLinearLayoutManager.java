package com.elmeto.ipdvhero.private_letter.letter_list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager for the chat list, whose data is replaced while it lays out: an
 * inconsistency detected during layout is dropped instead of ending the app.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Height of the rows laid out now, to tell whether the keyboard hides the last of them.
     */
    public int getRecyclerHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            height += getDecoratedMeasuredHeight(getChildAt(i));
        }
        return height;
    }
}

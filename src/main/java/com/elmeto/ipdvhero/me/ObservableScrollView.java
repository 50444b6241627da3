/*
 * Extends ScrollView so that each scroll change, after the base class has handled it, does two
 * things: it toggles an optional back-to-top image, and it passes the new and old offsets to an
 * optional listener. Both are attached through setters, in any order, or not at all.
 */
package com.elmeto.ipdvhero.me;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling to a ScrollViewListener and shows a "back to top" image
 * once scrolled down; tapping the image scrolls back to the top.
 */
public class ObservableScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;
    private ImageView goToFirst;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setImgeViewOnClickGoToFirst(ImageView imageView) {
        goToFirst = imageView;
        goToFirst.setVisibility(View.GONE);
        goToFirst.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (goToFirst != null) {
            // Visible only once the offset passes one view height: if the view is 800 pixels tall,
            // y=801 shows the image and y=800 hides it.
            goToFirst.setVisibility(y > getHeight() ? View.VISIBLE : View.GONE);
        }
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}

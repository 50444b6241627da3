/*
 * Builds the player area in code on a black background: a full-size VideoView, a white title at
 * the top start, and a white retry text in the centre that starts hidden. Callers reach the three
 * children through the getters and drive them from there.
 */
package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elmeto.ipdvhero.R;

/**
 * The video area: a VideoView with its title above and, after a failure, a retry text in the middle.
 */
public class MyCustomGSYPlayer extends FrameLayout {
    private VideoView mVideoView;
    private TextView mTitle;
    private TextView mRetry;

    public MyCustomGSYPlayer(Context context) {
        // Delegates so the children are built in one place.
        this(context, null);
    }

    public MyCustomGSYPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(context);
        // Children added later draw on top, so the title and the retry text appear over the video.
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        mRetry = new TextView(context);
        mRetry.setTextColor(Color.WHITE);
        mRetry.setText(R.string.player_retry);
        // Hidden until a caller makes it visible after a playback failure.
        mRetry.setVisibility(GONE);
        addView(mRetry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Returns the same child every time, so settings made through the getters stick.
     */
    public VideoView getVideoView() {
        return mVideoView;
    }

    public TextView getTitleTextView() {
        return mTitle;
    }

    public TextView getRetryView() {
        return mRetry;
    }
}

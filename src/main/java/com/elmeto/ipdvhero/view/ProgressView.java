package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A storage bar: other files, videos and photos side by side in their colours, the rest free.
 */
public class ProgressView extends View {
    private final Paint mPaint = new Paint();
    private double mWidth, mOther, mVideo, mPhoto;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lengths in pixels of the whole bar and of each part.
     */
    public void setProgress(int width, double other, double video, double photo) {
        mWidth = width;
        mOther = other;
        mVideo = video;
        mPhoto = photo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = 0;
        int h = getHeight();
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, (float) mWidth, h, mPaint);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(x, 0, x += (float) mOther, h, mPaint);
        mPaint.setColor(Color.BLUE);
        canvas.drawRect(x, 0, x += (float) mVideo, h, mPaint);
        mPaint.setColor(Color.rgb(255, 140, 0));
        canvas.drawRect(x, 0, x + (float) mPhoto, h, mPaint);
    }
}

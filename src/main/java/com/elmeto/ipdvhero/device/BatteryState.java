/*
 * Draws a bar over the icon image whose width follows the clamped charge.
 */
package com.elmeto.ipdvhero.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The camera's battery icon, filled to its charge level (red below a fifth, green above).
 */
public class BatteryState extends AppCompatImageView {
    private final Paint mPaint = new Paint();
    private float mPower;

    public BatteryState(Context context) {
        this(context, null);
    }

    public BatteryState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the charge, 0 to 1.
     */
    public void refreshPower(float power) {
        // Values outside 0 to 1 are clamped, so 1.3 draws a full bar.
        mPower = Math.max(0f, Math.min(1f, power));
        invalidate();
    }

    public float getPower() {
        return mPower;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter of the height insets the bar at the top, bottom and left; three insets come
        // off the width, leaving room at the right.
        int pad = getHeight() / 4;
        mPaint.setColor(mPower < 0.2f ? Color.RED : Color.GREEN);
        // At 100 by 40 px the inset is 10 and a full bar spans 70 px; half charge ends at 45.
        canvas.drawRect(pad, pad, pad + (getWidth() - 3 * pad) * mPower, getHeight() - pad, mPaint);
    }
}

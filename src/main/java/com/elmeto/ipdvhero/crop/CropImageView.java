/*
 * Keeps a square frame in view coordinates, laid out lazily by initFrame once both a picture and a
 * view size exist, and draws it with optional corner bitmaps. Touches move the frame or, near its
 * bottom-right corner, resize it, both clamped to the picture's rectangle on screen.
 * getCroppedImage maps the frame back through the inverted image matrix to cut out bitmap pixels.
 */
package com.elmeto.ipdvhero.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An ImageView showing a picture with a square crop frame on it. Dragging inside the frame moves
 * it, dragging a corner resizes it; getCroppedImage() cuts the framed part out of the picture.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Empty means not laid out yet; setImageBitmap empties it so a new picture gets a fresh frame.
     */
    private final RectF mFrame = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private Bitmap mCorner;
    /**
     * Previous touch position, updated on every event so each move shifts the frame by the step
     * since the last one.
     */
    private float mLastX, mLastY;
    private boolean mResizing;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
    }

    public void setCropOverlayCornerBitmap(Bitmap corner) {
        mCorner = corner;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        mFrame.setEmpty();
        super.setImageBitmap(bm);
    }

    /**
     * The picture's rectangle on the view.
     */
    private RectF imageRect() {
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // With FIT_CENTER the image matrix scales and centers the bitmap, so mapping its bounds
        // gives where it shows.
        getImageMatrix().mapRect(rect);
        return rect;
    }

    private void initFrame() {
        if (mFrame.isEmpty() && mBitmap != null && getWidth() > 0) {
            RectF image = imageRect();
            // A picture shown at 400 by 200 px gets a 160 px frame centered on it.
            float side = Math.min(image.width(), image.height()) * 0.8f;
            mFrame.set(image.centerX() - side / 2, image.centerY() - side / 2,
                    image.centerX() + side / 2, image.centerY() + side / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initFrame();
        if (mFrame.isEmpty()) {
            return;
        }
        canvas.drawRect(mFrame, mPaint);
        if (mCorner != null) {
            float half = mCorner.getWidth() / 2f;
            canvas.drawBitmap(mCorner, mFrame.left - half, mFrame.top - half, null);
            canvas.drawBitmap(mCorner, mFrame.right - half, mFrame.top - half, null);
            canvas.drawBitmap(mCorner, mFrame.left - half, mFrame.bottom - half, null);
            canvas.drawBitmap(mCorner, mFrame.right - half, mFrame.bottom - half, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        initFrame();
        if (mFrame.isEmpty()) {
            // False lets the touch pass on while there is no frame.
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float touch = 24 * getResources().getDisplayMetrics().density;
                // Only the bottom-right corner, within 24 dp in each direction, starts a resize;
                // any other touch drags.
                mResizing = Math.abs(x - mFrame.right) < touch && Math.abs(y - mFrame.bottom) < touch;
                break;
            case MotionEvent.ACTION_MOVE:
                RectF image = imageRect();
                if (mResizing) {
                    float side = Math.max(Math.max(x - mFrame.left, y - mFrame.top), 48);
                    // The side grows to the larger finger distance, at least 48 px, then is capped
                    // at the picture's right and bottom: with the frame's top-left at (100, 100),
                    // the finger at (300, 250) and the image's right edge at 280, 200 becomes 180.
                    side = Math.min(side, Math.min(image.right - mFrame.left, image.bottom - mFrame.top));
                    mFrame.right = mFrame.left + side;
                    mFrame.bottom = mFrame.top + side;
                } else {
                    // The step is clamped so the frame stops at the picture's edges instead of
                    // leaving it.
                    float dx = Math.max(image.left - mFrame.left, Math.min(x - mLastX, image.right - mFrame.right));
                    float dy = Math.max(image.top - mFrame.top, Math.min(y - mLastY, image.bottom - mFrame.bottom));
                    mFrame.offset(dx, dy);
                }
                invalidate();
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    /**
     * The framed part of the picture at the picture's own resolution; the whole picture when no
     * frame is laid out yet.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        initFrame();
        if (mFrame.isEmpty()) {
            return Bitmap.createBitmap(mBitmap);
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF crop = new RectF(mFrame);
        // At a matrix scale of 0.5, a 200 px frame becomes a 400 px crop in the bitmap.
        inverse.mapRect(crop);
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        // Rounding can overshoot the bitmap, so width and height are cut to its edges and kept at
        // least 1, as createBitmap requires.
        int width = Math.max(1, Math.min(mBitmap.getWidth() - left, Math.round(crop.width())));
        int height = Math.max(1, Math.min(mBitmap.getHeight() - top, Math.round(crop.height())));
        return Bitmap.createBitmap(mBitmap, left, top, width, height);
    }
}

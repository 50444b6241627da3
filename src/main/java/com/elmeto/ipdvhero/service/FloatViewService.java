/*
 * Shows a draggable floating button in a system overlay window; tapping it opens the device
 * preview activity. onCreate adds the inflated layout to the window manager and starts a
 * 2.5-second countdown that dims the layout to 40% opacity when it finishes. A press restores full
 * opacity and cancels the countdown, a drag moves the window, and a release restarts the
 * countdown. The touch and click listeners share isIntercept, so a release more than 5 pixels from
 * the press swallows the click. onDestroy cancels the timer and removes the view from the window.
 */
package com.elmeto.ipdvhero.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.DvPreviewActivity;

public class FloatViewService extends Service {
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private LinearLayout mFloatLayout;
    private static final String TAG = "FloatViewService";
    private float startDownX;
    private float startDownY;
    private boolean isIntercept = false;

    private MyCountDownTimer myCountDownTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createFloatView();
        // Runs for 2500 ms with a 1000 ms tick interval; only onFinish does anything, so the
        // effect is a single dim after 2.5 seconds.
        myCountDownTimer = new MyCountDownTimer(2500,1000);
        myCountDownTimer.start();
    }


    @SuppressLint("InflateParams")
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlay windows;
        // earlier versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        // Keeps the overlay from taking focus, so key input still reaches the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With END and BOTTOM gravity, x and y are offsets from the right and bottom edges, not
        // from the top-left corner.
        wmParams.gravity = Gravity.END | Gravity.BOTTOM;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080x1920 screen this places the window 80 px from the right edge and 1770 px from
        // the bottom.
        wmParams.x = dm.widthPixels - 1000;
        wmParams.y = dm.heightPixels - 150;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.float_view, null);
        mWindowManager.addView(mFloatLayout, wmParams);
        ImageView mFloatView = (ImageView) mFloatLayout.findViewById(R.id.imageview);
        ImageView mCloseView = (ImageView) mFloatLayout.findViewById(R.id.hide);
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            private float rawX;
            private float rawY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isIntercept = false;
                        mFloatLayout.setAlpha(1.0f);
                        // Stops a pending dim while the finger is down; ACTION_UP starts it again.
                        myCountDownTimer.cancel();
                        startDownX = event.getRawX();
                        startDownY = event.getRawY();
                    {
                        rawX = startDownX;
                        rawY = startDownY;
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                        // The delta is taken from the previous event, not from the press, and
                        // truncated to whole pixels.
                        float moveX = (int) (event.getRawX() - rawX);
                        float moveY = (int) (event.getRawY() - rawY);
                        // Subtracted because the offsets are measured from the right and bottom:
                        // dragging 10 px to the right moves the window 10 px closer to the right
                        // edge.
                        wmParams.x -= moveX;
                        wmParams.y -= moveY;
                        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                        // Moves the reference point forward so the next ACTION_MOVE adds only its
                        // own step.
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        myCountDownTimer.start();
                        // Example: press at (100, 200), release at (104, 203) gives 4 and 3, so
                        // the click fires; a release at (107, 200) gives 7, so it is swallowed.
                        float mEndDownX = (int) event.getRawX();
                        float mEndDownY = (int) event.getRawY();
                        float SepX = Math.abs(mEndDownX - startDownX);
                        float SepY = Math.abs(mEndDownY - startDownY);
                        // a drag of more than 5px swallows the click
                        if (SepX > 5 || SepY > 5) {
                            isIntercept = true;
                        } else {
                            isIntercept = false;
                        }
                        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                        break;
                }
                // Returning true skips the view's own touch handling, so that ACTION_UP never
                // reaches the click listener; DOWN and MOVE return false because DOWN resets the
                // flag.
                return isIntercept;
            }
        });
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(FloatViewService.this, DvPreviewActivity.class);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            }
        });
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFloatLayout != null) {
                    // Hides the layout without removing it from the window manager, so onDestroy
                    // still removes it.
                    mFloatLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
        if (mFloatLayout != null) {
            mFloatLayout.setVisibility(View.GONE);
            // Detaching the view here keeps the overlay window from outliving the service.
            mWindowManager.removeView(mFloatLayout);
        }
    }

    /**
     * Its onFinish dims the layout, so it must run only while mFloatLayout is set, which
     * createFloatView ensures before the first start.
     */
    public class MyCountDownTimer extends CountDownTimer {
        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            mFloatLayout.setAlpha(0.4f);
        }
    }

}

/*
 * Shows a verification-code countdown in a TextView. CountDownTimer calls onTick every
 * countDownInterval ms with the time left, which rewrites the text as the resId string followed by
 * the whole seconds in parentheses and paints characters 2 to 5 red. onFinish then shows the
 * reacquire text in blue, and nothing happens until the caller starts the timer.
 */
package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;

/**
 * 类简述:验证码倒计时
 *
 */
public  class CountDownTimerUtil extends CountDownTimer {

    private TextView mTextView;
    private Context mContext;
    private int resId ;

    /**
     *
     * @param millisInFuture 倒计时总的时间（ms）
     * @param countDownInterval 就是每隔多时间执行一次 onTick()方法（ms）
     * @param resid  文字的资源的id
     * @param textView 倒计时时候显示的提示tv
     */
    public CountDownTimerUtil(long millisInFuture, long countDownInterval, int resid, TextView textView, Context context) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.mContext = context;
        this.resId = resid;

    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the remainder, so 59999 ms left shows as (59s).
        mTextView.setText(mContext.getResources().getString(resId) + "(" + millisUntilFinished / 1000 + "s)");
        SpannableString spannableString = new SpannableString(mTextView.getText().toString().trim());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        // End index 6 is exclusive, so characters 2–5 of the trimmed text turn red; setSpan throws
        // IndexOutOfBoundsException if that text has fewer than 6 characters.
        spannableString.setSpan(span, 2, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText(MainApplication.getContext().getResources().getText(R.string.reacquire_captcha));
        mTextView.setTextColor(Color.parseColor("#0183E5"));
    }
}

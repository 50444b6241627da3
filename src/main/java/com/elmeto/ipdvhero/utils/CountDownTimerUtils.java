/*
 * Runs the same verification-code countdown as CountDownTimerUtil, but writes the seconds in front
 * of the resId string, uses gray text and makes the view unclickable while counting. Each onTick
 * disables clicks and rewrites the text. onFinish restores the reacquire text, the blue color and
 * clickability, so the view can only be tapped again after the timer runs out.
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
public  class CountDownTimerUtils extends CountDownTimer{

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
    public CountDownTimerUtils(long millisInFuture, long countDownInterval, int resid, TextView textView, Context context) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.mContext = context;
        this.resId = resid;

    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false); //设置不可点击
        mTextView.setText(millisUntilFinished / 1000 +  mContext.getResources().getString(resId));
        mTextView.setTextColor(Color.parseColor("#C0C0C0"));
        SpannableString spannableString = new SpannableString(mTextView.getText().toString().trim());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        // Red covers indices 0 and 1 on top of the gray; the seconds are truncated and unpadded,
        // so at 25500 ms that is 25, but at 9500 ms it is 9 plus the first character of the resId
        // string.
        spannableString.setSpan(span, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText(MainApplication.getContext().getResources().getText(R.string.reacquire_captcha));
        mTextView.setClickable(true);//重新获得点击
        mTextView.setTextColor(Color.parseColor("#0183E5"));
    }
}

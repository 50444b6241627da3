package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

/**
 * 通用标题栏: a back button on the left, the title in the middle and an optional right button
 * that shows either an image or a text. The title may come from android:text in the layout, the
 * right button's text from rightText.
 */
public class CommonTitleBar extends RelativeLayout {

    private final ImageView mLeftBtn;
    private final TextView mTitleTxt;
    private final View mRightArea;
    private final ImageView mRightImg;
    private final TextView mRightTxt;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.common_title_bar, this);
        mLeftBtn = (ImageView) findViewById(R.id.iv_title_left);
        mTitleTxt = (TextView) findViewById(R.id.tv_title_text);
        mRightArea = findViewById(R.id.title_right_area);
        mRightImg = (ImageView) findViewById(R.id.iv_title_right);
        mRightTxt = (TextView) findViewById(R.id.tv_title_right);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonTitleBar);
        mTitleTxt.setText(a.getText(R.styleable.CommonTitleBar_android_text));
        if (a.hasValue(R.styleable.CommonTitleBar_rightText)) {
            setRightTxtBtn(a.getString(R.styleable.CommonTitleBar_rightText));
        }
        a.recycle();
        if (getBackground() == null) {
            setBackgroundResource(R.color.colorPrimary);
        }
    }

    public void setTitleTxt(String title) {
        mTitleTxt.setText(title);
    }

    public void setLeftButtonImg(int resId) {
        mLeftBtn.setImageResource(resId);
    }

    public void setLeftBtnOnclickListener(View.OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
    }

    public void setRightButtonImg(int resId) {
        mRightTxt.setVisibility(GONE);
        mRightImg.setImageResource(resId);
        mRightImg.setVisibility(VISIBLE);
    }

    public void setRightTxtBtn(String text) {
        mRightImg.setVisibility(GONE);
        mRightTxt.setText(text);
        mRightTxt.setVisibility(VISIBLE);
    }

    public String getRightTxt() {
        return mRightTxt.getText().toString();
    }

    public void hideRightBtn() {
        mRightImg.setVisibility(GONE);
        mRightTxt.setVisibility(GONE);
    }

    /**
     * The listener serves whichever right button is shown; the view it gets is title_right_area.
     */
    public void setRightBtnOnclickListener(View.OnClickListener listener) {
        mRightArea.setOnClickListener(listener);
    }
}

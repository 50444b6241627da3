/*
 * A compound view that shows a status message in one of two modes. The constructors inflate its
 * layout and keep references to the container, spinner and text. showLoadingView shows the spinner
 * on a drawable background with white text, while justShowText hides the spinner on a transparent
 * background with gray text. Each mode sets all three children, so the two can be called in any
 * order.
 */
package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

/*
* 自定义loading效果view
* */
public class MyLoadingView extends LinearLayout {
    /**
     * This container's background is replaced by each mode.
     */
    private LinearLayout mLinearLayout;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    public MyLoadingView(Context context) {
        // Delegates so that both constructors inflate the layout and look up the children the same
        // way.
        this(context, null);
    }


    public MyLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as parent, so the layout's children are added here and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.my_loading_view_layout, this);
        mLinearLayout = (LinearLayout) findViewById(R.id.part);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
        mTextView = (TextView) findViewById(R.id.id_tv_loadingmsg);
    }


    public void showLoadingView(String msg) {
        mLinearLayout.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.ic_loading_bg));
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        mTextView.setText(msg);
    }

    public void justShowText(String msg){
        mLinearLayout.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));
        // GONE rather than INVISIBLE, so the hidden spinner takes up no space.
        mProgressBar.setVisibility(View.GONE);
        mTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        mTextView.setText(msg);
    }

}

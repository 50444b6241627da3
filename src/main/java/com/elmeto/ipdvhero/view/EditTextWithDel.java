/*
 * An input box that shows a clear icon at its right end only while it has focus and holds text.
 * Text changes and focus changes both re-run the same check that sets or removes the icon. An
 * ACTION_UP inside the icon's strip empties the box and then calls the registered listener.
 */
package com.elmeto.ipdvhero.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText with a delete icon at its right end, shown while it has focus and text. Tapping
 * the icon clears the text and tells the registered MyClickListener.
 */
public class EditTextWithDel extends AppCompatEditText {

    /**
     * Loaded once in init and reused both for drawing and as the width of the tappable strip in
     * onTouchEvent.
     */
    private Drawable mDeleteIcon;
    private MyClickListener mListener;

    public interface MyClickListener {
        void isClick();
    }

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor runs init, so the icon and the watcher exist however the view was
        // created.
        mDeleteIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Covers typing, pasting and setText, including the setText("") in onTouchEvent,
                // which hides the icon again.
                updateDeleteIcon();
            }
        });
    }

    public void registerClickListener(MyClickListener listener) {
        mListener = listener;
    }

    private void updateDeleteIcon() {
        // The icon needs both conditions: an empty box or one without focus shows nothing.
        Drawable right = isFocused() && length() > 0 ? mDeleteIcon : null;
        setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateDeleteIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, so taps count only while the icon is shown; e.g. width
        // 300, right padding 10 and an icon 48 wide make any x above 242 a hit.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - mDeleteIcon.getIntrinsicWidth()) {
            setText("");
            if (mListener != null) {
                mListener.isClick();
            }
            // Consuming the UP keeps it from the base class, so the tap only clears the box.
            return true;
        }
        return super.onTouchEvent(event);
    }
}

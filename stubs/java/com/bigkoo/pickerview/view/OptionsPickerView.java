// Stand-in for Android-PickerView's OptionsPickerView (not served): a dialog with a wheel over the options and cancel / confirm.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom dialog: a title bar (cancel, title, confirm) over a wheel of the options' texts. Confirm
 * reports the chosen index to the select listener and closes; each turn of the wheel is reported
 * to the change listener.
 */
public class OptionsPickerView<T> {

    private final OptionsPickerBuilder mBuilder;
    private final Dialog mDialog;
    private final NumberPicker mWheel;
    private List<T> mOptions = new ArrayList<>();

    public OptionsPickerView(OptionsPickerBuilder builder) {
        mBuilder = builder;
        mDialog = new Dialog(builder.context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(builder.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(builder.bgColor);

        LinearLayout titleBar = new LinearLayout(builder.context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(builder.titleBgColor);
        Button cancel = new Button(builder.context);
        cancel.setText(android.R.string.cancel);
        cancel.setTextColor(builder.cancelColor);
        cancel.setBackgroundColor(0);
        TextView title = new TextView(builder.context);
        title.setText(builder.titleText);
        title.setTextColor(builder.titleColor);
        title.setGravity(Gravity.CENTER);
        final Button submit = new Button(builder.context);
        submit.setText(android.R.string.ok);
        submit.setTextColor(builder.submitColor);
        submit.setBackgroundColor(0);
        titleBar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWheel = new NumberPicker(builder.context);
        mWheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mWheel.setWrapSelectorWheel(false);
        mWheel.setTextColor(builder.textColorCenter);
        mWheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentTextSize,
                builder.context.getResources().getDisplayMetrics()));
        mWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mBuilder.changeListener != null) {
                    // Only one wheel is shown, so the second and third indices are always 0 here,
                    // unlike the library, whose picker can show up to three linked wheels of
                    // options.
                    mBuilder.changeListener.onOptionsSelectChanged(newVal, 0, 0);
                }
            }
        });
        root.addView(mWheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBuilder.selectListener != null && !mOptions.isEmpty()) {
                    // As with the change listener, only the first index is real in this stub; the
                    // other two levels always come as 0.
                    mBuilder.selectListener.onOptionsSelect(mWheel.getValue(), 0, 0, submit);
                }
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(root);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(mBuilder.bgColor));
            window.setDimAmount(Math.max(0f, Math.min(1f, (mBuilder.outSideColor >>> 24) / 255f)));
        }
    }

    /**
     * The options of the wheel; each is shown by its toString.
     */
    public void setPicker(List<T> optionsItems) {
        mOptions = optionsItems == null ? new ArrayList<T>() : optionsItems;
        String[] texts = new String[Math.max(1, mOptions.size())];
        texts[0] = "";
        for (int i = 0; i < mOptions.size(); i++) {
            texts[i] = String.valueOf(mOptions.get(i));
        }
        // The shown values must fit the current range, so the range is widened last.
        mWheel.setDisplayedValues(null);
        mWheel.setMinValue(0);
        mWheel.setMaxValue(0);
        mWheel.setDisplayedValues(texts);
        mWheel.setMaxValue(texts.length - 1);
        mWheel.setValue(Math.max(0, Math.min(mBuilder.selectOption, texts.length - 1)));
    }

    public void show() {
        if (mBuilder.restoreItem) {
            mWheel.setValue(Math.max(0, Math.min(mBuilder.selectOption, mWheel.getMaxValue())));
        }
        mDialog.show();
    }
}

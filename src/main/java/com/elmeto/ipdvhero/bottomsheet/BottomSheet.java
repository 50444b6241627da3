/*
 * The constructor builds one dialog row per menu item and wires it to the listener. A row click
 * marks the dismiss as an item selection, closes the sheet and passes on the item, while the show
 * and dismiss callbacks hand back the builder's object. Builder gathers the settings, and its
 * show() constructs and displays the sheet in one step. BottomSheet.show() then pins the window to
 * the bottom at full width.
 */
package com.elmeto.ipdvhero.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog at the bottom of the screen listing menu items, one row each with its icon and title.
 * Picking a row dismisses the sheet and reports the item to the listener.
 */
public class BottomSheet extends Dialog {

    public static final int DISMISS_EVENT_MANUAL = 0;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private final BottomSheetListener mListener;
    private final Object mObject;
    /**
     * Stays MANUAL unless a row is clicked, so back presses and touches outside are reported as
     * manual dismissals.
     */
    private int mDismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Builder builder) {
        super(builder.mContext, builder.mStyle);
        mListener = builder.mListener;
        mObject = builder.mObject;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(builder.mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        float density = builder.mContext.getResources().getDisplayMetrics().density;
        // Sizes are in dp turned into pixels: at density 2 the padding is 32 px and an icon 48 px
        // square.
        int pad = (int) (16 * density);
        for (final MenuItem item : builder.mItems) {
            TextView row = new TextView(builder.mContext);
            row.setText(item.getTitle());
            row.setTextColor(Color.DKGRAY);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // setCompoundDrawables draws only within the bounds given, so they must be set
                // here.
                icon.setBounds(0, 0, (int) (24 * density), (int) (24 * density));
                row.setCompoundDrawables(icon, null, null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss(), because the dismiss listener reads this field to
                    // report why the sheet closed.
                    mDismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                    dismiss();
                    if (mListener != null) {
                        mListener.onSheetItemSelected(BottomSheet.this, item, mObject);
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        setCanceledOnTouchOutside(true);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onSheetShown(BottomSheet.this, mObject);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onSheetDismissed(BottomSheet.this, mObject, mDismissEvent);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Runs on every show, so the sheet sits at the bottom, spans the screen's width and is
            // only as tall as its rows.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Collects the items, the listener and an object handed back to it, then shows the sheet.
     */
    public static class Builder {
        private final Context mContext;
        private final int mStyle;
        private BottomSheetListener mListener;
        private Object mObject;
        /**
         * Empty by default, which gives a sheet with no rows.
         */
        private List<MenuItem> mItems = new ArrayList<>();

        public Builder(Context context, int style) {
            mContext = context;
            mStyle = style;
        }

        public Builder setListener(BottomSheetListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setMenuItems(List<MenuItem> items) {
            // Copies the list, so later changes to the caller's list don't alter the rows; a null
            // list throws here.
            mItems = new ArrayList<>(items);
            return this;
        }

        public Builder object(Object object) {
            mObject = object;
            return this;
        }

        /**
         * A sheet's rows are fixed at construction, so each call builds a new sheet from the
         * current settings.
         */
        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(this);
            sheet.show();
            return sheet;
        }
    }
}

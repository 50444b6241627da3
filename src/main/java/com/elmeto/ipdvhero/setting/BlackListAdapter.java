/*
 * Binds a list of blocked users, each row showing an avatar and a name with a button to lift the
 * block. Each row root is a CustomDeleteView that reports to this adapter, and onMenuIsOpen
 * records the row whose sliding menu is open in mMenu. Binding any row, tapping the button, or
 * tapping the content closes that menu first. A tap on the content with no menu open goes to the
 * registered listener as an item click. A tap on the button goes to the listener with the item and
 * its current layout position.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.friendpck.CustomDeleteView;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.util.List;

public class BlackListAdapter extends BaseQuickAdapter<BlackBean, BlackListAdapter.MyViewHolder> implements CustomDeleteView.IonSlidingButtonListener {
    private IonSlidingViewClickListener mIDeleteBtnClickListener;
    /**
     * The single row whose menu is open, or null; only one open menu is tracked at a time.
     */
    private CustomDeleteView mMenu;

    public BlackListAdapter(int layoutResId, @Nullable List<BlackBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final MyViewHolder helper, final BlackBean item) {
        String iconUrl = item.getIconUrl();
        String name = item.getName();
        // Falls back to the default head drawable when the icon URL fails to load.
        Picasso.with(mContext).load(iconUrl).error(R.drawable.def_head).into(helper.circleView);
        helper.name.setText(name);
        // Sizes the content to the full screen width; the width is 0 if no window manager is
        // available.
        helper.layout.getLayoutParams().width = getScreenWidth();
        // Rebinding a row, for example while scrolling, closes any open menu.
        if (isMenuOpen()) {
            closeMenu();
        }
        helper.cancelShieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires setIonSlidingViewClickListener to have been called before any click.
                mIDeleteBtnClickListener.onCancelShieldClick(item, helper.getLayoutPosition());
                if (isMenuOpen()) {
                    closeMenu();
                }
            }
        });
        helper.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap while a menu is open only closes it; the next tap counts as an
                // item click.
                if (isMenuOpen()) {
                    closeMenu();
                } else {
                    mIDeleteBtnClickListener.onItemClick(item);
                }
            }
        });
    }

    private int getScreenWidth(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        if (wm != null) {
            wm.getDefaultDisplay().getSize(outSize);
        }
        return outSize.x;
    }

    @Override
    public void onMenuIsOpen(View view) {
        mMenu = (CustomDeleteView) view;
    }

    @Override
    public void onDownOrMove(CustomDeleteView customDeleteView) {
    }

    private void closeMenu(){
        // Requires mMenu to be set; both callers check isMenuOpen first.
        mMenu.closeMenu();
        mMenu = null;
    }

    private boolean isMenuOpen(){
        return mMenu != null;
    }

    public void setIonSlidingViewClickListener(IonSlidingViewClickListener listener) {
        mIDeleteBtnClickListener = listener;
    }

    public interface IonSlidingViewClickListener {
        void onCancelShieldClick(BlackBean item,int position);
        void onItemClick(BlackBean item);
    }

    /**
     * The row layout's root view must be a CustomDeleteView, since the constructor casts it to
     * register the adapter as its sliding listener.
     */
    public class MyViewHolder extends BaseViewHolder {
        private ImageCircleView circleView;
        private TextView cancelShieldView, name;
        private RelativeLayout layout;

        public MyViewHolder(View view) {
            super(view);
            circleView = (ImageCircleView) view.findViewById(R.id.black_icon);
            cancelShieldView = (TextView) view.findViewById(R.id.tv_shiled_cancel);
            name = (TextView) view.findViewById(R.id.black_name);
            layout = (RelativeLayout) view.findViewById(R.id.layout_content);
            ((CustomDeleteView) view).setSlidingButtonListener(BlackListAdapter.this);
        }
    }

}

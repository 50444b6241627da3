/*
 * Binds each MessageBean into a row of a swipe-to-delete list and remembers at most one row whose
 * delete menu is open. convert registers the adapter as the sliding listener of every row's
 * CustomDeleteView, sets the content width, closes any open menu, then chooses which of the accept
 * button, progress part and handled label to show by message type, loads the avatar with Picasso
 * and picks text colours from the new flag. onMenuIsOpen stores the opened row in mMenu, and
 * menuIsOpen and closeMenu read and clear it, so closeMenu is meant to run only after menuIsOpen
 * returns true.
 */
package com.elmeto.ipdvhero.message.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BelnoVia.bean.MessageBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.friendpck.CustomDeleteView;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.util.List;

public class MyCommentMsgAdapter extends BaseQuickAdapter<MessageBean, BaseViewHolder> implements
        CustomDeleteView.IonSlidingButtonListener {
    private static final String TAG = "MyCommentMsgAdapter";

    /**
     * Row whose delete menu is open, or null; set by onMenuIsOpen and cleared by closeMenu.
     */
    private CustomDeleteView mMenu = null;
    public MyCommentMsgAdapter(int layoutResId, @Nullable List<MessageBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, MessageBean item) {
        CustomDeleteView customDeleteView= holder.getView(R.id.rootView);
        customDeleteView.setSlidingButtonListener(this);

        View viewGroup = holder.getView(R.id.layout_content);
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        // The width is written into the existing layout params object, with no setLayoutParams
        // call after it.
        layoutParams.width = MainApplication.Width;

        // Binding any row collapses the open menu, so rebinding rows while scrolling or after a
        // data change closes a swiped row; the guard is needed because closeMenu dereferences
        // mMenu.
        if (menuIsOpen()) {
            closeMenu();
        }

        ImageCircleView fri_req_icon_v = holder.getView(R.id.fri_req_icon);
        TextView fri_req_name_v = holder.getView(R.id.fri_req_name);
        TextView time_v = holder.getView(R.id.time);
        TextView fri_req_msg_v = holder.getView(R.id.fri_req_msg);
        Button accept_btn_v = holder.getView(R.id.accept_btn);
        // Clicks on these three views go to the item-child click listener, which tells them apart
        // by view id.
        holder.addOnClickListener(R.id.accept_btn)
                .addOnClickListener(R.id.layout_content)
                .addOnClickListener(R.id.tv_delete);


        LinearLayout progress_part_v = holder.getView(R.id.progress_part);
        TextView already_handle = holder.getView(R.id.already_handle);

        int type = item.getType();
        // Listed types show only text. Type 1 is handled below, and any other type leaves the
        // three views as they were last set, since a recycled holder keeps its earlier visibility.
        if (type == 3 || type == 4 || type == 2 || type == 9 || type == 10 || type == 6) {
            accept_btn_v.setVisibility(View.GONE);
            progress_part_v.setVisibility(View.GONE);
            already_handle.setVisibility(View.GONE);
        } else if (type == 1) {
            already_handle.setVisibility(View.GONE);
            if (item.isLoading()) {
                accept_btn_v.setVisibility(View.GONE);
                progress_part_v.setVisibility(View.VISIBLE);
            }else{
                accept_btn_v.setVisibility(View.VISIBLE);
                progress_part_v.setVisibility(View.GONE);
            }
            if (item.isAccept()) {
                already_handle.setVisibility(View.VISIBLE);
                already_handle.setText(mContext.getString(R.string.accept));
                accept_btn_v.setVisibility(View.GONE);
            }
            if (item.isRefuse()) {
                already_handle.setVisibility(View.VISIBLE);
                already_handle.setText(mContext.getString(R.string.refused));
                accept_btn_v.setVisibility(View.GONE);
            }
        }

        String icon = item.getIcon();
        // A null or empty icon loads def_head directly; a URL that fails to load falls back to
        // def_head through error.
        if (!TextUtils.isEmpty(icon)) {
            Picasso.with(mContext)
                    .load(icon)
                    .error(R.drawable.def_head)
                    .into(fri_req_icon_v);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.def_head)
                    .into(fri_req_icon_v);
        }
        fri_req_name_v.setText(item.getName());
        time_v.setText(TimeUtils.time(item.getCreated()));
        fri_req_msg_v.setText(item.getMsg());
        // New items draw name, time and message in black_85, all others in gray.
        if (item.isNew()) {
            fri_req_name_v.setTextColor(ContextCompat.getColor(mContext,R.color.black_85));
            time_v.setTextColor(ContextCompat.getColor(mContext,R.color.black_85));
            fri_req_msg_v.setTextColor(ContextCompat.getColor(mContext,R.color.black_85));
        } else {
            fri_req_name_v.setTextColor(ContextCompat.getColor(mContext,R.color.gray));
            time_v.setTextColor(ContextCompat.getColor(mContext,R.color.gray));
            fri_req_msg_v.setTextColor(ContextCompat.getColor(mContext,R.color.gray));
        }
    }

    /**
     * Down or move events need no handling here.
     */
    @Override
    public void onDownOrMove(CustomDeleteView slidingButtonView) {

    }

    @Override
    public void onMenuIsOpen(View view) {
        mMenu = (CustomDeleteView) view;
    }

    /**
     * True exactly when a menu row is stored.
     */
    public Boolean menuIsOpen() {
        if(mMenu != null){
            return true;
        }
        return false;
    }

    public void closeMenu() {
        mMenu.closeMenu();
        mMenu = null;
    }
}

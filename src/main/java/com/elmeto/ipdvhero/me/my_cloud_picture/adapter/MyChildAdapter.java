/*
 * Fills one group's staggered picture grid. Each cell loads a thumbnail with Picasso, sized to a
 * third of MainApplication.Width and scaled to the picture's aspect ratio, and shows a checkbox
 * icon when edit mode is on. A payload bind redraws only the checkbox, using the list that
 * MyAdapter passes. Every load is tagged with the context, so the pause and resume methods can
 * hold and release all of them together.
 */
package com.elmeto.ipdvhero.me.my_cloud_picture.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile;

import java.util.List;

public class MyChildAdapter extends BaseQuickAdapter<PictureFile, BaseViewHolder> {

    private boolean isEdit = false;

    private Picasso mPicasso;

    public MyChildAdapter(int layoutResId, @Nullable List<PictureFile> data) {
        super(layoutResId, data);
        mPicasso = Picasso.with(mContext);
    }

    /**
     * Any payload takes the light path. Its first element must be the picture list, which is
     * indexed by this cell's position, and the image is left as it is.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            IconicsImageView selectPicture = holder.getView(R.id.iv_select);
            if (isEdit) {

                selectPicture.setVisibility(View.VISIBLE);

                List<PictureFile> dataChild = (List<PictureFile>) payloads.get(0);

                PictureFile bean = dataChild.get(position);

                if (bean.isSelected()) {
                    selectPicture.setIcon(mContext.getString(R.string.gmd_check_box));
                } else {
                    selectPicture.setIcon(mContext.getString(R.string.gmd_check_box_outline_blank));
                }
            } else {
                selectPicture.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, PictureFile item) {

        ImageView iv = (ImageView) helper.getView(R.id.ivImage);
        IconicsImageView selectPicture = (IconicsImageView) helper.getView(R.id.iv_select);

        int width = item.getWidth();
        int height = item.getHeight();

        //编辑模式 显示选中框
        if (isEdit) {

            selectPicture.setVisibility(View.VISIBLE);

            if (item.isSelected()) {
                selectPicture.setIcon(mContext.getString(R.string.gmd_check_box));
            } else {
                selectPicture.setIcon(mContext.getString(R.string.gmd_check_box_outline_blank));
            }
        } else {
            selectPicture.setVisibility(View.GONE);
        }
        String small = item.getSmall();

        ViewGroup.LayoutParams params = iv.getLayoutParams();
        params.width = MainApplication.Width / 3;
        // The height keeps the aspect ratio using integer math: a column width of 360 and a
        // 4000x3000 picture give 360*3000/4000 = 270. The item's width must be nonzero, or the
        // division throws ArithmeticException.
        params.height = params.width * height / width;
        iv.setLayoutParams(params);

        // setPicassoPause and setPicassoResume act on requests carrying this mContext tag.
        mPicasso.load(small).tag(mContext).into(iv);
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    /**
     * Creates the Picasso instance if it is missing, then pauses every request tagged with this
     * context.
     */
    public void setPicassoPause() {
        if (mPicasso == null) {
            mPicasso = Picasso.with(mContext);
        }
        mPicasso.pauseTag(mContext);
    }

    public void setPicassoResume() {
        if (mPicasso == null) {
            mPicasso = Picasso.with(mContext);
        }
        mPicasso.resumeTag(mContext);
    }

}

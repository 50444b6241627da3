/*
 * Binds each PictureFile to a list row through BaseQuickAdapter: the author's avatar, a like
 * heart, comment and like counts, name, address, time and a thumbnail. Rows whose uid matches the
 * user id cached in the first constructor get a different button-part visibility and margin.
 * Thumbnails load through Picasso, first scaled by MyTransformation so the longer side is 700 px,
 * then given rounded corners. Clicks on the avatar, comment, like, share, button part and
 * thumbnail reach the adapter's child-click listener.
 */
package com.elmeto.ipdvhero.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import java.util.List;
import java.util.Random;

/**
 * Description:Player list shows the adapter
 */
public class TrackAdapter extends BaseQuickAdapter<PictureFile, BaseViewHolder> {
    private Activity mActivity;
    private String userID;
    /**
     * Shared by all rows: rounded corners of radius 10 with a transparent, zero-width border,
     * applied after scaling.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.TRANSPARENT)
            .borderWidthDp(0)
            .oval(false)
            .cornerRadius(10)
            .build();

    public TrackAdapter(int layoutResId, @Nullable List<PictureFile> data) {
        super(layoutResId, data);
        // Reads the user id from preferences once; convert compares each item's uid against it.
        userID = PreferencesUtil.getUserId();
    }

    public TrackAdapter(@Nullable List<PictureFile> data) {
        super(data);

    }

    /**
     * Supplies the context Picasso uses in convert, so it must be set before rows are bound.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void convert(BaseViewHolder helper, PictureFile item) {
        String playerTag = item.getUserIcon();
        if (TextUtils.isEmpty(playerTag)) {
            helper.setImageResource(R.id.icv_player, R.drawable.def_head);
        } else {
            Random mRandom = new Random(1000);
            int mInt = mRandom.nextInt();
            // Appends "?" and a number to the avatar URL before loading; a failed load shows
            // def_head.
            Picasso.with(mActivity).load(playerTag + "?" + mInt).error(R.drawable.def_head).into((ImageView) helper.getView(R.id.icv_player));
        }
        IconicsImageView icv = (IconicsImageView) helper.getView(R.id.play_video_like);
        if (item.isIlike()) {
            icv.setIcon(mContext.getString(R.string.faw_heart));
            icv.setColor(ContextCompat.getColor(mContext, R.color.md_red_700));
        } else {
            icv.setIcon(mContext.getString(R.string.faw_heart_o));
            icv.setColor(ContextCompat.getColor(mContext, R.color.gray));
        }
        int commentNum = item.getComments();
        int likeNum = item.getLikes();
        LinearLayout click_part = (LinearLayout) helper.getView(R.id.click_part);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) click_part.getLayoutParams();
        // The visibility flag passed for rl_button_part is false for the user's own items and true
        // for others, and click_part's left margin is -80 or -50 to match.
        if (userID.equals(item.getUid())) {
            helper.setGone(R.id.rl_button_part, false);
            layoutParams.leftMargin = -80;
        } else {
            helper.setGone(R.id.rl_button_part, true);
            layoutParams.leftMargin = -50;
        }
        // Both branches set the margin, so a recycled row never keeps the value from its previous
        // item.
        click_part.setLayoutParams(layoutParams);
        helper.setText(R.id.tv_name_player, item.getUserName())
                .setText(R.id.tv_address_player, item.getAddress())
                .setText(R.id.tv_time_player, item.getTime())
                .setText(R.id.comment_count, commentNum + "")
                .setText(R.id.like_count, likeNum + "")
                .addOnClickListener(R.id.icv_player)
                .addOnClickListener(R.id.rl_comment)
                .addOnClickListener(R.id.rl_like)
                .addOnClickListener(R.id.rl_share)
                .addOnClickListener(R.id.rl_button_part)
                .addOnClickListener(R.id.iv_player);
        // The transformations run in order: scaling first, then the shared rounded corners.
        Picasso.with(mActivity).load(item.getSmall())
                .placeholder(R.drawable.white)
                .error(R.drawable.white)
                .transform(new MyTransformation())
                .transform(transformation)
                .into((ImageView) helper.getView(R.id.iv_player));
    }

    /**
     * Scales to a longer side of 700 px with the aspect ratio kept, e.g. 1400x700 becomes 700x350
     * and 600x1200 becomes 350x700; a square image becomes MainApplication.Height / 3 on each
     * side.
     */
    private class MyTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = 700;
            int widthOfPic = source.getWidth();
            int heightOfPic = source.getHeight();
            int targetHeight = 0;
            int desiredHeight = MainApplication.Height / 3;
            if (widthOfPic > heightOfPic) {
                targetHeight = targetWidth * heightOfPic / widthOfPic;
            } else if (widthOfPic < heightOfPic) {
                targetHeight = 700;
                targetWidth = widthOfPic * 700 / heightOfPic;
            } else {
                targetHeight = desiredHeight;
                targetWidth = desiredHeight;
            }
            // Integer division can round a very thin image's short side to 0, e.g. 7000x5 gives
            // 700*5/7000 = 0, and the source is then returned unscaled.
            if (targetHeight == 0 || targetWidth == 0) {
                return source;
            }
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            // Picasso expects the input to be recycled when a new bitmap is returned;
            // createScaledBitmap returns the source itself when the size already matches, and that
            // one must stay alive.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Constant key, so this step adds the same part to Picasso's cache key for every
            // image.
            return "transformation desiredWidth";
        }
    }
}

/*
 * Shows one group's videos as cards inside a list of groups, and gives only the last group an
 * extra footer row that reports load-more state. Each card binds its counts, like state, privacy
 * marker and a title and detail chosen by category, and loads a rounded thumbnail. Each card also
 * stores its position as the tag of every clickable view, so the listeners can look up the
 * VideoFile when tapped. The footer's TextView is kept when it binds, so showLoading, showNoData
 * and showLoadMoreFailed can change its text later. Taps are forwarded to an
 * OnItemOnClickListener. Edit mode only shows checkboxes that reflect each file's selected flag.
 */
package com.elmeto.ipdvhero.me.my_cloud_video.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.TimeVideos;
import com.elmeto.ipdvhero.me.VideoFile;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class JournalItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = JournalItemAdapter.class.getSimpleName();
    private OnItemOnClickListener mOnItemOnClickListener;
    private Context context;
    private LayoutInflater mLayoutInflater;
    private TextView tvLoadMore;
    private List<VideoFile> data = new ArrayList<>();
    private boolean isEditing = false;
    private Activity activity;
    /**
     * Shared rounded-corner transformation with corner radius 8, no visible border and no oval
     * shape, used for every thumbnail load.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.TRANSPARENT)
            .borderWidthDp(0)
            .oval(false).cornerRadius(8).build();
    /**
     * Current user's id, read once at construction; cards whose file uid equals it hide the menu
     * button.
     */
    private String localUid;
    public static final int LOADING = 1;
    public static final int LOAD_MORE_NO_DATA = 2;
    public static final int LOAD_MORE_FAILED = 3;
    private static final int NORMAL_TYPE = 0;
    /**
     * View type of the footer row; it only needs to differ from NORMAL_TYPE, since getItemViewType
     * produces just these two.
     */
    private static final int ROOT_TYPE = 1111;
    public boolean flag;
    /**
     * All groups; compared with fatherPosition to decide whether this adapter is the last group
     * and so owns the footer.
     */
    private List<TimeVideos> dataFather;
    private int fatherPosition;
    public String name;

    public JournalItemAdapter(Activity activity, List<VideoFile> data, List<TimeVideos> dataFather,
            int position) {
        this.activity = activity;
        // Uses the application context for inflation, strings and Picasso. A null data keeps the
        // empty list, but dataFather has no fallback and must be non-null, because getItemCount
        // and getItemViewType call its size.
        this.context = activity.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        this.fatherPosition = position;
        this.localUid = PreferencesUtil.getUserId();
        if (dataFather != null) {
            this.dataFather = dataFather;
        }
        if (data != null) {
            this.data = data;
        }
    }

    public List<VideoFile> getData() {
        return data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The item click listener is attached once per holder and reads the position from the tag
        // set in onBindViewHolder, so it follows the holder through rebinds.
        if (viewType == NORMAL_TYPE) {
            View itemView = mLayoutInflater.inflate(R.layout.journal_item, parent, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onItemClick(v, videoFile);
                }
            });
            return new ContentViewHolder(itemView);
        } else if (viewType == ROOT_TYPE) {
            View itemView = mLayoutInflater.inflate(R.layout.foot_view, parent, false);
            return new FooterViewHolder(itemView);
        }

        // Not reached for the two types that getItemViewType returns.
        return null;
    }

    //SET EDIT MODE FOR ALL ITEMS
    public void setEditStatus(boolean isEditing) {
        // Only stores the flag; the adapter must be notified before visible cards show or hide
        // their checkboxes.
        this.isEditing = isEditing;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ROOT_TYPE) {
            // Keeps the most recently bound footer's TextView for the show methods, and forwards a
            // tap on it to onLoadMoreFailedClick.
            tvLoadMore = ((FooterViewHolder) holder).tvFootView;
            tvLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemOnClickListener.onLoadMoreFailedClick();
                }
            });
        } else {
            // Footer placement is decided from the last group's video list, not from data, so a
            // position past the end of data is skipped instead of read.
            if (data.size() <= position) {
                return;
            }
            VideoFile file = data.get(position);
            // The menu button appears only on other users' videos.
            if (localUid.equals(file.getUid())) {
                ((ContentViewHolder) holder).rl_menu.setVisibility(View.GONE);
            } else {
                ((ContentViewHolder) holder).rl_menu.setVisibility(View.VISIBLE);
            }
            String title = file.getTitle();
            String detail = file.getTv_detail();
            String time = file.getTv_time();
            long cateId = file.getCateId();
            String address = file.getAddress();
            String url = file.getSrcPath();

            String danger_address;
            String normal_address;
            String combinename;
            String one_key_title;
            int comment_count = file.getComments();
            int like_count = file.getLikes();
            boolean ilike = file.isIlike();

            ContentViewHolder viewHolder = (ContentViewHolder) holder;

            viewHolder.comment_count.setVisibility(View.VISIBLE);
            // Counts are clamped for display: 150 shows 99+, -2 shows 0 and 42 shows 42.
            if (comment_count > 99) {
                viewHolder.comment_count.setText("99+");
            } else if (comment_count <= 0) {
                viewHolder.comment_count.setText("0");
            } else {
                viewHolder.comment_count.setText(comment_count + "");
            }

            viewHolder.like_count.setVisibility(View.VISIBLE);
            if (like_count > 99) {
                viewHolder.like_count.setText("99+");
            } else if (like_count <= 0) {
                viewHolder.like_count.setText("0");
            } else {
                viewHolder.like_count.setText(like_count + "");
            }

            // Liked videos get a filled red heart, others an outlined gray one.
            if (ilike) {
                viewHolder.play_video_like.setIcon(context.getString(R.string.faw_heart));
                viewHolder.play_video_like
                        .setColor(ContextCompat.getColor(context, R.color.md_red_700));
            } else {
                viewHolder.play_video_like.setIcon(context.getString(R.string.faw_heart_o));
                viewHolder.play_video_like.setColor(ContextCompat.getColor(context, R.color.gray));
            }

            if (file.isPrivate()) {
                viewHolder.iconicsImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconicsImageView.setVisibility(View.GONE);
            }

            //CHECK EDIT STATUS
            if (isEditing) {
                viewHolder.check_box.setVisibility(View.VISIBLE);
                //CHECK ITEM STATUS
                if (file.isSelected()) {
                    viewHolder.check_box.setImageResource(R.drawable.all_select);
                } else {
                    viewHolder.check_box.setImageResource(R.drawable.no_select);
                }
            } else {
                // Hidden outside edit mode so a recycled holder does not keep the checkbox from an
                // earlier bind.
                viewHolder.check_box.setVisibility(View.GONE);
            }

            // First special category. The title becomes combinename, and the title and detail turn
            // red. The detail is danger_address plus the address, with the near string added
            // unless the address already ends with it, so address A reads danger_address + A +
            // near. An empty address gives no_warning_address.
            if (cateId == 340574292L) {
                danger_address = context.getString(R.string.danger_address);
                combinename = context.getString(R.string.combinename);
                if (TextUtils.isEmpty(address)) {
                    detail = context.getString(R.string.no_warning_address);
                } else {
                    if (address.endsWith(context.getString(R.string.near))) {
                        detail = danger_address + address;
                    } else {
                        detail = danger_address + address + context.getString(R.string.near);
                    }
                }
                // Drops the first 11 characters of the time, so a 19-character time shows its last
                // 8; the time must be at least 11 characters long.
                viewHolder.tv_time.setText(time.substring(11, time.length()));
                viewHolder.tv_info.setVisibility(View.VISIBLE);
                viewHolder.tv_info.setText(detail);
                viewHolder.tv_info
                        .setTextColor(ContextCompat.getColor(context, R.color.md_red_900));
                viewHolder.tv_title.setText(combinename);
                viewHolder.tv_title
                        .setTextColor(ContextCompat.getColor(context, R.color.md_red_900));
                Picasso.with(context).load(url).fit().transform(transformation)
                        .into(viewHolder.mImageView);
            } else if (cateId == 54619980L) {
                normal_address = context.getString(R.string.normal_address);
                one_key_title = context.getString(R.string.one_key_title);
                if (!TextUtils.isEmpty(address)) {
                    if (address.endsWith(context.getString(R.string.near))) {
                        detail = normal_address + address;
                    } else {
                        detail = normal_address + address + context.getString(R.string.near);
                    }
                } else {
                    detail = "";
                }
                viewHolder.tv_info.setVisibility(View.VISIBLE);
                // Resets the info color, since this holder may still be red from an earlier bind.
                viewHolder.tv_info.setTextColor(viewHolder.infoDefaultColors);
                viewHolder.tv_info.setText(detail);
                viewHolder.tv_time.setText(time.substring(11, time.length()));
                viewHolder.tv_title.setText(one_key_title);
                viewHolder.tv_title
                        .setTextColor(ContextCompat.getColor(context, R.color.md_green_500));
                Picasso.with(context).load(url).fit().transform(transformation)
                        .into(viewHolder.mImageView);
            } else {
                // Ordinary videos restore the colors captured in the holder's constructor, which
                // undoes red or green from earlier binds, and they hide the detail line when it is
                // empty.
                viewHolder.tv_time.setText(time.substring(11, time.length()));
                viewHolder.tv_title.setText(title);
                viewHolder.tv_title.setTextColor(viewHolder.titleDefaultColors);
                viewHolder.tv_info.setTextColor(viewHolder.infoDefaultColors);
                if (TextUtils.isEmpty(detail)) {
                    viewHolder.tv_info.setVisibility(View.GONE);
                } else {
                    viewHolder.tv_info.setVisibility(View.VISIBLE);
                    viewHolder.tv_info.setText(detail);
                }
                Picasso.with(context).load(url).fit().transform(transformation)
                        .into(viewHolder.mImageView);
            }

            // These listeners are recreated on every bind, and each reads the position from its
            // view's tag when tapped.
            viewHolder.play_part.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onPlayClick(v, videoFile);
                }
            });

            viewHolder.rl_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onCommentClick(videoFile, position);
                }
            });

            viewHolder.rl_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onLikeClick(videoFile, position);
                }
            });

            viewHolder.rl_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onShareClick(v, videoFile);
                }
            });

            viewHolder.rl_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemOnClickListener == null) {
                        return;
                    }
                    int position = (int) v.getTag();
                    VideoFile videoFile = data.get(position);
                    mOnItemOnClickListener.onMenuClick(v, videoFile);
                }
            });

            // Tags are refreshed on every bind so taps resolve to this bind's position in data.
            viewHolder.itemView.setTag(position);
            viewHolder.play_part.setTag(position);
            viewHolder.rl_comment.setTag(position);
            viewHolder.rl_like.setTag(position);
            viewHolder.rl_share.setTag(position);
            viewHolder.rl_menu.setTag(position);
        }
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        private ImageView check_box;

        private ImageView mImageView;

        private TextView tv_time;

        private TextView tv_title;

        private TextView tv_info;

        /**
         * Captured at creation, before any bind recolors the text, so ordinary cards can restore
         * them.
         */
        private ColorStateList titleDefaultColors;

        private ColorStateList infoDefaultColors;

        private IconicsImageView iconicsImageView;

        private RelativeLayout rl_comment;
        private RelativeLayout rl_like;
        private RelativeLayout rl_share;
        private RelativeLayout rl_menu;
        private FrameLayout play_part;

        private TextView comment_count;
        private TextView like_count;
        private IconicsImageView play_video_like;


        public ContentViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_info = (TextView) itemView.findViewById(R.id.tv_info);
            titleDefaultColors = tv_title.getTextColors();
            infoDefaultColors = tv_info.getTextColors();
            check_box = (ImageView) itemView.findViewById(R.id.check_box);
            iconicsImageView = (IconicsImageView) itemView.findViewById(R.id.iv_private);
            rl_comment = (RelativeLayout) itemView.findViewById(R.id.rl_comment);
            rl_like = (RelativeLayout) itemView.findViewById(R.id.rl_like);
            rl_share = (RelativeLayout) itemView.findViewById(R.id.rl_share);
            rl_menu = (RelativeLayout) itemView.findViewById(R.id.rl_menu);
            play_part = (FrameLayout) itemView.findViewById(R.id.play_part);
            comment_count = (TextView) itemView.findViewById(R.id.comment_count);
            like_count = (TextView) itemView.findViewById(R.id.like_count);
            play_video_like = (IconicsImageView) itemView.findViewById(R.id.play_video_like);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFootView;

        public FooterViewHolder(View view) {
            super(view);
            // The whole foot_view layout is cast to TextView, so its root must be a TextView.
            tvFootView = (TextView) view;
        }
    }

    /**
     * Does nothing until a footer has been bound; after that it changes that footer's text. The
     * two methods below follow the same rule.
     */
    public void showLoading() {
        if (tvLoadMore == null) {
            return;
        }
        tvLoadMore.setVisibility(View.VISIBLE);
        tvLoadMore.setText(context.getString(R.string.loading));
    }

    public void showNoData() {
        if (tvLoadMore == null) {
            return;
        }

        tvLoadMore.setVisibility(View.VISIBLE);
        tvLoadMore.setText(context.getString(R.string.no_more_data));
    }

    public void showLoadMoreFailed() {
        if (tvLoadMore == null) {
            return;
        }
        tvLoadMore.setVisibility(View.VISIBLE);
        tvLoadMore.setText(context.getString(R.string.load_fail));
    }

    @Override
    public int getItemCount() {
        int itemCount;

        // Only the last group adds a footer row: with three groups, fatherPosition 2 and five
        // videos, the count is 6. Other groups report just their videos.
        if (fatherPosition == dataFather.size() - 1) {
            itemCount = data.size() + 1;
        } else {
            itemCount = data.size();
        }

        return itemCount;
    }


    @Override
    public int getItemViewType(int position) {
        int type = NORMAL_TYPE;
        // Every position past the last group's videos gets the footer type, so with five videos,
        // position 5 is the footer.
        if (fatherPosition == dataFather.size() - 1
                && (position > dataFather.get(dataFather.size() - 1).getVideos().size() - 1)) {
            type = ROOT_TYPE;
        }
        return type;
    }

    public void setOnItemOnClickListener(OnItemOnClickListener listener) {
        this.mOnItemOnClickListener = listener;
    }

    /**
     * onCommentClick and onLikeClick also receive the item's position within this group's data;
     * onLoadMoreFailedClick comes from a tap on the footer.
     */
    public interface OnItemOnClickListener {
        void onItemClick(View itemView, VideoFile data);

        void onCommentClick(VideoFile data, int position);

        void onLikeClick(VideoFile data, int position);

        void onMenuClick(View itemView, VideoFile data);

        void onPlayClick(View itemView, VideoFile data);

        void onShareClick(View itemView, VideoFile data);

        void onLoadMoreFailedClick();
    }
}

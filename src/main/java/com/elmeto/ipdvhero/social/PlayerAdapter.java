/*
 * Adapter for a RecyclerView that shows a list of PlayerMessage rows followed by one footer row
 * that reports load-more progress. getItemViewType treats every position past the list as the
 * footer. onBindViewHolder fills a content row (avatar, cover, category-dependent title and
 * address text, capped counters) and wires its clicks to an OnItemOnClickListener, which reports
 * the holder's position at click time. The footer's TextView is captured while binding, and
 * setLoadState changes its text afterwards. The list is held by reference, so the caller and
 * refresh change the same instance the adapter reads.
 */
package com.elmeto.ipdvhero.social;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "PlayerAdapter";
    /**
     * Load states accepted by setLoadState; any other value leaves the footer text unchanged.
     */
    public static final int LOADING = 0;
    public static final int LOAD_MORE_NO_DATA = 1;
    public static final int LOAD_MORE_FAILED = 2;

    private Context mContext;
    /**
     * Footer text view, captured in onBindViewHolder; it stays null until the footer is bound
     * once, so setLoadState called before that has no visible effect.
     */
    private TextView tvLoadMore;
    /**
     * The caller's list itself, not a copy; additions or clears made elsewhere appear here once
     * the RecyclerView is notified.
     */
    private List<PlayerMessage> mList;
    private OnItemOnClickListener mOnItemOnClickListener;
    private LayoutInflater mInflater;
    /**
     * Built once and shared by every row: rounds the cover image's corners with radius 10 and no
     * border.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(0x0)
            .borderWidthDp(0)
            .oval(false)
            .cornerRadius(10f)
            .build();
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int NORMAL_TYPE = 0;
    private static final int FOOT_TYPE = 1;
    /**
     * Compared with each message id to hide the menu on the current user's own rows.
     */
    private String userID;

    /**
     * Keeps the context for string, colour and Picasso lookups, and reads the user id once here,
     * so a later change to the stored id is not seen by this adapter.
     */
    public PlayerAdapter(Context context, List<PlayerMessage> list) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        // A null list is not replaced, so mList stays null in that case.
        if (list != null) {
            this.mList = list;
        }
        userID = PreferencesUtil.getUserId();
    }


    /**
     * Empties the shared list in place; the caller still has to notify the adapter so the removed
     * rows disappear.
     */
    public void refresh() {
        if (mList != null) {
            mList.clear();
        }
    }

    /**
     * Shows the footer with the loading text; each of these three helpers does nothing while
     * tvLoadMore is unset.
     */
    private void showLoading() {
        if (tvLoadMore != null) {
            tvLoadMore.setVisibility(View.VISIBLE);
            tvLoadMore.setText(mContext.getString(R.string.loading));
        }
    }

    /**
     * Shows the footer with the no-more-data text.
     */
    private void showNoData() {
        if (tvLoadMore != null) {
            tvLoadMore.setVisibility(View.VISIBLE);
            tvLoadMore.setText(mContext.getString(R.string.no_more_data));
        }
    }

    /**
     * Shows the footer with the load-failed text, which the footer click handler later looks for.
     */
    private void showLoadFailed() {
        if (tvLoadMore != null) {
            tvLoadMore.setVisibility(View.VISIBLE);
            tvLoadMore.setText(mContext.getString(R.string.load_more_fail));
        }
    }

    /**
     * Maps a state constant to the matching footer text.
     */
    public void setLoadState(int state) {
        if (state == LOADING)
            showLoading();
        else if (state == LOAD_MORE_FAILED) {
            showLoadFailed();
        } else if (state == LOAD_MORE_NO_DATA) {
            showNoData();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Content rows come from item_player and the footer from foot_view.
        if (viewType == NORMAL_TYPE) {
            View itemView = mInflater.inflate(R.layout.item_player, parent, false);
            return new ContentViewHolder(itemView);
        } else if (viewType == FOOT_TYPE) {
            View itemView = mInflater.inflate(R.layout.foot_view, parent, false);
            return new FootViewHolder(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == FOOT_TYPE) {
            // Re-captured on each footer bind so that tvLoadMore always refers to the footer view
            // currently in use.
            tvLoadMore = ((FootViewHolder) holder).tvTextView;
            tvLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer has no separate state field: it counts as failed only when its
                    // shown text equals the load_more_fail string, so a retry fires only in that
                    // state.
                    if (tvLoadMore.getText().toString().equals(mContext.getString(R.string.load_more_fail))) {
                        mOnItemOnClickListener.onLoadFailedClick();
                    }
                }
            });

        } else if (type == NORMAL_TYPE) {
            // getItemViewType gives NORMAL_TYPE only for positions below mList.size(), so this
            // index is in range.
            PlayerMessage playerMessage = mList.get(position);
            if (playerMessage == null) {
                return;
            }
            long cateID = playerMessage.getCateID();
            String address = playerMessage.getAddress();
            String title = playerMessage.getTitle();
            String remark = playerMessage.getRemark();
            String name = playerMessage.getName();
            // An empty remark falls back to the sender's name, which is shown as the row's name
            // line.
            if (TextUtils.isEmpty(remark)) {
                remark = name;
            }
            boolean isLike = playerMessage.isIlike();
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            LinearLayout playPart = contentViewHolder.clickPart;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playPart.getLayoutParams();
            // On the current user's own messages the menu button is hidden and the click area
            // moves to a left margin of -80 px instead of -50 px.
            if (playerMessage.getId().equals(userID)) {
                contentViewHolder.rl_menu.setVisibility(View.GONE);
                lp.leftMargin = -80;
            } else {
                contentViewHolder.rl_menu.setVisibility(View.VISIBLE);
                lp.leftMargin = -50;
            }
            playPart.setLayoutParams(lp);
            int comments = playerMessage.getComments();
            int likes = playerMessage.getLikes();
            // Three branches by cateID: the two listed values give a red title, warning address
            // text and the combinename title; 54619980 gives a green title, normal_address text
            // and the one_key_title title; any other value keeps the black title and the message's
            // own title with video_address text. In each branch an empty address hides the address
            // line.
            if (cateID == 340574292L || cateID == 1) {
                contentViewHolder.tv_title_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_red_900));
                if (TextUtils.isEmpty(address)) {
                    contentViewHolder.tv_address_player.setVisibility(View.GONE);
                } else {
                    contentViewHolder.tv_address_player.setVisibility(View.VISIBLE);
                    String str;
                    // This check reads the message's own title, before it is overwritten below, so
                    // the overwrite must stay after it.
                    if (title.contains(mContext.getString(R.string.one_key_title))) {
                        str = mContext.getString(R.string.normal_address) + address;
                    } else if (address.endsWith(mContext.getString(R.string.near))) {
                        str = "<" + mContext.getString(R.string.playeradapter_danger) + ">: " + mContext.getString(R.string.playeradapter_im_in) + " " + address + mContext.getString(R.string.playeradapter_face_danger);
                    } else {
                        str = "<" + mContext.getString(R.string.playeradapter_danger) + ">: " + mContext.getString(R.string.playeradapter_im_in) + " " + address + mContext.getString(R.string.near) + mContext.getString(R.string.playeradapter_face_danger);
                    }
                    contentViewHolder.tv_address_player.setText(str);
                    contentViewHolder.tv_address_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_red_900));
                }
                title = mContext.getString(R.string.combinename);
            } else if (cateID == 54619980L) {
                contentViewHolder.tv_title_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_green_500));
                if (TextUtils.isEmpty(address)) {
                    contentViewHolder.tv_address_player.setVisibility(View.GONE);
                } else {
                    contentViewHolder.tv_address_player.setVisibility(View.VISIBLE);
                    String str;
                    // Same rule as above: near is added only if the address lacks it at the end.
                    if (address.endsWith(mContext.getString(R.string.near))) {
                        str = mContext.getString(R.string.normal_address) + address;
                    } else {
                        str = mContext.getString(R.string.normal_address) + address + mContext.getString(R.string.near);
                    }
                    contentViewHolder.tv_address_player.setText(str);
                    contentViewHolder.tv_address_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_black_1000));
                }
                //一键保护标识
                title = mContext.getString(R.string.one_key_title);
            } else {
                // Default category: black text, video_address prefix.
                contentViewHolder.tv_title_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_black_1000));
                if (TextUtils.isEmpty(address)) {
                    contentViewHolder.tv_address_player.setVisibility(View.GONE);
                } else {
                    contentViewHolder.tv_address_player.setVisibility(View.VISIBLE);
                    String str;
                    if (address.endsWith(mContext.getString(R.string.near))) {
                        str = mContext.getString(R.string.video_address) + address;
                    } else {
                        str = mContext.getString(R.string.video_address) + address + mContext.getString(R.string.near);
                    }
                    contentViewHolder.tv_address_player.setText(str);
                    contentViewHolder.tv_address_player.setTextColor(ContextCompat.getColor(mContext, R.color.md_black_1000));
                }
            }


            // The heart icon is filled and red when the current user likes the post, and outlined
            // and grey otherwise.
            if (isLike) {
                contentViewHolder.play_video_like.setIcon(mContext.getString(R.string.faw_heart));
                contentViewHolder.play_video_like.setColor(ContextCompat.getColor(mContext, R.color.md_red_700));
            } else {
                contentViewHolder.play_video_like.setIcon(mContext.getString(R.string.faw_heart_o));
                contentViewHolder.play_video_like.setColor(ContextCompat.getColor(mContext, R.color.gray));
            }
            contentViewHolder.tv_title_player.setText(title);
            //头像
            if (TextUtils.isEmpty(mList.get(position).getIcon())) {
                contentViewHolder.mImageCircleView.setImageResource(R.drawable.def_head);
            } else {
                String url = mList.get(position).getIcon();
                Picasso.with(mContext).load(url).error(R.drawable.def_head).into(contentViewHolder.mImageCircleView);
            }
            // The cover view is made visible on every bind and loaded through Picasso with the
            // shared rounded-corner transformation.
            contentViewHolder.mImageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(playerMessage.getCover()).
                    transform(transformation).
                    into(contentViewHolder.mImageView);
            contentViewHolder.tv_name_player.setText(remark);
            contentViewHolder.tv_time_player.setText(playerMessage.getTime());

            // Counters are capped for display: 150 shows "99+", 0 or -3 shows "0", and 42 shows
            // "42"; likes below use the same rule.
            if (comments > 99) {
                contentViewHolder.commentCount.setText("99+");
            } else if (comments <= 0) {
                contentViewHolder.commentCount.setText("0");
            } else {
                contentViewHolder.commentCount.setText(comments + "");
            }

            if (likes > 99) {
                contentViewHolder.likeCount.setText("99+");
            } else if (likes <= 0) {
                contentViewHolder.likeCount.setText("0");
            } else {
                contentViewHolder.likeCount.setText(likes + "");
            }
            // Click listeners are attached only if a listener is set when the row is bound, so
            // rows bound before setOnItemOnClickListener get none until they are bound again.
            if (mOnItemOnClickListener != null) {
                contentViewHolder.ll_player.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time from the holder rather than captured
                        // at bind time, so it stays correct after items move without a rebind.
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onItemClick(((ContentViewHolder) holder).ll_player, layoutPosition);
                    }
                });
                contentViewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onItemClick(((ContentViewHolder) holder).mImageView, layoutPosition);
                    }
                });
                contentViewHolder.iv_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onItemClick(((ContentViewHolder) holder).iv_play, layoutPosition);
                    }
                });
                contentViewHolder.rl_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onCommentClick(((ContentViewHolder) holder).play_video_comment, layoutPosition);
                    }
                });

                contentViewHolder.rl_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onLikeClick(((ContentViewHolder) holder).play_video_like, layoutPosition);
                    }
                });
                contentViewHolder.rl_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemOnClickListener.onShareClick(((ContentViewHolder) holder).iv_play_video_share, layoutPosition);
                    }
                });
                contentViewHolder.rl_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        // The menu callback receives the share icon as its view argument.
                        mOnItemOnClickListener.onMenuClick(((ContentViewHolder) holder).iv_play_video_share, layoutPosition);
                    }
                });
            }
            // These tags keep the bind-time position, which can go stale if items move without a
            // rebind, unlike getLayoutPosition.
            contentViewHolder.itemView.setTag(position);
            contentViewHolder.ll_player.setTag(position);
            contentViewHolder.mImageView.setTag(position);
            contentViewHolder.iv_play.setTag(position);
            contentViewHolder.tv_address_player.setTag(position);
        }

    }

    @Override
    public int getItemCount() {
        // Always one extra slot for the footer, so an empty list still shows the footer alone.
        return mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three messages, positions 0 to 2 are content and position 3 is the footer.
        if (position > (mList.size() - 1)) {
            return FOOT_TYPE;
        }
        return NORMAL_TYPE;
    }

    /**
     * The foot_view root view is cast straight to TextView, so that layout's root has to be a
     * TextView.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTextView;

        public FootViewHolder(View itemView) {
            super(itemView);
            tvTextView = (TextView) itemView;
        }
    }

    /**
     * Looks up each child of item_player once per holder; every cast must match the widget type
     * declared in that layout.
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_time_player, tv_name_player, tv_address_player, tv_title_player, commentCount, likeCount;
        private RelativeLayout ll_player;
        private ImageCircleView mImageCircleView;
        private ImageView mImageView, iv_play, play_video_comment;
        private IconicsImageView play_video_like, iv_play_video_share;
        private LinearLayout player_part;
        private RelativeLayout rl_comment, rl_like, rl_share, rl_menu;
        private LinearLayout clickPart;

        public ContentViewHolder(View itemView) {
            super(itemView);
            tv_time_player = (TextView) itemView.findViewById(R.id.tv_time_player);
            tv_name_player = (TextView) itemView.findViewById(R.id.tv_name_player);
            tv_address_player = (TextView) itemView.findViewById(R.id.tv_address_player);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_player);
            iv_play = (ImageView) itemView.findViewById(R.id.iv_play);
            mImageCircleView = (ImageCircleView) itemView.findViewById(R.id.icv_player);
            ll_player = (RelativeLayout) itemView.findViewById(R.id.ll_player);
            player_part = (LinearLayout) itemView.findViewById(R.id.player_part);
            tv_title_player = (TextView) itemView.findViewById(R.id.tv_title_player);
            play_video_comment = (ImageView) itemView
                    .findViewById(R.id.play_video_comment);
            play_video_like = (IconicsImageView) itemView.findViewById(R.id.play_video_like);
            iv_play_video_share = (IconicsImageView) itemView.findViewById(R.id.iv_play_video_share);
            rl_comment = (RelativeLayout) itemView.findViewById(R.id.rl_comment);
            rl_like = (RelativeLayout) itemView.findViewById(R.id.rl_like);
            rl_share = (RelativeLayout) itemView.findViewById(R.id.rl_share);
            commentCount = (TextView) itemView.findViewById(R.id.comment_count);
            likeCount = (TextView) itemView.findViewById(R.id.like_count);
            rl_menu = (RelativeLayout) itemView.findViewById(R.id.rl_menu);
            clickPart = (LinearLayout) itemView.findViewById(R.id.click_part);
        }
    }

    /**
     * Returns the live list, so edits to it affect what the adapter shows after a notify.
     */
    public List<PlayerMessage> getDta() {
        return mList;
    }

    /**
     * Call this before rows are bound, since binding only attaches listeners when this field is
     * non-null.
     */
    public void setOnItemOnClickListener(OnItemOnClickListener listener)
    {
        mOnItemOnClickListener = listener;
    }

    /**
     * Each row callback receives the clicked view and the holder's layout position;
     * onLoadFailedClick comes from the footer while it shows the failure text.
     */
    public interface OnItemOnClickListener
    {
        void onItemClick(View view,int position);
        void onCommentClick(View view, int position);
        void onLikeClick(View view, int position);
        void onShareClick(View view, int position);
        void onMenuClick(View view, int position);
        void onLoadFailedClick();
    }
}

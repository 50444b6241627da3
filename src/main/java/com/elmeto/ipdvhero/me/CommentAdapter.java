/*
 * Binds a list of CommentEntity rows to a RecyclerView, plus one extra footer row at position
 * mList.size() that shows the load-more text. The list belongs to the caller: refreshData puts
 * unseen comments at the top, addData appends a page or replaces everything on page 1, and both
 * rebind all rows. Clicks on a comment's head or body go to an OnItemOnClickListener with the
 * position captured at bind time.
 */
package com.elmeto.ipdvhero.me;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.view.MyRelativeLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Comments of a video or picture page, then one footer row with the load-more state. A long press
 * on a comment is posted by its MyRelativeLayout.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int NORMAL_TYPE = 0;
    private static final int FOOT_TYPE = 1;
    private Context mContext;
    private List<CommentEntity> mList;
    /**
     * The footer's TextView, caught when the footer is bound; it is null until then, and
     * setLoadState does nothing while it is null.
     */
    private TextView tvLoadMore;
    private OnItemOnClickListener mOnItemOnClickListener;

    /**
     * list is the page's showList: the adapter changes it in place.
     */
    public CommentAdapter(Context context, List<CommentEntity> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * Puts the comments not shown yet on top.
     */
    public void refreshData(List<CommentEntity> data) {
        // Walking data from its end and inserting each new entry at 0 keeps data's order at the
        // top: [A, B, C] with B already shown turns the list into [A, C, ...old].
        for (int i = data.size() - 1; i >= 0; i--) {
            CommentEntity entity = data.get(i);
            boolean shown = false;
            for (CommentEntity old : mList) {
                // Comments are matched only by getCommentID, and each new one is compared against
                // every shown one.
                if (old.getCommentID() == entity.getCommentID()) {
                    shown = true;
                    break;
                }
            }
            if (!shown) {
                mList.add(0, entity);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends one page; page 1 replaces what is shown.
     */
    public void addData(List<CommentEntity> data, int page) {
        // Page 0 or 1 clears first, so a fresh first page doesn't land behind old rows.
        if (page <= 1) {
            mList.clear();
        }
        mList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 0 loading, 1 no more comments.
     */
    public void setLoadState(int state) {
        if (tvLoadMore == null) {
            return;
        }
        tvLoadMore.setVisibility(View.VISIBLE);
        // Any state other than 0 shows the no-more text.
        tvLoadMore.setText(mContext.getString(state == 0 ? R.string.loading : R.string.no_more_data));
    }

    public void setOnItemOnClickListener(OnItemOnClickListener listener) {
        mOnItemOnClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer's position equals the list size, one past the last comment; with an empty
        // list, position 0 is the footer.
        return position == mList.size() ? FOOT_TYPE : NORMAL_TYPE;
    }

    @Override
    public int getItemCount() {
        return mList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == FOOT_TYPE) {
            return new FootViewHolder(inflater.inflate(R.layout.foot_view, parent, false));
        }
        return new CommentViewHolder(inflater.inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            tvLoadMore = ((FootViewHolder) holder).tvFootView;
            // With no comments the footer is hidden, so an empty page shows no load text.
            tvLoadMore.setVisibility(mList.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        CommentEntity entity = mList.get(position);
        final CommentViewHolder viewHolder = (CommentViewHolder) holder;
        viewHolder.tv_comment_name.setText(entity.getName());
        viewHolder.tv_comment_content.setText(entity.getComment());
        viewHolder.tv_comment_date.setText(entity.getDate());
        // An empty or null head address shows def_head directly, and a failed load falls back to
        // it too.
        if (TextUtils.isEmpty(entity.getHeadPath())) {
            viewHolder.iv_comment_head.setImageResource(R.drawable.def_head);
        } else {
            Picasso.with(mContext).load(entity.getHeadPath()).error(R.drawable.def_head)
                    .into(viewHolder.iv_comment_head);
        }
        // Gives the row its position so that the long press it posts can name the comment.
        viewHolder.rl_comment_part.setPosition(position);
        viewHolder.iv_comment_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemOnClickListener != null) {
                    // position is the one captured at bind time; the notifyDataSetChanged in
                    // refreshData and addData rebinds the rows, so positions follow inserts.
                    mOnItemOnClickListener.onHeadViewClick(v, position);
                }
            }
        });
        viewHolder.rl_comment_part.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemOnClickListener != null) {
                    mOnItemOnClickListener.onCommentPartClick(viewHolder.rl_comment_part, position);
                }
            }
        });
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        private MyRelativeLayout rl_comment_part;
        private ImageView iv_comment_head;
        private TextView tv_comment_name;
        private TextView tv_comment_content;
        private TextView tv_comment_date;

        CommentViewHolder(View itemView) {
            super(itemView);
            rl_comment_part = (MyRelativeLayout) itemView.findViewById(R.id.rl_comment_part);
            iv_comment_head = (ImageView) itemView.findViewById(R.id.iv_comment_head);
            tv_comment_name = (TextView) itemView.findViewById(R.id.tv_comment_name);
            tv_comment_content = (TextView) itemView.findViewById(R.id.tv_comment_content);
            tv_comment_date = (TextView) itemView.findViewById(R.id.tv_comment_date);
        }
    }

    static class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFootView;

        FootViewHolder(View view) {
            super(view);
            // The root of foot_view is itself the TextView.
            tvFootView = (TextView) view;
        }
    }

    public interface OnItemOnClickListener {
        void onHeadViewClick(View view, int position);

        void onCommentPartClick(MyRelativeLayout view, int position);
    }
}

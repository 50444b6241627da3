/*
 * Outer RecyclerView adapter with one row per day. Each bind builds a fresh JournalItemAdapter for
 * that day's videos, gives it the current edit flag and records it in posAdapter under the day
 * key, so footer state changes can reach the last day's inner adapter. A tap on a video either
 * toggles its selection in edit mode or starts VideoInfoActivity for a result from the host
 * fragment. Comment, like, menu, share and load-more taps go up to an OnItemClickListener, with
 * the day index added for comment and like. The list passed in is kept by reference, so changes to
 * it appear on the next bind.
 */
package com.elmeto.ipdvhero.me.my_cloud_video.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.TimeVideos;
import com.elmeto.ipdvhero.me.VideoFile;
import com.elmeto.ipdvhero.me.VideoInfoActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists video days: each row shows the day and a JournalItemAdapter with that day's videos. In
 * edit mode a tap selects a video; otherwise it opens the video's page for a result.
 */
public class JournalItemAdapter2 extends RecyclerView.Adapter<JournalItemAdapter2.DayViewHolder> {
    private Activity mActivity;
    private Fragment mFragment;
    private List<TimeVideos> data;
    /**
     * Keyed by TimeVideos.getTime(), so two days with the same key share one entry and the later
     * bind wins; this class replaces entries on rebind but never removes them.
     */
    private Map<String, JournalItemAdapter> posAdapter = new HashMap<>();
    private boolean isEditing = false;
    private OnItemClickListener mItemClickListener;

    public JournalItemAdapter2(Activity activity, List<TimeVideos> data, Fragment fragment) {
        this.mActivity = activity;
        this.data = data;
        this.mFragment = fragment;
    }

    public List<TimeVideos> getData() {
        return data;
    }

    /**
     * The inner adapter of each day shown so far, by the day's key.
     */
    public Map<String, JournalItemAdapter> getPosAdapter() {
        return posAdapter;
    }

    public boolean isEditing() {
        return isEditing;
    }

    public void setEditStatus(boolean isEditing) {
        this.isEditing = isEditing;
        // Rebinds every day row, which creates new inner adapters that pick up the new flag.
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Footer of the last day: 1 loading, 2 no more data, 3 load failed.
     */
    public void setLoadState(int state) {
        // With no days there is no footer to update.
        if (data.isEmpty()) {
            return;
        }
        JournalItemAdapter last = posAdapter.get(data.get(data.size() - 1).getTime());
        // The last day's inner adapter exists only after its row has been bound, so a state set
        // before then is dropped.
        if (last == null) {
            return;
        }
        // Values other than the three JournalItemAdapter constants are ignored.
        if (state == JournalItemAdapter.LOADING) {
            last.showLoading();
        } else if (state == JournalItemAdapter.LOAD_MORE_NO_DATA) {
            last.showNoData();
        } else if (state == JournalItemAdapter.LOAD_MORE_FAILED) {
            last.showLoadMoreFailed();
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.journal_day_item, parent, false);
        return new DayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        TimeVideos timeVideos = data.get(position);
        holder.tv_day.setText(timeVideos.getTime());
        // A new inner adapter on every bind, so selection is kept on the VideoFile objects rather
        // than in the adapter; the whole list and this day's index are passed too.
        final JournalItemAdapter adapter = new JournalItemAdapter(mActivity, timeVideos.getVideos(), data, position);
        adapter.setEditStatus(isEditing);
        adapter.setOnItemOnClickListener(new JournalItemAdapter.OnItemOnClickListener() {
            @Override
            public void onItemClick(View itemView, VideoFile videoFile) {
                // Row taps and play taps are handled identically.
                openOrSelect(adapter, videoFile);
            }

            @Override
            public void onPlayClick(View itemView, VideoFile videoFile) {
                openOrSelect(adapter, videoFile);
            }

            @Override
            public void onCommentClick(VideoFile videoFile, int subPos) {
                if (mItemClickListener != null) {
                    // Adds this day's index to the in-day index, so the listener can reach the
                    // video as data.get(dataPos).getVideos().get(subPos).
                    mItemClickListener.onCommentClick(videoFile, position, subPos);
                }
            }

            @Override
            public void onLikeClick(VideoFile videoFile, int subPos) {
                if (mItemClickListener != null) {
                    mItemClickListener.onLikeClick(videoFile, position, subPos);
                }
            }

            @Override
            public void onMenuClick(View itemView, VideoFile videoFile) {
                if (mItemClickListener != null) {
                    mItemClickListener.onMenuClick(videoFile);
                }
            }

            @Override
            public void onShareClick(View itemView, VideoFile videoFile) {
                if (mItemClickListener != null) {
                    mItemClickListener.onShareClick(videoFile);
                }
            }

            @Override
            public void onLoadMoreFailedClick() {
                if (mItemClickListener != null) {
                    mItemClickListener.onLoadMoreClick();
                }
            }
        });
        posAdapter.put(timeVideos.getTime(), adapter);
        holder.rv_day.setAdapter(adapter);
    }

    private void openOrSelect(JournalItemAdapter adapter, VideoFile videoFile) {
        if (isEditing) {
            // Toggling means a second tap deselects; only this day's inner list is redrawn.
            videoFile.setSelected(!videoFile.isSelected());
            adapter.notifyDataSetChanged();
            if (mItemClickListener != null) {
                // Reports the new state of this one video, not a count of selected videos.
                mItemClickListener.onEditClick(videoFile.isSelected());
            }
            return;
        }
        // Outside edit mode, the video id and its display time go as "vid" and "date" inside an
        // extra named "bundle".
        Bundle bundle = new Bundle();
        bundle.putString("vid", videoFile.getVid());
        bundle.putString("date", videoFile.getTv_time());
        Intent intent = new Intent(mActivity, VideoInfoActivity.class);
        intent.putExtra("bundle", bundle);
        // Started from the fragment with request code 0, so the result is delivered to that
        // fragment's onActivityResult.
        mFragment.startActivityForResult(intent, 0);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_day;
        private RecyclerView rv_day;

        DayViewHolder(View itemView) {
            super(itemView);
            tv_day = (TextView) itemView.findViewById(R.id.tv_day);
            rv_day = (RecyclerView) itemView.findViewById(R.id.rv_day);
            // Set once per holder; only the adapter changes on each bind.
            rv_day.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            // With nested scrolling off, the inner list moves with the outer list instead of
            // scrolling on its own.
            rv_day.setNestedScrollingEnabled(false);
        }
    }

    /**
     * dataPos is the day's index, subPos the video's index within the day.
     */
    public interface OnItemClickListener {
        void onLoadMoreClick();

        void onCommentClick(VideoFile videoFile, int dataPos, int subPos);

        void onLikeClick(VideoFile videoFile, int dataPos, int subPos);

        void onShareClick(VideoFile videoFile);

        void onMenuClick(VideoFile videoFile);

        void onEditClick(boolean isEdit);
    }
}

package com.elmeto.ipdvhero.me.my_cloud_video.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.TimeVideos;
import com.elmeto.ipdvhero.me.VideoFile;
import com.elmeto.ipdvhero.me.VideoInfoActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the videos by day: each row is one TimeVideos with its date over a JournalItemAdapter of
 * that day's videos, kept per day in posAdapter. The last day's list carries the load-more footer. In edit mode a tap selects
 * a video; otherwise it opens the video's page.
 */
public class JournalItemAdapter2 extends RecyclerView.Adapter<JournalItemAdapter2.DayViewHolder> {

    /** setLoadState的值: 加载中, 没有更多, 加载失败 */
    private static final int LOADING = 1;
    private static final int NO_MORE_DATA = 2;
    private static final int LOAD_FAILED = 3;

    private final Activity mActivity;
    private final List<TimeVideos> mData;
    private OnItemClickListener mListener;
    private boolean isEditing;
    private int loadState;
    /** 每天的列表, 以日期为键 */
    private final Map<String, JournalItemAdapter> posAdapter = new HashMap<>();

    /**
     * fragment is the page that shows the list; the rows open their screens from activity.
     */
    public JournalItemAdapter2(Activity activity, List<TimeVideos> data, Fragment fragment) {
        mActivity = activity;
        mData = data;
    }

    public List<TimeVideos> getData() {
        return mData;
    }

    public Map<String, JournalItemAdapter> getPosAdapter() {
        return posAdapter;
    }

    public boolean isEditing() {
        return isEditing;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setEditStatus(boolean isEditing) {
        this.isEditing = isEditing;
        notifyDataSetChanged();
    }

    public void setLoadState(int state) {
        loadState = state;
        showLoadState();
    }

    /**
     * The footer sits in the last day's list, so only that list shows the state.
     */
    private void showLoadState() {
        JournalItemAdapter mLastDayAdapter = mData.isEmpty() ? null : posAdapter.get(mData.get(mData.size() - 1).getTime());
        if (mLastDayAdapter == null) {
            return;
        }
        if (loadState == LOADING) {
            mLastDayAdapter.showLoading();
        } else if (loadState == NO_MORE_DATA) {
            mLastDayAdapter.showNoData();
        } else if (loadState == LOAD_FAILED) {
            mLastDayAdapter.showLoadMoreFailed();
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_day_item, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        final TimeVideos timeVideos = mData.get(position);
        final int timesPosition = position;
        holder.tv_day.setText(timeVideos.getTime());
        JournalItemAdapter dayAdapter = posAdapter.get(timeVideos.getTime());
        if (dayAdapter == null) {
            dayAdapter = new JournalItemAdapter(mActivity, timeVideos.getVideos(), mData, position);
            posAdapter.put(timeVideos.getTime(), dayAdapter);
        }
        final JournalItemAdapter adapter = dayAdapter;
        adapter.setEditStatus(isEditing);
        adapter.setOnItemOnClickListener(new JournalItemAdapter.OnItemOnClickListener() {
            @Override
            public void onItemClick(View itemView, VideoFile data) {
                if (isEditing) {
                    data.setSelected(!data.isSelected());
                    adapter.notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onEditClick(data.isSelected());
                    }
                } else {
                    onPlayClick(itemView, data);
                }
            }

            @Override
            public void onCommentClick(VideoFile data, int position) {
                if (mListener != null) {
                    mListener.onCommentClick(data, timesPosition, position);
                }
            }

            @Override
            public void onLikeClick(VideoFile data, int position) {
                if (mListener != null) {
                    mListener.onLikeClick(data, timesPosition, position);
                }
            }

            @Override
            public void onMenuClick(View itemView, VideoFile data) {
                if (mListener != null) {
                    mListener.onMenuClick(data);
                }
            }

            @Override
            public void onPlayClick(View itemView, VideoFile data) {
                if (isEditing) {
                    onItemClick(itemView, data);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("vid", data.getVid());
                bundle.putString("date", data.getTv_time());
                OpenActivityUtil.openActivity(mActivity, bundle, VideoInfoActivity.class);
            }

            @Override
            public void onShareClick(View itemView, VideoFile data) {
                if (mListener != null) {
                    mListener.onShareClick(data);
                }
            }

            @Override
            public void onLoadMoreFailedClick() {
                if (mListener != null) {
                    mListener.onLoadMoreClick();
                }
            }
        });
        holder.rv_day.setLayoutManager(new LinearLayoutManager(mActivity));
        holder.rv_day.setNestedScrollingEnabled(false);
        holder.rv_day.setAdapter(adapter);
        if (position == mData.size() - 1) {
            holder.rv_day.post(new Runnable() {
                @Override
                public void run() {
                    showLoadState();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * timesPosition is the day's row, videoPosition the video's row within that day.
     */
    public interface OnItemClickListener {
        void onLoadMoreClick();

        void onCommentClick(VideoFile videoFile, int timesPosition, int videoPosition);

        void onLikeClick(VideoFile videoFile, int timesPosition, int videoPosition);

        void onShareClick(VideoFile videoFile);

        void onMenuClick(VideoFile videoFile);

        void onEditClick(boolean isSelected);
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_day;
        private final RecyclerView rv_day;

        DayViewHolder(View itemView) {
            super(itemView);
            tv_day = (TextView) itemView.findViewById(R.id.tv_day);
            rv_day = (RecyclerView) itemView.findViewById(R.id.rv_day);
        }
    }
}

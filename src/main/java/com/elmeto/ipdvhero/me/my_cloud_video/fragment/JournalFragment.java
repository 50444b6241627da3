/*
 * Shows the signed-in user's own posted videos as a paged, pull-to-refresh list grouped by upload
 * day, with an edit mode for multi-select deletion plus likes, comments and sharing. Pages come
 * from getVideoes through getVideoList. The isRefereshing and isLoadingMore flags, set by init,
 * refreshData or loadMoreData just before that call, decide how the response is merged, and
 * dealData folds the resulting VideoFile items into the day-keyed map and rebuilds the data list
 * of TimeVideos from it. EventBus events and a broadcast receiver patch single videos in place,
 * while deletions go through a confirmation dialog, deleteVideoesTask and refreshAfterDeleteVids.
 * The page counter, both flags, map and data are shared by all these paths, and setMainFragment
 * has to be called before any load result arrives, because results call into MainFragment.
 */
package com.elmeto.ipdvhero.me.my_cloud_video.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.BelnoVia.bean.MessageInfoDao;
import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.obsalor.AppRedDotUtil;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.TimeVideos;
import com.elmeto.ipdvhero.me.VideoFile;
import com.elmeto.ipdvhero.me.my_cloud_video.adapter.JournalItemAdapter;
import com.elmeto.ipdvhero.me.my_cloud_video.adapter.JournalItemAdapter2;
import com.elmeto.ipdvhero.message.MyCommentActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.GetVidsResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ShareUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.ViewUtils;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.elmeto.ipdvhero.view.MyRefreshLayout;
import com.elmeto.ipdvhero.wxapi.MainFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Also acts as the click listener for the warning text, the new-message banner and the select-all
 * and delete controls of the bottom edit bar, all dispatched in onClick by view id.
 */
public class JournalFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "JournalFragment";

    /**
     * Request page size, also used as the threshold when deciding whether to top up the list after
     * removals and whether scrolling to the bottom should ask for more.
     */
    private static int PAGE_SIZE = 10;
    /**
     * Day groups shown by the list, rebuilt by dealData from map on every merge and sorted with
     * the newest day first; passed to the adapter when it is created.
     */
    private List<TimeVideos> data = new ArrayList<>();
    /**
     * Day key (the date part of a video's tv_time, or the fixed fallback key when it has none) to
     * that day's videos. dealData clears data and rebuilds it from this map, so a group removed
     * only from data would come back on the next merge unless it is removed here too.
     */
    private Map<String, List<VideoFile>> map = new HashMap<>();

    private MainFragment mainFragment;

    /**
     * Vids chosen for the pending delete request: filled in deleteVideoes, trimmed of forbidden
     * ones on confirm, sent by deleteVideoesTask and cleared in refreshAfterDeleteVids.
     */
    private List<String> deleteVids = new ArrayList<String>();

    private boolean isSelectedAll = false;
    /**
     * Mode flags read by getVideoList and its observer: both false means a first load of page 1,
     * isRefereshing a pull-to-refresh of page 1, and isLoadingMore a next-page fetch. Both are
     * reset to false when a response or an error arrives.
     */
    private boolean isLoadingMore = false;
    private boolean isRefereshing = false;
    private boolean isNeedRefresh = false;//Set when a new video upload starts.
    /**
     * When true, onLoading skips the next-page request.
     */
    private boolean isShowPleaseRefresh = false;
    private MyReciver myReciver;

    /**
     * Number of videos currently ticked in edit mode; it drives the counter label and the delete
     * button state, is kept by onEditClick and selectAll, and returns to zero on entering edit
     * mode, exiting it or confirming a delete.
     */
    private int slectedCount = 0;
    /**
     * Last page requested; 0 means nothing has been loaded yet, which onPageChanged uses to start
     * the first load. loadMoreData increments it before the request and nothing rolls it back on
     * failure.
     */
    private int page = 0;

    /**
     * Views from the bottom edit bar; they stay null until updateEditView(true) inflates the stub
     * the first time.
     */
    private Button btn_delete;

    private TextView warning_text;
    private TextView new_content_coming;
    private TextView tv_select_num;
    private TextView select_all;

    private RecyclerView mRecyclerView;
    private JournalItemAdapter2 mAdapter;
    /**
     * Video whose comment popup was opened last.
     */
    private VideoFile commentVideoFileClicked;
    private ViewStub mBottomViewStub;

    private ProgressDialog mProgressDialog;

    /**
     * Timestamps used by onLoading to drop calls that arrive within 500 ms of the previous one.
     */
    private long startLoadingTime = 0;
    private long endLoadTime = 0;

    private MyRefreshLayout sr_journalswpierefresh;
    private MyLoadingView myLoadingView;

    /**
     * Signed-in user read from the local database in initView and again after a profile update;
     * dealData stamps its username on every merged video.
     */
    private User user;

    private UserLoad userLoad;

    /**
     * Load results, deletions and page changes call hideEdit or showEdit on this host, so it has
     * to be set before any of them run.
     */
    public void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    /**
     * Lets the host consume a back press: while the stored edit status is on, edit mode is left
     * and true is returned so the host does not navigate back.
     */
    public boolean onBackPressed() {
        if (PreferencesUtil.getMainfragmentEditStatus()) {
            updateEditView(false);
            return true;
        }
        return false;
    }

    /**
     * One spinner dialog is reused across deletions; it cannot be dismissed by touching outside,
     * so it stays until the request ends and hideDeleteLoading runs.
     */
    private void showDeleteLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.video_deleteing));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Refresh a user's post page after deleting his postings.
     */
    private void refreshAfterDeleteVids() {

        // Nothing was deleted, so the list, map and message store stay as they are.
        if (deleteVids.size() == 0) {
            return;
        }
        MessageInfoDao messageInfoDao = userLoad.getmMessageInfoDao();

        List<TimeVideos> itemRemoved = new ArrayList<TimeVideos>();
        TimeVideos emptyTimeVideos = null;
        // For each day group, removes every video whose vid was deleted, then marks the group once
        // it is empty so no empty day header stays on screen.
        for (TimeVideos timeVideos : mAdapter.getData()) {

            List<VideoFile> videos = timeVideos.getVideos();

            for (String vid : deleteVids) {
                VideoFile needDeletedVideo = null;
                boolean found = false;
                for (VideoFile videoFile : videos) {
                    if (videoFile.getVid().equals(vid)) {
                        found = true;
                        needDeletedVideo = videoFile;
                        break;
                    }
                }
                if (found) {
                    videos.remove(needDeletedVideo);
                }
            }

            if (videos.size() == 0) {
                itemRemoved.add(timeVideos);
                emptyTimeVideos = timeVideos;
            }
        }

        // Empty groups are dropped from the adapter list, data and map; leaving them in map would
        // bring them back when dealData next rebuilds data.
        mAdapter.getData().removeAll(itemRemoved);
        data.removeAll(itemRemoved);
        for (TimeVideos entry : itemRemoved) {
            String mapKey = entry.getTime();
            map.remove(mapKey);
        }

        // emptyTimeVideos holds the last empty group seen; the per-day adapter cached under its
        // day key is discarded as well.
        if (emptyTimeVideos != null) {
            Map<String, JournalItemAdapter> posAdapter = mAdapter.getPosAdapter();
            mAdapter.getData().remove(emptyTimeVideos);
            posAdapter.remove(emptyTimeVideos.getTime());

        }

        // Local messages tied to each deleted video are removed from the database before the vid
        // list is cleared.
        for (String vid : deleteVids) {
            messageInfoDao.deletedByObjectID(vid);
        }
        deleteVids.clear();
        // Tops up the list after removals: with more than PAGE_SIZE videos left nothing is
        // fetched; with none left the page counter returns to 1 and the edit button is hidden;
        // otherwise the next page is loaded. Example: 25 loaded, 20 deleted, 5 left, so showEdit
        // runs and loadMoreData fetches page 4 if page was 3.
        int oldDataSize = getOldDataSize();
        if (oldDataSize > PAGE_SIZE) {

        } else if (oldDataSize == 0) {
            page = 1;
            mainFragment.hideEdit();
        } else {
            mainFragment.showEdit();
            loadMoreData();
        }

        isShowPleaseRefresh = false;

        if (data.size() == 0) {
            showAlertMessage(getString(R.string.no_more_data_current));
        }
        // Tells other listeners about the deletion and asks for more data, then leaves edit mode.
        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videos.delete"));
        EventBus.getDefault().post(new EventBusEvent("NEED_LOAD_MORE", "JOURNAL"));
        updateEditView(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner view is found in initView; before that there is nothing to update.
        if (null == new_content_coming) {
            return;
        }
        updateMessageView();
    }

    /**
     * A failed delete keeps every video but clears all ticks and the counter so the user can
     * select again.
     */
    private void refreshAfterDeleteFailed() {
        slectedCount = 0;
        for (TimeVideos timeVideos : mAdapter.getData()) {
            List<VideoFile> videos = timeVideos.getVideos();

            for (VideoFile video : videos) {
                if (video.isSelected()) {
                    video.setSelected(false);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        btn_delete.setEnabled(true);
    }

    private void hideDeleteLoading() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows a plain message in the loading view while keeping the list visible, unlike
     * showLoading, which hides the list while its spinner runs.
     */
    private void showAlertMessage(String message) {
        sr_journalswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(message);
    }

    private void showLoading(String message) {
        sr_journalswpierefresh.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(message);
    }

    /**
     * Restores the list and hides the loading view; called when a response or error arrives and
     * before refresh or load-more requests.
     */
    private void hideMyLoading() {
        sr_journalswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }


    @Override
    protected void initView() {

        // The isRegistered check keeps a repeated initView from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mBottomViewStub = (ViewStub) findViewById(R.id.bottom_view_stub);

        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        sr_journalswpierefresh = (MyRefreshLayout) findViewById(R.id.refresh_layout);
        warning_text = (TextView) findViewById(R.id.warning_text);
        new_content_coming = (TextView) findViewById(R.id.new_content_coming);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The receiver is created and registered once; onDestroy unregisters it.
        if (myReciver == null) {
            myReciver = new MyReciver();
            SystemUtil.registerAppReceiver(mActivity, myReciver, getIntentFilter());
        }

        userLoad = UserLoad.getInstance();
        String userId = PreferencesUtil.getUserId();
        UserDao userDao = userLoad.getmUserDao();
        // An empty stored id means no signed-in user, and user is left unchanged.
        if (!userId.equals("")) {
            user = userDao.queryUser(userId);
        }
        //Reset the pending refresh flag.
        if (isNeedRefresh) {
            // A pending refresh mark is dropped when the view is rebuilt.
            isNeedRefresh = false;
        }
        //Control the auto-loading function of the swpie control.
        sr_journalswpierefresh.initFootView(false);
        sr_journalswpierefresh.initClassName("JOURNAL");

        // The adapter receives data and this fragment; the list uses a vertical linear layout,
        // which the scroll listener relies on to find the last visible row.
        mAdapter = new JournalItemAdapter2(getActivity(), data, this);
        LinearLayoutManager mLinearLayout = new LinearLayoutManager(mActivity);
        mLinearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayout);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Called by CommentUtil after a comment is sent; it only shows a toast and changes no list
     * data.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean commentResBean) {
            ToastUtil.show(R.string.comment_success);
        }
    };

    @Override
    public void onStop() {

        super.onStop();
        // Closes any open comment popup and restores full window opacity, which onCommentClick
        // dims to half while the popup is open.
        CommentUtil.hideComment();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1;
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    protected void setListener() {

        warning_text.setOnClickListener(this);
        new_content_coming.setOnClickListener(this);

        mAdapter.setItemClickListener(new JournalItemAdapter2.OnItemClickListener() {
            @Override
            public void onLoadMoreClick() {
                // Steps back one page because loadMoreData steps forward again, so the same page
                // is requested once more. Example: fetching page 3 failed, page becomes 2 here and
                // 3 again in loadMoreData.
                page--;
                loadMoreData();
            }

            @Override
            public void onCommentClick(VideoFile commentVideoFile, int dataPos, int subPos) {
                // The window is dimmed to half opacity while the comment popup is open; the
                // dismiss listener sets it back to 1.
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();

                CommentUtil.showComment(mActivity, JournalFragment.this, commentVideoFile.getOwnerName(),
                        commentVideoFile.getVid(), mCommentInterface, PreferencesUtil.getUserId(),
                        R.layout.fragment_track_layout, 1);
                CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1f;
                        mActivity.getWindow().setAttributes(lp);
                    }
                });
                lp.alpha = 0.5f;
                mActivity.getWindow().setAttributes(lp);
                // Remembered so the video behind the open popup is known.
                commentVideoFileClicked = commentVideoFile;
            }

            @Override
            public void onLikeClick(VideoFile commentVideoFile, int dataPos, int subPos) {
                likeVideo(commentVideoFile.getVid());
            }

            @Override
            public void onShareClick(VideoFile videoFile) {
                share(videoFile);
            }

            @Override
            public void onMenuClick(VideoFile videoFile) {
            }

            @Override
            public void onEditClick(boolean isEdit) {
                //Select video
                if (isEdit) {
                    // Selecting: counts every video across all groups and flips the select-all
                    // label once every video is ticked. Example: 12 videos with 11 ticked before,
                    // this tick makes 12, so isSelectedAll becomes true and the label switches to
                    // cancel all.
                    slectedCount++;
                    int size = 0;
                    for (TimeVideos timeVideos : data) {
                        List<VideoFile> videos = timeVideos.getVideos();
                        size += videos.size();
                    }
                    if (slectedCount == size) {
                        isSelectedAll = true;
                        select_all.setText(getString(R.string.cancel_all_selected));
                    } else {
                        isSelectedAll = false;
                        select_all.setText(getString(R.string.all_selected));
                    }
                } else {//Cancel selecting the video
                    // Unticking only lowers the count; the select-all flag and label are left as
                    // they are.
                    slectedCount--;
                }

                // A count of zero greys out and disables the delete button; any other count
                // enables it.
                setBtnDeleteBackground(slectedCount);
                tv_select_num.setText(slectedCount + "");
            }
        });

        sr_journalswpierefresh.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {

            @Override
            public void onRefresh() {
                // Listener callbacks can arrive after the fragment is detached, when getString and
                // the fragment's views should not be used.
                if (!isAdded()) {
                    return;
                }
                hideMyLoading();
                if (warning_text != null)
                    warning_text.setVisibility(View.GONE);
                // A manual refresh replaces the pending-refresh mark set when an upload starts.
                isNeedRefresh = false;
                refreshData();
            }

            @Override
            public void onLoading() {

                if (!isAdded()) {
                    return;
                }

                // Debounce: the first call only records the time; later calls within 500 ms of the
                // previous one return early, and the reference time moves forward either way.
                // Example: calls at 0, 300 and 1000 ms load on the first and last; the 300 ms call
                // is dropped.
                if (startLoadingTime == 0) {
                    startLoadingTime = System.currentTimeMillis();
                } else {
                    endLoadTime = System.currentTimeMillis();
                    long time = endLoadTime - startLoadingTime;
                    startLoadingTime = endLoadTime;
                    if (time < 500) {
                        return;
                    }
                }
                // State 1 is passed to the adapter before the request; the response later sets 2
                // or an error sets 3.
                mAdapter.setLoadState(1);

                if (isShowPleaseRefresh) {

                } else {
                    loadMoreData();
                }
            }

            @Override
            public void onRefreshPulStateChange(float v, int pullState) {
                // Maps pull states 1, 2 and 3 to the pull, release and refreshing texts of the
                // header; other states leave the text unchanged.
                switch (pullState) {
                    case 1:
                        sr_journalswpierefresh.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2:
                        sr_journalswpierefresh.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3:
                        sr_journalswpierefresh.setRefreshViewText(getString(R.string.refreshing));
                        break;
                }
            }

            @Override
            public void onLoadmorePullStateChange(float v, int pullState) {

            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Positive direction checks whether the list can still scroll down.
                boolean canScrollVertically = mRecyclerView.canScrollVertically(1);
                boolean canScrollVertically2 = ViewUtils.isSlideToBottom(mRecyclerView);
                int lastVisibleItemPosition = -1;
                RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();

                if (mLayoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) mLayoutManager;
                    lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                }
                int videosNum = 0;
                List<TimeVideos> data1 = mAdapter.getData();
                // Adds up the videos in every group from the top through the last visible one;
                // with -1 from a non-linear layout manager the loop does not run and videosNum
                // stays 0.
                for (int i = 0; i <= lastVisibleItemPosition; i++) {
                    TimeVideos timeVideos = data1.get(i);
                    videosNum += timeVideos.getVideos().size();
                }

                // Asks for more only when scrolling stops at the bottom, the list cannot scroll
                // further down, and at least PAGE_SIZE videos are on or above the screen, so a
                // short list does not keep triggering loads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (canScrollVertically2 && canScrollVertically == false && videosNum >= PAGE_SIZE) {
                        EventBus.getDefault().post(new EventBusEvent("NEED_LOAD_MORE", "JOURNAL"));
                    }
                }
            }
        });
    }

    private void likeVideo(String vid) {
        // Sends a like request for one video; on success it posts LIKE_VIDEO_NEED_REFRESH, which
        // onServiceEvent turns into refreshVideoIlike, so the like count changes on screen only
        // after the server accepts.
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", vid);
        // bindToLifecycle ties the request to this fragment's lifecycle and observeOn moves
        // callbacks to the main thread, where toasts and views may be touched.
        httpPackaging.likeVideo(map).compose(this.<LikeResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LikeResBean>() {

                    @Override
                    protected void onError(ApiException e) {

                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(LikeResBean likeResBean) {
                        EventBus.getDefault().post(new EventBusEvent("LIKE_VIDEO_NEED_REFRESH", vid));
                    }
                });
    }

    /**
     * Called when this page is shown: the edit button appears only when videos are loaded, and the
     * first visit (page still 0) clears leftovers and starts the first load.
     */
    public void onPageChanged() {
        if (mAdapter != null) {
            if (getOldDataSize() == 0) {
                mainFragment.hideEdit();
            } else {
                mainFragment.showEdit();
            }
        }

        if (page == 0) {
            data.clear();
            map.clear();
            //Only first refresh data when data not loaded.
            init();
        }
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {

            case "com.elmeto.ipdvhero.phonefile.upload.video"://An new video is begining to upload;
                isNeedRefresh = true;
                break;
            case "com.elmeto.ipdvhero.video.edit.status.click":
                // Entering edit mode resets the counter; tv_select_num is null until the bottom
                // bar has been inflated once, so the label and button reset are skipped then.
                boolean isEdit = (boolean) event.getExtra();
                if (isEdit) {
                    slectedCount = 0;
                    if (tv_select_num != null) {
                        setBtnDeleteBackground(slectedCount);
                        tv_select_num.setText(slectedCount + "");
                    }
                }
                updateEditView(isEdit);
                break;
            case "com.elmeto.ipdvhero.edit.status.init":
                updateEditView(false);
                break;
            case "VIDEOINFOFRAGMENT_DEL_MY_VIDEO_REFRESH":
            // Both events remove one video, identified by the vid carried in the event, from the
            // list.
            case "com.elmeto.ipdvhero.videoinfo.video.noexist":

                if (!isAdded()) {
                    return;
                }
                String vid = (String) event.getExtra();
                refreshByVid(vid);
                break;
            case "UPDATE_USERINFO_SUCCESS":
                // After a profile change the user row is read again and its name is copied onto
                // every loaded video.
                String userId = PreferencesUtil.getUserId();
                UserDao userDao = userLoad.getmUserDao();
                if (!userId.equals("")) {
                    user = userDao.queryUser(userId);
                }
                for (TimeVideos timeVideos : mAdapter.getData()) {

                    List<VideoFile> videos = timeVideos.getVideos();
                    for (VideoFile video : videos) {
                        video.setOwnerName(user.getUsername());
                    }
                }
                mAdapter.notifyDataSetChanged();
                break;
            case "COMMENT_VIDEO_NEED_REFRESH":
                refreshVideoComment((String) event.getExtra(), true);
                break;
            case "DELETE_COMMENT_VIDEO_NEED_REFRESH":
                refreshVideoComment((String) event.getExtra(), false);
                break;
            case "LIKE_VIDEO_NEED_REFRESH":
                refreshVideoIlike((String) event.getExtra());
                break;
            // A push message arrived, so the new-message banner is recomputed, once the view
            // exists.
            case "com.elmeto.ipdvhero.jpush.message.come":
                if (null == new_content_coming) {
                    return;
                }
                updateMessageView();
                break;
            default:
                break;
        }
    }

    private void updateMessageView() {
        // Hides the banner when the comment and like red-dot count is zero or less; otherwise
        // shows it with the count formatted into the text.
        int redDotCount = AppRedDotUtil.getInstance().getCommentLikeRedDotCount();
        if (redDotCount <= 0) {
            new_content_coming.setVisibility(View.GONE);
        } else {
            new_content_coming.setVisibility(View.VISIBLE);
            String format = String.format(getString(R.string.new_message_journal_picture), redDotCount);
            new_content_coming.setText(format);
        }
    }

    /**
     * Toggles the like locally: a video not liked gains one like and is marked liked, a liked one
     * loses one and is unmarked; the labelled break stops at the first match. Example: 5 likes,
     * not liked, becomes 6 and liked.
     */
    private void refreshVideoIlike(String vid) {
        outer:
        for (TimeVideos timeVideos : mAdapter.getData()) {

            List<VideoFile> videos = timeVideos.getVideos();
            for (VideoFile video : videos) {
                if (video.getVid().equals(vid)) {
                    boolean ilike = video.isIlike();
                    if (!ilike) {
                        video.setLikes(video.getLikes() + 1);
                    } else {
                        video.setLikes(video.getLikes() - 1);
                    }
                    video.setIlike(!ilike);
                    break outer;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds or removes one comment on the first video with this vid and never goes below zero: a
     * count of 0 with a delete stays 0.
     */
    private void refreshVideoComment(String vid, boolean isAdd) {
        if (mAdapter == null) {
            return;
        }
        outer:
        for (TimeVideos timeVideos : mAdapter.getData()) {
            List<VideoFile> videos = timeVideos.getVideos();
            for (VideoFile video : videos) {
                if (vid.equals(video.getVid())) {
                    if (isAdd) {
                        video.setComments(video.getComments() + 1);
                    } else {
                        video.setComments(video.getComments() - 1 < 0 ? 0 : video.getComments() - 1);
                    }
                    break outer;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Exit editing mode
     */
    public void exitEdit() {
        // Only acts while the adapter is in edit mode: leaves it, clears the counter and pending
        // vids, and disables the delete button.
        if (mAdapter.isEditing()) {
            updateEditView(false);
            slectedCount = 0;
            setBtnDeleteBackground(slectedCount);
            deleteVids.clear();
            tv_select_num.setText(slectedCount + "");
        }
    }

    private void refreshByVid(String delVid) {
        // Drops the video with this vid from whichever group holds it, removes the last group that
        // became empty, then shows or hides the edit button and the empty message by the remaining
        // video count.
        List<TimeVideos> data = mAdapter.getData();
        TimeVideos emptyTimeVideos = null;
        for (TimeVideos timeVideos : data) {

            VideoFile needDeleteVideo = null;
            List<VideoFile> videos = timeVideos.getVideos();
            for (VideoFile videoFile : videos) {
                if (delVid.equals(videoFile.getVid())) {
                    needDeleteVideo = videoFile;
                    break;
                }
            }
            if (needDeleteVideo != null) {
                videos.remove(needDeleteVideo);
            }

            if (videos.size() == 0) {
                emptyTimeVideos = timeVideos;
            }
        }

        if (emptyTimeVideos != null) {
            data.remove(emptyTimeVideos);
        }

        mAdapter.notifyDataSetChanged();
        if (getOldDataSize() == 0) {
            mainFragment.hideEdit();
            showAlertMessage(getString(R.string.no_more_data));
        } else {
            mainFragment.showEdit();
        }
    }

    private void updateEditView(boolean isEdit) {
        // Edit mode turns off pull-to-refresh and load-more so the list stays fixed while videos
        // are ticked.
        if (isEdit) {
            sr_journalswpierefresh.setRefreshEnable(false);
            sr_journalswpierefresh.setLoadmoreEnable(false);
            try {
                // A ViewStub can be inflated only once; later calls throw, and setVisibility on
                // the stub then applies to the view it was replaced by, so the bar is shown again
                // without re-binding its views.
                View inflateView = mBottomViewStub.inflate();
                inflateView.findViewById(R.id.btn_upload).setVisibility(View.GONE);
                tv_select_num = (TextView) inflateView.findViewById(R.id.tv_select_num);
                btn_delete = (Button) inflateView.findViewById(R.id.btn_delete);
                select_all = (TextView) inflateView.findViewById(R.id.select_all);

                btn_delete.setOnClickListener(this);
                select_all.setOnClickListener(this);
            } catch (Exception e) {
                mBottomViewStub.setVisibility(View.VISIBLE);
            } finally {
                // Runs on both paths so the select-all label always starts in its select state
                // when edit mode begins.
                select_all.setText(getString(R.string.all_selected));
            }

            // Every tick left from an earlier session is cleared on entering edit mode.
            List<TimeVideos> timeVideosList = mAdapter.getData();
            for (TimeVideos timeVideos : timeVideosList) {
                List<VideoFile> videos = timeVideos.getVideos();

                for (VideoFile video : videos) {
                    if (video.isSelected()) {
                        video.setSelected(false);
                    }
                }
            }
        } else {
            // Leaving edit mode turns refresh and load-more back on and hides the bottom bar.
            sr_journalswpierefresh.setRefreshEnable(true);
            sr_journalswpierefresh.setLoadmoreEnable(true);
            mBottomViewStub.setVisibility(View.GONE);

        }

        if (mAdapter != null) {
            mAdapter.setEditStatus(isEdit);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the sharing helper together with the view.
        ShareUtil.release();
    }

    /** Get a user's post list */
    private void getVideoList() {
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);

        // The full-screen spinner appears only for a first load of page 1; refresh and load-more
        // keep the list visible.
        if (page == 1 && !isRefereshing && !isLoadingMore) {
            showLoading(getString(R.string.loading));
        } else {
            hideMyLoading();
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", PreferencesUtil.getUserId());

        // A refresh always asks for page 1 and leaves the page counter untouched.
        if (isRefereshing) {
            map.put("page", 1);
        } else {
            map.put("page", page);
        }
        map.put("page-size", PAGE_SIZE);

        httpPackaging.getVideoes(map).compose(this.<GetVidsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<GetVidsResBean>() {
            @Override
            protected void onError(ApiException e) {
                hideMyLoading();
                int oldDataSize = getOldDataSize();

                // Error handling by mode: a failed refresh shows the message only when no videos
                // are loaded, a failed first load always shows it, and a failed load-more marks
                // the footer with state 3.
                if (isRefereshing && !isLoadingMore) {
                    if (oldDataSize == 0) {
                        showAlertMessage(e.getDisplayMessage());
                    }
                }
                if (!isRefereshing && !isLoadingMore) {
                    showAlertMessage(e.getDisplayMessage());
                }
                if (!isRefereshing && isLoadingMore) {
                    mAdapter.setLoadState(3);
                }
                // Both indicators are finished and both flags cleared whatever the mode, so the
                // next request starts from a clean state.
                if (sr_journalswpierefresh != null) {
                    sr_journalswpierefresh.finishLoadmore();
                    sr_journalswpierefresh.finishRefresh();
                }
                isRefereshing = false;
                isLoadingMore = false;
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(GetVidsResBean getVidsResBean) {

                // The view may be gone by the time the response arrives.
                if (mAdapter == null) {
                    return;
                }

                hideMyLoading();

                List<GetVidsResBean.VideoInfo> videoInfos = getVidsResBean.data;

                int oldDataSize = getOldDataSize();

                // Refresh: an empty result keeps the videos already shown and only shows the empty
                // message when nothing was loaded before.
                if (isRefereshing && !isLoadingMore) {
                    List<VideoFile> videoFiles = createVideoFileData(videoInfos);
                    if (videoFiles.size() == 0) {
                        if (oldDataSize == 0) {
                            mainFragment.hideEdit();
                            showAlertMessage(getString(R.string.no_more_data));
                        } else {
                            mainFragment.showEdit();
                        }
                    } else {

                        dealData(videoFiles);
                        mainFragment.showEdit();
                    }
                }
                // Load more: fewer than PAGE_SIZE converted videos is taken as the last page.
                // Example: 10 merges and leaves the footer state as it is, 4 merges and sets state
                // 2, 0 sets state 2 without merging.
                if (!isRefereshing && isLoadingMore) {
                    List<VideoFile> videoFiles = createVideoFileData(videoInfos);
                    int size = videoFiles.size();
                    mainFragment.showEdit();
                    if (size == 0) {
                        mAdapter.setLoadState(2);
                    } else if (size < PAGE_SIZE) {
                        dealData(videoFiles);
                        mAdapter.setLoadState(2);
                    } else {
                        dealData(videoFiles);
                    }
                }
                // First load: an empty result shows the no-data message and hides the edit button.
                if (!isRefereshing && !isLoadingMore) {
                    List<VideoFile> videoFiles = createVideoFileData(videoInfos);
                    if (videoFiles.size() == 0) {
                        showAlertMessage(getString(R.string.no_more_data));
                        mainFragment.hideEdit();
                    } else {
                        dealData(videoFiles);
                        mainFragment.showEdit();
                    }
                }
                if (sr_journalswpierefresh != null) {
                    sr_journalswpierefresh.finishLoadmore();
                    sr_journalswpierefresh.finishRefresh();
                }
                isRefereshing = false;
                isLoadingMore = false;
            }
        });
    }

    /**
     * Counts videos across all groups in the adapter's list rather than the number of groups; this
     * count drives the edit button and the top-up decisions.
     */
    private int getOldDataSize() {
        int size = 0;
        for (TimeVideos timeVideos : mAdapter.getData()) {
            size += timeVideos.getVideos().size();
        }
        return size;
    }

    /**
     * Converts server entries into VideoFile items. Entries with an empty cover are skipped, as
     * are those lacking title or vid, so the result can be shorter than a full page the server
     * sent, which the load-more branch then reads as the last page.
     */
    private List<VideoFile> createVideoFileData(List<GetVidsResBean.VideoInfo> videoInfos) {
        List<VideoFile> videoFiles = new ArrayList<>();
        for (GetVidsResBean.VideoInfo videoInfo : videoInfos) {
            VideoFile videoFile = new VideoFile();
            String name = videoInfo.name;
            String cover = videoInfo.cover;
            boolean isPrivate = videoInfo.isPrivate;

            if (TextUtils.isEmpty(cover)) {
                continue;
            }

            long created = videoInfo.created;
            String description = videoInfo.description;
            String vid = videoInfo.vid;
            long cateId = videoInfo.cate_id;
            int comments = videoInfo.comments;
            int likes = videoInfo.likes;
            String title = videoInfo.title;
            String address = videoInfo.address;
            String uid = videoInfo.uid;
            boolean ilike = videoInfo.ilike;
            String shareUrl = videoInfo.shareUrl;
            int product = videoInfo.product;
            if (LogUtils.DEBUG) Log.e(TAG, "createVideoFileData: product = " + product);
            if (title != null && vid != null) {
                videoFile.setName(name);
                videoFile.setSrcPath(cover);
                videoFile.setProduct(product);
                // A zero created time leaves tv_time null, which dealData files under the fixed
                // fallback day key.
                if (created != 0) {
                    // The raw created value is kept as well; deleteVideoes compares it with the
                    // current time.
                    videoFile.setTimeZone(created);
                    videoFile.setTv_time(TimeUtils.time(created));
                }
                videoFile.setPrivate(isPrivate);
                videoFile.setTv_detail(description);
                videoFile.setVid(vid);
                videoFile.setCateId(cateId);
                videoFile.setComments(comments);
                videoFile.setLikes(likes);
                videoFile.setShareUrl(shareUrl);
                videoFile.setTitle(title);
                videoFile.setUid(uid);
                videoFile.setIlike(ilike);
                // A missing address becomes an empty string, which share then treats as no
                // address.
                videoFile.setAddress(address == null ? "" : address);
                videoFiles.add(videoFile);
            }
        }

        return videoFiles;
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_journal;
    }

    /**
     * Only the two actions handled by MyReciver are accepted.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConstantPool.ACTIONS_VIDEOINFO_JOURNALFRAG);
        filter.addAction(ConstantPool.REFRESH_JOURNAL_UI);
        return filter;
    }

    private void init() {
        // Skipped when not attached, since getVideoList shows strings and touches views.
        if (!isAdded()) {
            return;
        }

        // A first load resets both flags and the page counter, so getVideoList shows the
        // full-screen spinner and asks for page 1.
        isLoadingMore = false;
        isRefereshing = false;
        page = 1;
        getVideoList();
    }

    private void loadMoreData() {
        // The counter is advanced before the request, so the request carries the next page; a
        // failure leaves it advanced.
        isLoadingMore = true;
        isRefereshing = false;
        page++;
        getVideoList();
    }

    private void refreshData() {
        // A refresh requests page 1 without changing page, so a later load-more continues from
        // where the list was.
        isRefereshing = true;
        isLoadingMore = false;
        getVideoList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Any exception from unregisterReceiver is caught and printed so onDestroy still
        // completes.
        try {
            mActivity.unregisterReceiver(myReciver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBtnDeleteBackground(int type) {
        // Any non-zero count enables the delete button with the active style; zero disables it
        // with the grey style.
        if (type != 0) {
            btn_delete.setBackgroundResource(R.drawable.button_shape);
            btn_delete.setEnabled(true);
            btn_delete.setTextColor(Color.WHITE);
        } else {
            btn_delete.setBackgroundResource(R.drawable.button_noclickable_shape);
            btn_delete.setEnabled(false);
            btn_delete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 3000 carries a day key under key and a vid under delete_vid; the matching
        // video is removed from its group, and the group from data and map once it is empty.
        if (resultCode == 3000) {
            if (data == null) {
                return;
            }
            String vUploadDate = data.getStringExtra("key");
            String deleteVid = data.getStringExtra("delete_vid");
            ToastUtil.show(getString(R.string.deletesuccess));
            if (this.data.size() > 0) {
                VideoFile videoFile = null;
                List<VideoFile> videos = null;
                TimeVideos timeVideo = null;
                for (TimeVideos timeVideos : this.data) {
                    String time = timeVideos.getTime().trim();
                    if (time.equals(vUploadDate)) {
                        timeVideo = timeVideos;
                        videos = timeVideos.getVideos();
                        break;
                    }
                }

                boolean findVideo = false;
                if (videos != null) {
                    for (VideoFile videoFile1 : videos) {
                        String vid = videoFile1.getVid();
                        if (vid.equals(deleteVid)) {
                            findVideo = true;
                            videoFile = videoFile1;
                            break;
                        }
                    }
                    if (findVideo) {
                        videos.remove(videoFile);
                        if (videos.size() == 0) {
                            this.data.remove(timeVideo);
                            this.map.remove(timeVideo.getTime());
                        }
                    }
                }
            }

            //Drop the leading placeholder group once it has become empty.
            if (this.data.size() != 0 && this.data.get(0).getTime().equals("2015-01-01")
                    && this.data.get(0).getVideos().size() == 0) {
                this.data.remove(0);
            }
            mAdapter.notifyDataSetChanged();

            // Same top-up rule as after a bulk delete: more than PAGE_SIZE left does nothing, none
            // left resets the page to 1, anything between loads the next page.
            int oldDataSize = getOldDataSize();
            if (oldDataSize > PAGE_SIZE) {

            } else if (oldDataSize == 0) {
                page = 1;
                mainFragment.hideEdit();
            } else {
                mainFragment.showEdit();
                loadMoreData();
            }

            isShowPleaseRefresh = false;

            if (this.data.size() == 0) {
                showAlertMessage(getString(R.string.no_more_data_current));
            }
        }
    }


    private class MyReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ConstantPool.ACTIONS_VIDEOINFO_JOURNALFRAG)) {
                // The bundlevalue extra holds the edited video's vid, title, description, day key
                // and privacy flag, applied to the loaded copy by refereshData.
                Bundle bundleExtra = intent.getBundleExtra("bundlevalue");
                String vid = bundleExtra.getString("vid");
                String title = bundleExtra.getString("title");
                String description = bundleExtra.getString("description");
                String timeKey = bundleExtra.getString("timeKey");
                boolean isPrivate = bundleExtra.getBoolean("private");
                refereshData(timeKey, vid, title, description, isPrivate);
            } else if (action.equals(ConstantPool.REFRESH_JOURNAL_UI)) {
                refreshData();
            }
        }
    }

    private void dealData(List<VideoFile> videoFiles) {
        List<VideoFile> oldVideos = new ArrayList<>();
        List<VideoFile> newVideos = new ArrayList<>();
        // On refresh, page 1 is filtered against the videos already shown at the top so unchanged
        // ones are not merged again.
        if (isRefereshing) {

            if (data.size() != 0) {
                int position = 0;
                int videoCount = 0;
                // Walks groups from the top until the running count reaches PAGE_SIZE; the group
                // that reaches it is not included. Example: groups of 4, 3 and 5 give 4, 7, 12, so
                // position is 2 and the first two groups (7 videos) are compared.
                for (; position < data.size(); position++) {
                    videoCount += data.get(position).getVideos().size();
                    if (videoCount >= PAGE_SIZE) {
                        break;
                    }
                }
                for (int i = 0; i < position; i++) {
                    oldVideos.addAll(data.get(i).getVideos());
                }
                if (oldVideos.size() > PAGE_SIZE) {
                    oldVideos = oldVideos.subList(0, 9);
                }
                // A new video is kept when its vid is not among the compared ones, or when equals
                // reports it differs from the loaded copy.
                for (VideoFile newVideo : videoFiles) {
                    String newVid = newVideo.getVid();
                    boolean isHave = false;
                    VideoFile oldVideo = null;
                    for (int j = oldVideos.size() - 1; j >= 0; j--) {
                        oldVideo = oldVideos.get(j);
                        if (oldVideo.getVid().equals(newVid)) {
                            isHave = true;
                            break;
                        }
                    }
                    if (!isHave) {
                        newVideos.add(newVideo);
                    } else {
                        if (!oldVideo.equals(newVideo)) {
                            newVideos.add(newVideo);
                        }
                    }
                }
                videoFiles = newVideos;
            }
        }

        // Each video goes into its day's list in map; within a day a video with the same vid
        // replaces the loaded one in place instead of being added again.
        for (VideoFile videoFile : videoFiles) {

            String tvTime = videoFile.getTv_time();
            String substring = "2015-01-01";
            if (tvTime != null) {
                // Drops the last eight characters, the HH:mm:ss part of the yyyy-MM-ddHH:mm:ss
                // form parsed below, leaving the day key.
                substring = tvTime.substring(0, tvTime.length() - 8);
            }
            String vid = videoFile.getVid();
            videoFile.setOwnerName(user.getUsername());

            if (map.size() == 0) {

                List<VideoFile> videoFiles1 = new ArrayList<>();
                videoFiles1.add(videoFile);
                map.put(substring, videoFiles1);
            } else {

                if (map.containsKey(substring)) {
                    List<VideoFile> videoFiles1 = map.get(substring);

                    int position = -1;
                    boolean repeat = false;

                    for (VideoFile videoFile1 : videoFiles1) {

                        String vid1 = videoFile1.getVid();

                        if (vid1.equals(vid)) {
                            position = videoFiles1.indexOf(videoFile1);
                            repeat = true;
                            break;
                        }
                    }

                    if (repeat) {
                        videoFiles1.set(position, videoFile);
                    } else {
                        videoFiles1.add(videoFile);
                    }
                } else {
                    List<VideoFile> videoFiles1 = new ArrayList<>();
                    videoFiles1.add(videoFile);
                    map.put(substring, videoFiles1);
                }
            }
        }
        // data is rebuilt from scratch from map, so every loaded group and video comes from map.
        data.clear();
        final SimpleDateFormat dff1 = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        for (Map.Entry<String, List<VideoFile>> entry : map.entrySet()) {
            TimeVideos timeVideos = new TimeVideos();
            timeVideos.setTime(entry.getKey());

            // Newest first within a day. A time that fails to parse or is null raises an exception
            // that is printed, and any value not yet parsed stays 0 for the comparison.
            Collections.sort(entry.getValue(), new Comparator<VideoFile>() {
                @Override
                public int compare(VideoFile t0, VideoFile t1) {

                    String tv_time = t0.getTv_time();
                    String tv_time1 = t1.getTv_time();

                    long m = 0;
                    long n = 0;

                    try {
                        m = dff1.parse(tv_time).getTime();
                        n = dff1.parse(tv_time1).getTime();
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (m > n) {
                        return -1;
                    } else if (m == n) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            timeVideos.setVideos(entry.getValue());
            this.data.add(timeVideos);
        }

        // Days are ordered newest first by parsing the day key.
        final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
        Collections.sort(this.data, new Comparator<TimeVideos>() {
            @Override
            public int compare(TimeVideos t0, TimeVideos t1) {

                String tv_time = t0.getTime();
                String tv_time1 = t1.getTime();

                long m = 0;
                long n = 0;

                try {
                    m = dff.parse(tv_time).getTime();
                    n = dff.parse(tv_time1).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (m > n) {
                    return -1;
                } else if (m == n) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // The group under the fixed fallback key, if any, is moved to the top of the list whatever
        // its date.
        TimeVideos emptyTimeVideos = null;
        int emptyIndex = -1;
        for (TimeVideos timeVideos : this.data) {
            if (timeVideos.getTime().equals("2015-01-01")) {
                emptyIndex = this.data.indexOf(timeVideos);
                emptyTimeVideos = timeVideos;
            }
        }
        if (emptyIndex != -1) {
            this.data.remove(emptyIndex);
        }
        if (emptyTimeVideos != null) {
            this.data.add(0, emptyTimeVideos);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refresh data for detail video changed.
     */
    private void refereshData(String timeKey, String vid, String title, String description, boolean
            isPrivate) {

        // Finds the group by trimmed day key and the video by vid, then writes the edited title,
        // description and privacy into that video; when either is not found nothing changes but
        // the list is still redrawn.
        if (this.data.size() > 0) {
            int position = -1;
            int position2 = -1;
            VideoFile videoFile = null;
            TimeVideos timeVideos = null;
            List<VideoFile> videos = null;
            for (TimeVideos timeVideo : this.data) {
                String time = timeVideo.getTime().trim();
                if (timeKey.equals(time)) {
                    position = this.data.indexOf(timeVideo);
                    timeVideos = timeVideo;
                    videos = timeVideo.getVideos();
                    break;
                }
            }

            if (videos != null) {
                for (VideoFile videoFile1 : videos) {
                    String id = videoFile1.getVid();
                    if (id.equals(vid)) {
                        position2 = videos.indexOf(videoFile1);
                        videoFile = videoFile1;
                        break;
                    }
                }

                if (videoFile != null) {
                    videoFile.setTitle(title);
                    videoFile.setTv_detail(description);
                    videoFile.setPrivate(isPrivate);
                    if (position2 != -1) {
                        videos.set(position2, videoFile);
                    }
                }
                if (timeVideos != null) {
                    timeVideos.setVideos(videos);
                }
                if (position != -1) {
                    this.data.set(position, timeVideos);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /** Select all */
    private void selectAll() {

        if (mAdapter == null) {
            return;
        }
        // Toggle: when not all are selected, every video is ticked and the count set to the total;
        // otherwise every tick is cleared and the count set to 0.
        if (!isSelectedAll) {
            List<TimeVideos> timeVideosList = mAdapter.getData();
            int count = 0;
            for (TimeVideos timeVideos : timeVideosList) {
                List<VideoFile> videos = timeVideos.getVideos();
                count += videos.size();

                for (VideoFile video : videos) {
                    video.setSelected(true);
                }
            }

            slectedCount = count;
            btn_delete.setEnabled(true);
            select_all.setText(getString(R.string.cancel_all_selected));
            isSelectedAll = true;
        } else {
            List<TimeVideos> timeVideosList = mAdapter.getData();
            for (TimeVideos timeVideos : timeVideosList) {
                List<VideoFile> videos = timeVideos.getVideos();

                for (VideoFile video : videos) {
                    video.setSelected(false);
                }
            }
            slectedCount = 0;
            btn_delete.setEnabled(false);
            select_all.setText(getString(R.string.all_selected));
            isSelectedAll = false;
        }
        mAdapter.notifyDataSetChanged();
        setBtnDeleteBackground(slectedCount);
        tv_select_num.setText(slectedCount + "");
    }

    private void deleteVideoes() {
        // The vid list is rebuilt from the current ticks each time the delete button is pressed.
        if (deleteVids == null) {
            deleteVids = new ArrayList<String>();
        }
        deleteVids.clear();
        if (slectedCount == 0) {
            btn_delete.setEnabled(false);
            return;
        }

        // The dialog is shown before its content view is set, and its views are looked up only
        // after setContentView.
        final AlertDialog builder = new AlertDialog.Builder(mActivity).create();
        builder.show();
        if (builder.getWindow() == null) {
            return;
        }
        builder.getWindow().setContentView(R.layout.pop_user);

        final TextView tv_msg = (TextView) builder.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);

        if (tv_msg == null || btn_cancle == null || btn_sure == null) {
            return;
        }
        // Developer accounts are exempt from the time limit checked below.
        boolean developer = PreferencesUtil.isDeveloper();
        boolean isRemoveDeleteVid = false;
        final List<String> notPermissionDelVids = new ArrayList<>();
        List<TimeVideos> data = mAdapter.getData();
        for (TimeVideos timeVideo : data) {
            List<VideoFile> videos = timeVideo.getVideos();
            for (VideoFile video : videos) {
                if (video.isSelected()) {
                    long cateId = video.getCateId();
                    long curTime = System.currentTimeMillis();
                    long timeZone = video.getTimeZone();
                    boolean isEmergency = false;
                    // Category 340574292 videos whose created time lies less than 86,400,000
                    // behind System.currentTimeMillis cannot be deleted by non-developers.
                    // Example: with 3 ticked and 1 such video, the dialog offers to delete the
                    // other 2.
                    if (cateId == 340574292 && curTime - timeZone < 1000 * 60 * 60 * 24) {
                        isEmergency = true;
                    }

                    if (isEmergency && !developer) {
                        isRemoveDeleteVid = true;
                        notPermissionDelVids.add(video.getVid());
                    }
                    deleteVids.add(video.getVid());
                }
            }
        }
        final boolean finalIsRemoveDeleteVid = isRemoveDeleteVid;
        // When every ticked video is forbidden, the user only gets a toast and no dialog stays
        // open.
        if (finalIsRemoveDeleteVid) {
            if (deleteVids.size() == notPermissionDelVids.size()) {
                ToastUtil.show(R.string.del_vid_not_permission_all);
                builder.dismiss();
                return;
            }
            tv_msg.setText(getString(R.string.del_vid_not_permission));

            btn_sure.setText(getString(R.string.del_vid_btn_not_permission));
        } else {
            tv_msg.setText(getString(R.string.ok_delete_nums) + " " + slectedCount + " " +
                    getString(R.string.items));
            btn_sure.setText(getString(R.string.delete));
        }

        btn_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On confirm, forbidden vids are removed first, so only permitted ones are sent.
                if (finalIsRemoveDeleteVid) {
                    deleteVids.removeAll(notPermissionDelVids);
                }
                slectedCount = 0;
                tv_select_num.setText(slectedCount + "");
                setBtnDeleteBackground(slectedCount);
                // The bottom bar is hidden when the list is already empty.
                if (mAdapter.getData().size() == 0) {
                    mBottomViewStub.setVisibility(View.GONE);
                }
                deleteVideoesTask(deleteVids);
                builder.dismiss();
            }
        });
    }

    private void deleteVideoesTask(final List<String> vids) {
        // Posts the vids to deleteVideos behind a spinner; success prunes the list through
        // refreshAfterDeleteVids, failure clears the ticks and keeps every video.
        showDeleteLoading();
        HashMap<String, Object> map = new HashMap<>();
        map.put("vids", vids);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).deleteVideos(map).compose(this
                .<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                        hideDeleteLoading();
                        refreshAfterDeleteFailed();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean bean) {
                        hideDeleteLoading();
                        ToastUtil.show(getString(R.string.deletesuccess));
                        refreshAfterDeleteVids();
                        // Broadcasts the deleted vids for players showing these videos.
                        EventBus.getDefault().post(new EventBusEvent("JOURNAL_DELETE_PLAYER_REFRESH",
                                vids));
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.warning_text:
                // Tapping the warning triggers a manual refresh and clears the pending upload
                // refresh mark.
                warning_text.setVisibility(View.GONE);
                refreshData();
                isNeedRefresh = false;
                break;
            case R.id.new_content_coming:
                if (null == new_content_coming) {
                    return;
                }
                // Opening the comments screen hides the banner first.
                new_content_coming.setVisibility(View.GONE);
                OpenActivityUtil.openActivity(mActivity, MyCommentActivity.class);
                break;
            case R.id.select_all:
                selectAll();
                break;
            case R.id.btn_delete:
                deleteVideoes();
                break;
            default:
                break;
        }
    }

    private void share(VideoFile videoFile) {
        // Builds the share title and text by category: 340574292 and 54619980 get the owner name
        // plus a fixed suffix and an address-based text, with a separate text when the address is
        // empty; other videos use the title, or the file name when the title is null, and the
        // description.
        long cateId = videoFile.getCateId();
        String shareTitle = videoFile.getOwnerName();
        String address = videoFile.getAddress();
        String title = videoFile.getTitle();
        String videoName = videoFile.getName();
        String tv_detail = videoFile.getTv_detail();
        String shareUrl = videoFile.getShareUrl();
        String srcPath = videoFile.getSrcPath();
        String description;
        if (cateId == 340574292L) {
            shareTitle = shareTitle + getString(R.string.combinename);
            description = TextUtils.isEmpty(address) ? getString(R.string.danger_address) + getString(R.string.no_warning_address)
                    : getString(R.string.danger_address) + address + getString(R.string.please_rescue);
        } else if (cateId == 54619980L) {
            shareTitle = shareTitle + getString(R.string.one_key_title);
            description = TextUtils.isEmpty(address) ? getString(R.string.no_oneKey_address)
                    : getString(R.string.normal_address) + address;
        } else {
            shareTitle = title == null ? videoName : title;
            description = tv_detail;
        }

        ShareUtil.initShareAction(mActivity, shareTitle, description, shareUrl, srcPath, false);
    }

}

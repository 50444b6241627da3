/*
 * Shows another user's videos in a RecyclerView, grouped by day, with pull-to-refresh, load-more
 * when the list is scrolled to the bottom, and per-video comment, like, share, shield and report
 * actions. initView registers with EventBus, clears the lists, wires up the adapter and scroll
 * listener, and calls loadData. getOtherVideoList then fetches one page for fid and turns the
 * results into VideoFile objects. dealData merges these into the day map and rebuilds the sorted
 * list the adapter shows. The flags isLoading, isLoadingMore and isRefereshing are shared by the
 * scroll listener, the refresh path and the request callbacks; together they choose the page
 * number, the loading UI and whether to drop duplicates. Likes and comments change counts only
 * when an EventBus event comes back to onServiceEvent.
 */
package com.elmeto.ipdvhero.social;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mikepenz.iconics.IconicsDrawable;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.TimeVideos;
import com.elmeto.ipdvhero.me.VideoFile;
import com.elmeto.ipdvhero.me.my_cloud_video.adapter.JournalItemAdapter2;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.GetVidsResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ShareUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.view.MyLoadingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * fid is read by the first request, which initView sends, so setFid needs to be called before the
 * view is built.
 */
public class OtherVideoFragment extends BaseFragment {

    private MyLoadingView mLoadingView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private static final String TAG = OtherVideoFragment.class.getSimpleName();

    /**
     * Built in initView, so methods that use it without a null check assume initView has already
     * run.
     */
    private JournalItemAdapter2 mAdaper;
    /**
     * Each instance owns these lists; initView clears both so each new view starts
     * empty. data is rebuilt from map in dealData and is the list handed to the adapter.
     */
    private List<TimeVideos> data = new ArrayList<>();
    /**
     * Day key to that day's videos. The key is tv_time with its last 8 characters cut off. The map
     * builds up across pages, and dealData turns it into data each time.
     */
    private Map<String, List<VideoFile>> map = new HashMap<>();
    /**
     * Number of items asked for per request. The scroll listener also treats a total that is a
     * multiple of this as a sign that more pages may exist.
     */
    private static final int PAGESIZE = 10;
    /**
     * 1-based page index. loadData sets it to 1 and loadMoreData adds one. A refresh always asks
     * for page 1 and leaves this value as it is.
     */
    private int page = 1;
    /**
     * True while a page request is running. It blocks overlapping load-more and refresh calls, and
     * is cleared in the request callbacks and in dealData.
     */
    private boolean isLoading = false;
    private boolean isLoadingMore = false;
    private boolean isRefereshing = false;
    /**
     * Set when a load-more returns no usable videos. After that the scroll listener stops starting
     * new loads and only shows the end state.
     */
    private boolean isLoadMoreNoData = false;
    private String fid;
    private OtherFragment otherFragment;
    /**
     * The video whose comment popup was opened last. mCommentInterface reads it to know which vid
     * to report.
     */
    private VideoFile commentVideoFileClicked;
    /**
     * When a comment succeeds, shows a toast and posts COMMENT_VIDEO_NEED_REFRESH with the vid.
     * This fragment's own subscriber then adds one to that video's comment count.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean data) {
            ToastUtil.show(R.string.comment_success);
            EventBus.getDefault().post(new EventBusEvent("COMMENT_VIDEO_NEED_REFRESH", commentVideoFileClicked.getVid()));
        }
    };
    /**
     * Owner display name. Each fetched item overwrites it with its user's remark, or the user's
     * name if the remark is empty. dealData stamps it on every new video, and refreshRemark
     * replaces it.
     */
    private String name;

    void setFid(String fid) {
        this.fid = fid;
    }

    void setOtherFragment(OtherFragment otherFragment) {
        this.otherFragment = otherFragment;
    }

    /**
     * Stores the new owner name and writes it onto every loaded video whose uid matches the given
     * fid, then redraws the list. It reads mAdaper, so the view must already exist.
     */
    void refreshRemark(String fid, String ownerName) {
        this.name = ownerName;
        List<TimeVideos> data = mAdaper.getData();
        for (TimeVideos mdata : data) {
            List<VideoFile> mV_data = mdata.getVideos();
            for (VideoFile file : mV_data) {
                if (file.getUid().equals(fid)) {
                    file.setOwnerName(ownerName);
                }
            }
        }
        mAdaper.notifyDataSetChanged();
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_other_video;
    }

    @Override
    protected void initView() {
        // greenrobot EventBus throws if the same subscriber registers twice, and initView can run
        // again when the view is rebuilt. The check prevents that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Both lists are cleared so days left over from an earlier view are not merged with the
        // new load. The same data instance is then given to the new adapter.
        data.clear();
        map.clear();

        mLoadingView = (MyLoadingView) findViewById(R.id.loading_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_other_video);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_other_video);

        // The adapter holds this same data list, so when dealData rewrites data,
        // notifyDataSetChanged is enough to show the change.
        mAdaper = new JournalItemAdapter2(mActivity, data, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdaper);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int total = 0;
                for (TimeVideos t_videos : mAdaper.getData()) {
                    int count = t_videos.getVideos().size();
                    total = total + count;
                }

                if (total % PAGESIZE == 0 && !isLoadMoreNoData) {
                    if (!mRecyclerView.canScrollVertically(1)) {
                        // A refresh is in flight, so load-more is skipped; otherwise the two
                        // requests would overlap and mix their page handling.
                        if (isRefereshing) {
                            return;
                        }
                        if (!isLoading) {
                            mAdaper.setLoadState(1);
                            loadMoreData();
                        }
                    }
                } else {
                    if (total > PAGESIZE) {
                        mAdaper.setLoadState(2);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        loadData();
    }

    /**
     * Unlike showLoading, keeps the list area visible and shows a text-only message on the loading
     * view, for errors or empty results.
     */
    private void showAlertText(String alertText) {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.justShowText(alertText);
    }

    /**
     * Hides the list entirely behind the spinner. Only used for the first plain load.
     */
    private void showLoading(String text) {
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView(text);
    }

    private void hideLoadingView() {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {
            case "COMMENT_VIDEO_NEED_REFRESH":
                String vidNeedToRefresh = (String) event.getExtra();
                refreshVideoComment(vidNeedToRefresh, true);
                break;
            case "LIKE_VIDEO_NEED_REFRESH":
                String ilikeVideoNeedToRefresh = (String) event.getExtra();
                refreshVideoIlike(ilikeVideoNeedToRefresh);
                break;
            case "DELETE_COMMENT_VIDEO_NEED_REFRESH":
                String vid = (String) event.getExtra();
                refreshVideoComment(vid, false);
                break;
        }
    }

    /**
     * Changes only the first video whose vid matches, then redraws even if nothing matched. The
     * null check covers events that arrive before initView has created the adapter.
     */
    private void refreshVideoComment(String vidNeedToRefresh, boolean add) {
        if (mAdaper == null) return;
        List<TimeVideos> data = mAdaper.getData();
        out:
        for (TimeVideos timeVideos : data) {
            for (VideoFile file : timeVideos.getVideos()) {
                if (vidNeedToRefresh.equals(file.getVid())) {
                    if (add) {
                        file.setComments(file.getComments() + 1);
                    } else {
                        // The decrement stops at zero. A count of 0 stays 0, and a count of 3
                        // becomes 2.
                        file.setComments(file.getComments() - 1 < 0 ? 0 : file.getComments() - 1);
                    }
                    break out;
                }
            }
        }
        mAdaper.notifyDataSetChanged();
    }

    /**
     * Reflects a successful like request on screen by flipping ilike and moving likes by one. For
     * example, likes 5 with ilike false becomes 6 with ilike true, and flipping again gives 5 and
     * false.
     */
    private void refreshVideoIlike(String vid) {
        out:
        for (TimeVideos timeVideos : mAdaper.getData()) {
            for (VideoFile file : timeVideos.getVideos()) {
                if (file.getVid().equals(vid)) {
                    boolean ilike = file.isIlike();
                    if (!ilike) {
                        file.setLikes(file.getLikes() + 1);
                    } else {
                        file.setLikes(file.getLikes() - 1);
                    }
                    file.setIlike(!ilike);
                    break out;
                }
            }
        }
        mAdaper.notifyDataSetChanged();
    }


    public String getUserID() {
        return fid;
    }

    public String getUserName() {
        return name;
    }


    /**
     * Starting load: resets to page 1, and because neither load-more nor refresh is flagged,
     * getOtherVideoList shows the full-screen loader.
     */
    private void loadData() {
        page = 1;
        getOtherVideoList();
    }

    /**
     * Ignored while any request runs. The flag makes getOtherVideoList ask for page 1 without the
     * full-screen loader, and makes dealData drop videos it already holds.
     */
    private void refreshData() {
        if (isLoading) {
            return;
        }
        isRefereshing = true;
        getOtherVideoList();
    }

    /**
     * Both flags are set before the page number goes up. The request then uses the new page and
     * skips the full-screen loader.
     */
    private void loadMoreData() {
        isLoadingMore = true;
        isLoading = true;
        page++;
        getOtherVideoList();
    }

    /**
     * Merges one page of results into the day map and rebuilds the sorted day list. Only a refresh
     * removes duplicates; a normal load or load-more is added as it is. For example, if a refresh
     * returns 10 videos and 8 are already loaded, only the other 2 get grouped in.
     */
    private void dealData(List<VideoFile> videoFilesResult) {
        // The pattern is used only to parse day keys for the sort below.
        final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
        List<VideoFile> videoFiles = new ArrayList<>();
        //For repeat
        if (isRefereshing) {
            // On refresh, each result is compared against every loaded video and only unseen ones
            // are kept. If data is empty, the whole result is used.
            if (data.size() != 0) {
                for (VideoFile newVideoFile : videoFilesResult) {
                    boolean isRepeat = false;
                    String newVid = newVideoFile.getVid();
                    repeat:
                    for (TimeVideos timeVideos : data) {
                        for (VideoFile file : timeVideos.getVideos()) {
                            if (newVid.equals(file.getVid())) {
                                isRepeat = true;
                                break repeat;
                            }
                        }
                    }
                    if (!isRepeat) {
                        // A result item not already loaded is new and moves into videoFiles.
                        videoFiles.add(newVideoFile);
                    }
                }
            } else {
                videoFiles = videoFilesResult;
            }
        } else {
            videoFiles = videoFilesResult;
        }


        // The group key is tv_time minus its last 8 characters. For example, an 18-character
        // tv_time keeps its first 10 characters.
        for (VideoFile file : videoFiles) {
            String t_time = file.getTv_time();
            int index = t_time.length() - 8;//drop the trailing time part, keep the day as group key
            String substring = t_time.substring(0, index);
            // Uses the name field as it stands after getOtherVideoList's loop, which is the value
            // taken from the last item in the response.
            file.setOwnerName(name);
            if (map.size() == 0) {//first time load data
                List<VideoFile> mVideos = new ArrayList<>();
                mVideos.add(file);
                map.put(substring, mVideos);
                continue;
            }

            // A video for a day that already exists goes to the end of that day's list, so within
            // a day the order is the order in which videos arrived.
            if (map.containsKey(substring)) {
                map.get(substring).add(file);
            } else {
                List<VideoFile> mVideos = new ArrayList<>();
                mVideos.add(file);
                map.put(substring, mVideos);
            }
        }
        // HashMap iteration order is not defined, so the rebuilt list must be sorted afterwards.
        data.clear();
        for (Map.Entry<String, List<VideoFile>> stringListEntry : map.entrySet()) {
            TimeVideos timeVideos = new TimeVideos();
            timeVideos.setTime(stringListEntry.getKey());
            timeVideos.setVideos(stringListEntry.getValue());
            data.add(timeVideos);
        }

        // Newest day first. If the first key fails to parse, both values stay 0 and the pair
        // counts as equal. If only the second key fails, the first keeps its parsed time and is
        // placed ahead of it.
        Collections.sort(data, new Comparator<TimeVideos>() {
            @Override
            public int compare(TimeVideos o1, TimeVideos o2) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                long lTime1 = 0;
                long lTime2 = 0;
                try {
                    lTime1 = dff.parse(time1).getTime();
                    lTime2 = dff.parse(time2).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                if (lTime1 > lTime2) {
                    return -1;
                } else if (lTime1 < lTime2) {
                    return 1;
                }
                return 0;
            }
        });
        // Resets the request flags here as well as in the request callbacks, then redraws from the
        // rebuilt data.
        isRefereshing = false;
        isLoading = false;
        isLoadingMore = false;
        mAdaper.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void setListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshData();
            }
        });


        mAdaper.setItemClickListener(new JournalItemAdapter2.OnItemClickListener() {
            @Override
            public void onLoadMoreClick() {
                // Steps page back first, because loadMoreData adds one again. A retry after page 3
                // fails goes to 2 and then back to 3, so the same page is requested again.
                page--;
                loadMoreData();
            }

            @Override
            public void onCommentClick(VideoFile videoFile, int timesPosition, int videoPosition) {
                if (otherFragment == null) return;
                commentVideoFileClicked = videoFile;
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                CommentUtil.showComment(mActivity, OtherVideoFragment.this, videoFile.getOwnerName(), videoFile.getVid(), mCommentInterface, videoFile.getUid(), R.layout.fragment_track_layout,1);
                CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1f;
                        mActivity.getWindow().setAttributes(lp);
                    }
                });
                lp.alpha = 0.5f;
                mActivity.getWindow().setAttributes(lp);
            }

            @Override
            public void onLikeClick(VideoFile videoFile, int timesPosition, int videoPosition) {
                likeVideo(videoFile.getVid());
            }

            @Override
            public void onShareClick(VideoFile videoFile) {
                share(videoFile);
            }

            @Override
            public void onMenuClick(final VideoFile videoFile) {
                if (fid.equals(PreferencesUtil.getUserId())) return;
                showPop(videoFile);
            }

            @Override
            public void onEditClick(boolean isCheckedAll) {

            }
        });
    }

    /**
     * Builds a bottom sheet from the player menu with three gray-tinted items. Shield asks for
     * confirmation before calling shieldContent. Report opens ReportActivity with the vid and
     * isVideo set to true. Cancel has no case in the switch.
     */
    private void showPop(final VideoFile videoFile) {
        BottomSheetMenu menu = new BottomSheetMenu(mActivity);
        new MenuInflater(mActivity).inflate(R.menu.player_bottom_menu, menu);
        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        builder.setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object) {
                        if (LogUtils.DEBUG) Log.e(TAG, "onSheetShown: -----------");
                    }

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object object) {
                        switch (menuItem.getItemId()) {
                            case R.id.shield_content:
                                // Confirming calls shieldContent and then closes the dialog.
                                // Cancelling only closes it.
                                showDialog(null, OtherVideoFragment.this.getString(R.string.shield_content_message), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        shieldContent(videoFile.getVid());
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                break;
                            case R.id.report:
                                Bundle bundle = new Bundle();
                                bundle.putString("id", videoFile.getVid());
                                bundle.putBoolean("isVideo", true);
                                OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                                break;
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int i) {

                    }
                }).object(this);

        MenuItem shield_content = menu.findItem(R.id.shield_content);
        shield_content.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem report = menu.findItem(R.id.report);
        report.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_commenting)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem cancel = menu.findItem(R.id.cancel);
        cancel.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o)).color(ContextCompat.getColor(mActivity, R.color.gray)));

        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(shield_content);
        menuItems.add(report);
        menuItems.add(cancel);
        builder.setMenuItems(menuItems);
        builder.show();
    }

    /**
     * Sends a shield request for one vid. On success it removes the video here and posts two
     * events so the friend page and the player can update. Failures only show a toast.
     */
    private void shieldContent(final String videoID) {
        // Request parameters only. This local shadows the day map field.
        final HashMap<String, String> map = new HashMap<>();
        map.put("vid", videoID);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldVideo(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBeanResponse) {
                        ToastUtil.show(getString(R.string.shieldVideoSuccess));
                        refreshAfterShieldVideoSuccess(videoID);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.friend.refresh", videoID));//refresh the friend's page
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.player.refresh", videoID));//refresh the video player
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Removes the first loaded video with this vid, and also removes its day group if that group
     * is now empty. Then it shows the no-more-data text if no videos are left, or the list
     * otherwise.
     */
    private void refreshAfterShieldVideoSuccess(String videoID) {
        List<TimeVideos> timeVideoses = mAdaper.getData();
        List<VideoFile> videoFiles = null;
        VideoFile removeFile = null;
        TimeVideos removeTimeVideos = null;
        outer:
        for (TimeVideos videos : timeVideoses) {
            videoFiles = videos.getVideos();
            for (VideoFile file : videoFiles) {
                String vid = file.getVid();
                if (videoID.equals(vid)) {
                    removeFile = file;
                    // Leaves only the inner loop. The null check below decides whether to keep
                    // looking in later day groups.
                    break;
                }
            }
            if (removeFile == null) {
                continue;
            }
            videoFiles.remove(removeFile);
            if (videoFiles.size() == 0) {
                removeTimeVideos = videos;
            }
            break outer;
        }

        if (removeTimeVideos != null) {
            timeVideoses.remove(removeTimeVideos);
        }

        mAdaper.notifyDataSetChanged();

        if (getOldDataSize() == 0) {
            showAlertText(getString(R.string.no_more_data));
        } else {
            hideLoadingView();
        }
    }

    /**
     * Total number of videos across all day groups, used to choose between the empty text and the
     * list.
     */
    private int getOldDataSize() {
        int count = 0;
        List<TimeVideos> data = mAdaper.getData();
        for (TimeVideos mData : data) {
            int size = mData.getVideos().size();
            count = count + size;
        }
        return count;
    }

    /**
     * Picks the share title and text by category id. For each of the two fixed ids, the title is
     * the owner name plus a set string, and the text uses the address or a fallback string when
     * the address is empty. Any other video uses its title, or its file name when the title is
     * null, plus its description.
     */
    private void share(VideoFile file) {
        String share_title = null;
        String share_detail = null;
        String url = file.getShareUrl();
        String image_url = file.getSrcPath();
        long cate_id = file.getCateId();
        String owner_name = file.getOwnerName();
        String address = file.getAddress();
        String video_title = file.getTitle();
        String name = file.getName();
        String tv_detail = file.getTv_detail();
        if (cate_id == 340574292L) {
            share_title = owner_name + getString(R.string.combinename);
            share_detail = TextUtils.isEmpty(address) ? (getString(R.string.danger_address) + getString(R.string.no_warning_address)) : (getString(R.string.danger_address) + address + getString(R.string.please_rescue));
        } else if (cate_id == 54619980L) {
            share_title = owner_name + getString(R.string.one_key_title);
            share_detail = TextUtils.isEmpty(address) ? getString(R.string.no_oneKey_address) : (getString(R.string.normal_address) + address);
        } else {
            share_title = video_title == null ? name : video_title;
            share_detail = tv_detail;
        }
        ShareUtil.initShareAction(mActivity, share_title, share_detail, url, image_url, false);
    }

    /**
     * Like request for one vid. On success it posts LIKE_VIDEO_NEED_REFRESH, which onServiceEvent
     * turns into a local toggle.
     */
    private void likeVideo(final String videoId) {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", videoId);
        instance.likeVideo(map)
                .compose(this.<LikeResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LikeResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(LikeResBean likeResBeanResponse) {
                        EventBus.getDefault().post(new EventBusEvent("LIKE_VIDEO_NEED_REFRESH", videoId));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        CommentUtil.hideComment();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1f;
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * Central page request. A refresh always sends page 1; other loads send the current page, with
     * PAGESIZE items per page. Both onCompleted and onError stop the refresh spinner and clear all
     * three request flags. onError also shows the error text.
     */
    private void getOtherVideoList() {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        isLoading = true;
        // The full-screen loader appears only for a plain load. Refresh and load-more keep the
        // list visible.
        if (!isLoadingMore && !isRefereshing) {
            showLoading(getString(R.string.loading));
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", fid);
        if (isRefereshing) {
            map.put("page", 1);
        } else {
            map.put("page", page);
        }
        map.put("page-size", PAGESIZE);
        instance.getVideoes(map)
                .compose(this.<GetVidsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<GetVidsResBean>() {
                    @Override
                    public void onCompleted() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        isLoading = false;
                        isLoadingMore = false;
                        isRefereshing = false;
                    }

                    @Override
                    protected void onError(ApiException e) {
                        showAlertText(e.getDisplayMessage());
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        isLoading = false;
                        isLoadingMore = false;
                        isRefereshing = false;
                    }

                    @Override
                    public void onNext(GetVidsResBean getVidsResBeanResponse) {
                        hideLoadingView();
                        List<GetVidsResBean.VideoInfo> listVideos = getVidsResBeanResponse.data;
                        List<VideoFile> videoFiles = new ArrayList<>();
                        // An empty page during load-more marks the end and sets the footer to
                        // state 2. For any other load, it shows the no-more-data text.
                        if (listVideos.size() == 0) {
                            if (isLoadingMore) {
                                isLoadMoreNoData = true;
                                mAdaper.setLoadState(2);
                            } else {
                                showAlertText(OtherVideoFragment.this.getString(R.string.no_more_data));
                            }
                            return;
                        }
                        for (GetVidsResBean.VideoInfo info : listVideos) {
                            String vid = null;
                            String title = null;
                            String name = null;
                            String shareUrl = null;
                            String uid = null;
                            String cover = null;
                            String description = null;
                            String address = null;
                            long cate_id = 0;
                            int comments = 0;
                            int likes = 0;
                            long created = 0;
                            cover = info.cover;
                            // Items with an empty cover are skipped before the owner name is read.
                            // Items that pass this check but have a null title or vid still update
                            // the name before being skipped.
                            if (TextUtils.isEmpty(cover)) {
                                continue;
                            }
                            VideoFile value = new VideoFile();
                            name = info.name;
                            boolean ilike = info.ilike;
                            created = info.created;
                            description = info.description;
                            vid = info.vid;
                            cate_id = info.cate_id;
                            comments = info.comments;
                            likes = info.likes;
                            title = info.title;
                            address = info.address;
                            shareUrl = info.shareUrl;
                            //get the OtherName
                            if (TextUtils.isEmpty(info.user.remark)) {
                                OtherVideoFragment.this.name = info.user.name;
                            } else {
                                OtherVideoFragment.this.name = info.user.remark;
                            }

                            if (title == null || vid == null) {
                                continue;
                            }
                            uid = info.uid;
                            value.setName(name);
                            value.setUid(uid);
                            value.setSrcPath(cover);
                            // tv_time is set only when created is non-zero. dealData builds its
                            // day key from tv_time.
                            if (created != 0) {
                                value.setTv_time(TimeUtils.time(created));
                            }
                            value.setTv_detail(description);
                            value.setVid(vid);
                            value.setCateId(cate_id);
                            value.setComments(comments);
                            value.setLikes(likes);
                            value.setIlike(ilike);
                            value.setTitle(title);
                            value.setShareUrl(shareUrl);
                            value.setAddress(address);

                            videoFiles.add(value);
                        }
                        // If every item was filtered out, this is handled the same way as an empty
                        // response. Otherwise the converted list goes to dealData.
                        if (videoFiles.size() == 0) {
                            if (isLoadingMore) {
                                isLoadMoreNoData = true;
                                mAdaper.setLoadState(2);
                            } else {
                                showAlertText(OtherVideoFragment.this.getString(R.string.no_more_data));
                            }
                            return;
                        }
                        dealData(videoFiles);
                    }
                });
    }

}

/*
 * Shows another user's cloud pictures in a pull-to-refresh list grouped by day, fetched 18 per
 * page, and lets the viewer report or hide a picture. setFid picks the owner and onPageChanged
 * starts the first load, once only. Swipe-to-refresh and the adapter's load-more hook reach
 * getMyPictureData through the isRefresh and isLoadMore flags, which select how a result or error
 * is handled. createNewData turns the server list into PictureFile objects and records the raw
 * page size in serverPageSize. dealData merges them into the adapter's flat list, where each day
 * header row is followed by a single child row holding that day's pictures.
 */
package com.elmeto.ipdvhero.social;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mikepenz.iconics.IconicsDrawable;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.my_cloud_picture.adapter.MyAdapter;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureGroupBean;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.bean.VideoListResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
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

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The adapter's data list is shared state: dealData grows it and refreshAfterShieldVideoSuccess
 * shrinks it, both keeping the header-then-child pairing that position lookups rely on.
 */
public class OtherPictureFragment extends BaseFragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Last page requested by load-more; 0 means nothing has been loaded yet, which lets
     * onPageChanged fire the first load only once.
     */
    private int page = 0;
    private MyAdapter mAdapter;
    /**
     * isRefresh and isLoadMore are both false for the first load, exactly one is true for a swipe
     * refresh or a load-more, and the request callbacks reset both to false.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    private TextView mWarningTextView;
    /**
     * Read only in initView, where it shows the warning text once and is then cleared.
     */
    private boolean isNeedRefresh = false;
    private MyLoadingView myLoadingView;
    /**
     * Owner whose pictures are requested as ownerid; it must be set before the first load or a
     * long-click.
     */
    private String uid;
    /**
     * Raw number of entries in the last server response, taken before pictures with zero width or
     * height are dropped, so paging can compare it with the page size of 18.
     */
    private int serverPageSize;


    /**
     * Must run before onPageChanged or any long-click, because both read uid.
     */
    void setFid(String uid) {
        this.uid = uid;
    }


    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_other_picture;
    }

    /**
     * Counts child rows, that is days, not pictures: [header, child, header, child] gives 4 - 2 =
     * 2. Zero means the list shows nothing.
     */
    private int getOldDataSize() {
        List<PictureGroupBean> groups = mAdapter.getData();
        int oldDataSize = 0;
        for (PictureGroupBean group : groups) {
            if (group.isHeader) {
                oldDataSize += 1;
            }
        }
        return groups.size() - oldDataSize;
    }

    @Override
    protected void initView() {

        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_other_picture);
        mRecyclerView = (RecyclerView) findViewById(R.id.groupRecyclerView);
        mWarningTextView = (TextView) findViewById(R.id.warning_text);
        mSwipeRefreshLayout.setEnabled(true);

        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        List<PictureGroupBean> groups = new ArrayList<>();
        mAdapter = new MyAdapter(R.layout.my_picture_item_layout, R.layout.my_picture_head_layout, groups);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setActivity(mActivity);
        // The flag is consumed here, so the warning shows for a single view creation only.
        if (isNeedRefresh) {
            mWarningTextView.setVisibility(View.VISIBLE);
            isNeedRefresh = false;
        } else {
            mWarningTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Only the first call does anything: page moves from 0 to 1 with both flags false, so
     * getMyPictureData runs as a first load with the full-screen loading view.
     */
    void onPageChanged() {
        if (page == 0) {
            page = 1;
            isLoadMore = false;
            isRefresh = false;
            getMyPictureData();
        }
    }


    @Override
    protected void setListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });


        // Only the long-click callback is used; selection callbacks are left empty here.
        mAdapter.registerEditListener(new MyAdapter.EditListener() {
            @Override
            public void isClickSelected(boolean isSelect, String positionText) {
            }

            @Override
            public void onLongClick(com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile pictureFile) {
                // A long-click on the current user's own pictures opens no menu, since report and
                // hide only make sense for someone else's content.
                if (uid.equals(PreferencesUtil.getUserId())) {
                    return;
                }
                showPop(pictureFile);
            }
        });

        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, mRecyclerView);
    }


    /**
     * Builds the report/hide/cancel bottom sheet for one picture; the menu resource is inflated
     * only so its items can be retitled, given icons and passed to the builder in this order.
     */
    private void showPop(final com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile pictureFile) {

        final BottomSheetMenu menu = new BottomSheetMenu(mActivity);
        MenuInflater menuInflater = new MenuInflater(mActivity);
        menuInflater.inflate(R.menu.player_bottom_menu, menu);


        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        builder.setListener(new BottomSheetListener() {

            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {

                // Cancel has no case and falls to default, so choosing it runs no action here.
                switch (menuItem.getItemId()) {
                    case R.id.report: {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", pictureFile.getId());
                        bundle.putBoolean("isVideo", false);
                        OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                        break;
                    }

                    // Hiding asks for confirmation first; only the positive button calls
                    // shieldContent, and both buttons close the dialog.
                    case R.id.shield_content: {
                        showDialog(null, getString(R.string.shield_content_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shieldContent(pictureFile.getId());

                                // dialog is inherited state set up by showDialog; the null check
                                // keeps a click from failing if it was never created.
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
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

            }
        }).object(this);

        // The shared menu resource is retitled so the hide item reads as hiding a picture.
        MenuItem shieldContent = menu.findItem(R.id.shield_content);
        shieldContent.setTitle(getString(R.string.shield_content_picture));
        shieldContent.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));


        MenuItem reportComment = menu.findItem(R.id.report);
        reportComment.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_commenting))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));


        MenuItem cancel = menu.findItem(R.id.cancel);
        cancel.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));


        // This list, not the inflated menu, decides which items the sheet shows and in what order.
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(shieldContent);
        menuItems.add(reportComment);
        menuItems.add(cancel);

        builder.setMenuItems(menuItems);
        builder.show();
    }


    /**
     * Sends the picture id as pid; on success the picture is removed from this list and an
     * EventBus event carrying the id lets other subscribed screens drop it too.
     */
    private void shieldContent(final String pictureID) {

        HashMap<String, String> map = new HashMap<>();
        map.put("pid", pictureID);
        // bindToLifecycle ends the subscription with the fragment's lifecycle, and observeOn makes
        // onNext and onError run on the main thread, where they touch views.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldPhoto(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean ShieldVideoResBean) {
                        ToastUtil.show(getString(R.string.shieldPhotoSuccess));
                        refreshAfterShieldVideoSuccess(pictureID);
                        // Subscribers match on this exact action string, so it must stay identical
                        // on both sides.
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.nightpro.shield.picture.track.refresh", pictureID));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Finds the picture by id in the child rows and removes it, stopping at the first match;
     * header rows are skipped because they hold no pictures.
     */
    private void refreshAfterShieldVideoSuccess(String pictureId) {
        List<PictureGroupBean> groups = mAdapter.getData();
        PictureGroupBean removeGroup = null;
        int removeGroupIndex = 0;
        com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile removeData = null;
        // removeData stays null until a match, so the check below leaves the loop only after the
        // picture is removed.
        for (PictureGroupBean group : groups) {
            if (group.isHeader) {
                continue;
            }
            List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> datas = group.t;
            for (com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile data : datas) {
                if (data.getId().equals(pictureId)) {
                    removeData = data;
                    break;
                }
            }
            // Only an emptied day is marked for removal; a day with pictures left keeps its header
            // and child row.
            if (removeData != null) {
                datas.remove(removeData);
                if (datas.size() == 0) {
                    removeGroup = group;
                }
                break;
            }
        }

        // An emptied group is removed together with its header just before it
        if (removeGroup != null) {
            // The index is taken before removing the child, so index - 1 still points at its
            // header: in [H, C, H2, C2], removing C2 at 3 then removes H2 at 2.
            removeGroupIndex = groups.indexOf(removeGroup);
            groups.remove(removeGroup);
            groups.remove(removeGroupIndex - 1);
        }
        // A full redraw, because removing a day shifts every later position by two.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Returning false leaves back-press handling to the caller.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }


    /**
     * Keeps the list layout visible and turns the loading view into a plain text message, used for
     * errors and for no data.
     */
    private void showAlertMessage(String warningText) {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(warningText);
    }

    /**
     * Hides the list and shows the spinner; used only for the first load, when there is nothing to
     * show yet.
     */
    private void showLoading(String warningText) {
        mSwipeRefreshLayout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(warningText);
    }

    private void hideMyLoadingView() {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }


    /**
     * The page is advanced before the request; onError rolls it back so a retry asks for the same
     * page again.
     */
    private void loadMore() {
        page += 1;
        isLoadMore = true;
        isRefresh = false;
        getMyPictureData();
    }

    /**
     * Load-more is turned off while refreshing so the two requests cannot overlap; onNext or
     * onError turns it back on.
     */
    private void refresh() {
        isRefresh = true;
        isLoadMore = false;
        mAdapter.setEnableLoadMore(false);
        mSwipeRefreshLayout.setRefreshing(true);
        getMyPictureData();
    }


    /**
     * Requests one page for uid. The flags set by the caller select the branch in each callback:
     * both false for the first load, isRefresh for swipe refresh, isLoadMore for paging.
     */
    private void getMyPictureData() {
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        // Only the first load blocks the screen; refresh and load-more show their own progress in
        // the list.
        if (!(isRefresh || isLoadMore)) {
            showLoading(getString(R.string.loading));
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("ownerid", uid);
        // A refresh always asks for page 1 without changing page, so later load-mores continue
        // from the old page counter.
        if (isRefresh) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        // The 18 here must match the 18 compared with serverPageSize in onNext and dealData.
        params.put("page-size", 18);
        // The same lifecycle binding and main-thread delivery as in shieldContent apply to this
        // request.
        httpPackaging.getPhotos(params)
                .compose(this.<VideoListResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<VideoListResBean>() {
                    @Override
                    protected void onError(ApiException e) {

                        hideMyLoadingView();
                        mWarningTextView.setVisibility(View.GONE);

                        // A failed first load has no content to keep, so the error replaces the
                        // list.
                        if (!isRefresh && !isLoadMore) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            showAlertMessage(e.getDisplayMessage());
                        }

                        // A failed refresh keeps the old content and shows the error only if the
                        // list is empty.
                        if (isRefresh && !isLoadMore) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);

                            int oldDataSize = getOldDataSize();
                            if (oldDataSize == 0) {
                                showAlertMessage(e.getDisplayMessage());
                            }
                        }

                        // A failed page rolls page back and calls loadMoreFail, so the footer can
                        // retry the same page.
                        if (!isRefresh && isLoadMore) {
                            page -= 1;
                            mAdapter.loadMoreFail();
                        }
                        // Flags are cleared so the next request starts in a known mode.
                        isRefresh = false;
                        isLoadMore = false;
                    }

                    @Override
                    public void onNext(VideoListResBean pictureListResBean) {
                        hideMyLoadingView();
                        mWarningTextView.setVisibility(View.GONE);

                        // First load: if every picture was dropped or none came back, the no-data
                        // message is shown instead of an empty list.
                        if (!isRefresh && !isLoadMore) {
                            List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> datas = createNewData(pictureListResBean.data);
                            if (datas.size() == 0) {
                                showAlertMessage(getString(R.string.no_more_data));
                            } else {
                                dealData(datas);
                            }
                        }

                        if (isRefresh && !isLoadMore) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);

                            List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> datas = createNewData(pictureListResBean.data);
                            if (datas.size() == 0) {
                                // 这里如果原来瀑布流中没有数据 则直接显示无数据即可
                                int oldDataSize = getOldDataSize();
                                if (oldDataSize == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                dealData(datas);
                            }
                        }

                        if (!isRefresh && isLoadMore) {
                            List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> datas = createNewData(pictureListResBean.data);
                            // An empty result with fewer than 18 raw entries is the last page, so
                            // paging stops.
                            if (datas.size() == 0 && serverPageSize < 18) {
                                mAdapter.loadMoreEnd();
                            } else if (datas.size() == 0) {
                                mAdapter.loadMoreComplete();
                            } else {
                                dealData(datas);
                            }
                        }
                        // The flags are reset only after dealData, because dealData reads
                        // isRefresh for scrolling and for the load-more end state.
                        isLoadMore = false;
                        isRefresh = false;
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    // 瀑布流点击加载更多和下拉刷新的瀑布流数据
    private List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> createNewData(List<VideoListResBean.VideoInfo> pictureListDataList) {

        // serverPageSize is set even for an empty input, so a later check sees 0 rather than the
        // previous page's count.
        List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> pictureFiles = new ArrayList<>();
        // The raw count is taken before filtering: 18 returned with 3 of zero size gives
        // serverPageSize 18 but a result list of 15.
        serverPageSize = pictureListDataList.size();
        for (VideoListResBean.VideoInfo pictureListData : pictureListDataList) {
            com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile pictureFile = new com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile();
            String uid = pictureListData.uid;
            boolean isPrivate = pictureListData.isPrivate;
            String id = pictureListData.pid;
            String url = pictureListData.url;
            long timeCreated = pictureListData.time;
            String small = pictureListData.small;
            int comments = pictureListData.comments;
            int likes = pictureListData.likes;
            boolean ilike = pictureListData.ilike;
            int height = pictureListData.height;
            int width = pictureListData.width;
            // Pictures with zero width or height are skipped and never reach the adapter.
            if (width == 0 || height == 0) {
                continue;
            }
            String object = pictureListData.object;
            String bucket = pictureListData.bucket;
            int type = pictureListData.type;
            pictureFile.setComments(comments);
            pictureFile.setTimeCreated(timeCreated);
            pictureFile.setHeight(height);
            pictureFile.setType(type);
            pictureFile.setWidth(width);
            pictureFile.setId(id);
            pictureFile.setIlike(ilike);
            pictureFile.setLikes(likes);
            pictureFile.setUid(uid);
            pictureFile.setUrl(url);
            // dealData cuts the last 8 characters of this string to get the day key and parses the
            // whole string with yyyy-MM-ddHH:mm:ss, so it must have that layout.
            pictureFile.setTime(TimeUtils.time(timeCreated));
            pictureFile.setSmall(small);
            pictureFile.setPrivate(isPrivate);
            pictureFile.setPicObject(object);
            pictureFile.setPicBucket(bucket);
            pictureFiles.add(pictureFile);
        }
        return pictureFiles;
    }

    /**
     * Merges pictures into the day-grouped list one at a time. A known day gets the picture added
     * and re-sorted; an unknown day gets a new header and child row placed in date order. It then
     * updates the load-more state and re-enables refresh and paging.
     */
    private void dealData(final List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> pictureFiles) {
        // Counted from the server page before createNewData dropped pictures with zero width or
        // height, so a full server page of 18 keeps load-more going.
        int pictureFileListSize = serverPageSize;

        // Two formats: dffGroup parses the day headers and dffChild parses full picture times;
        // both sort newest first.
        final SimpleDateFormat dffGroup = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat dffChild = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        for (com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile pictureFile : pictureFiles) {
            String time = pictureFile.getTime();
            // Cutting the trailing HH:mm:ss (8 characters) from a yyyy-MM-ddHH:mm:ss value leaves
            // the yyyy-MM-dd day key, which is also the header text.
            String key = time.substring(0, time.length() - 8);
            String id = pictureFile.getId();

            List<PictureGroupBean> groups = mAdapter.getData();
            // An empty list gets its first header and child row at positions 0 and 1, with no
            // search needed.
            if (groups.size() == 0) {
                PictureGroupBean pictureGroupBeanHeader = new PictureGroupBean(true, key);
                groups.add(pictureGroupBeanHeader);
                List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> pictureFilesData = new ArrayList<>();
                pictureFilesData.add(pictureFile);
                PictureGroupBean pictureGroupBeanChild = new PictureGroupBean(pictureFilesData);
                groups.add(pictureGroupBeanChild);
                mAdapter.notifyItemRangeInserted(0, 2);
                continue;
            }

            // Only headers and the final entry are visited. The final entry is a child whose day,
            // read from the header before it, was already checked, so reaching it means no day
            // matched and a new group is created.
            for (int i = 0; i < groups.size(); i++) {
                PictureGroupBean ingroup = groups.get(i);
                if (!ingroup.isHeader && !(i == groups.size() - 1)) {
                    continue;
                }
                String inHeader;
                // A child row has no header of its own, so its day comes from the header row just
                // before it.
                if (ingroup.header == null) {
                    int headerIndex = groups.indexOf(ingroup);
                    inHeader = groups.get(headerIndex - 1).header;
                } else {
                    inHeader = ingroup.header;
                }
                if (inHeader.equals(key)) {
                    int headerIndex = groups.indexOf(ingroup);

                    // The matching header is always followed by its single child row, which holds
                    // that day's pictures.
                    PictureGroupBean theGroup = groups.get(headerIndex + 1);
                    List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> theData = theGroup.t;

                    // Skipping a picture whose id is already in the day keeps a refresh that
                    // returns already shown pictures from adding them twice.
                    boolean isSelected = false;
                    for (com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile pictureFileData : theData) {
                        if (pictureFileData.getId().equals(id)) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (isSelected) {
                        break;
                    }

                    theData.add(pictureFile);
                    final List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> finalTheData = theData;
                    // Pictures within a day are kept newest first; a time that fails to parse
                    // leaves both values at 0, so that pair compares equal.
                    Collections.sort(finalTheData, new Comparator<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile>() {
                        @Override
                        public int compare(com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile o1, com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile o2) {
                            String time1 = o1.getTime();
                            String time2 = o2.getTime();
                            long timeLong1 = 0, timeLong2 = 0;
                            try {
                                timeLong1 = dffChild.parse(time1).getTime();
                                timeLong2 = dffChild.parse(time2).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The comparison is reversed so later times come first.
                            if (timeLong1 > timeLong2) {
                                return -1;
                            } else if (timeLong1 < timeLong2) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    mAdapter.notifyItemChanged(groups.indexOf(theGroup));
                    break;
                } else {
                    // No header matched the key, so a new day group is added at the end and then
                    // sorted into place.
                    if (i == groups.size() - 1) {
                        PictureGroupBean newInHeader = new PictureGroupBean(true, key);
                        groups.add(newInHeader);
                        // Rows are sorted newest day first. A header and its child share a date
                        // and compare equal, and Collections.sort is stable, so their relative
                        // order is kept.
                        Collections.sort(groups, new Comparator<PictureGroupBean>() {
                            @Override
                            public int compare(PictureGroupBean o1, PictureGroupBean o2) {
                                String header1, header2;
                                if (o1.header == null) {
                                    int headerIndex = groups.indexOf(o1);
                                    header1 = groups.get(headerIndex - 1).header;
                                } else {
                                    header1 = o1.header;
                                }

                                if (o2.header == null) {
                                    int headerIndex = groups.indexOf(o2);
                                    header2 = groups.get(headerIndex - 1).header;
                                } else {
                                    header2 = o2.header;
                                }

                                long timeLong1 = 0, timeLong2 = 0;
                                try {
                                    timeLong1 = dffGroup.parse(header1).getTime();
                                    timeLong2 = dffGroup.parse(header2).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (timeLong1 > timeLong2) {
                                    return -1;
                                } else if (timeLong1 < timeLong2) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        // The child row goes right after the new header's sorted position, keeping
                        // the header-then-child pairing.
                        int index = groups.indexOf(newInHeader);
                        List<com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile> pictureFilesData = new ArrayList<>();
                        pictureFilesData.add(pictureFile);
                        PictureGroupBean pictureGroupBeanChild = new PictureGroupBean(pictureFilesData);
                        // The child row is inserted only after the sort, so the comparator never
                        // sees it without its header.
                        groups.add(index + 1, pictureGroupBeanChild);
                        mAdapter.notifyItemRangeInserted(index, 2);
                        // A new day from a refresh is usually the newest, so the list scrolls to
                        // the top to show it.
                        if (isRefresh) {
                            mRecyclerView.scrollToPosition(0);
                        }
                        break;
                    }
                }
            }
        }

        // Both calls in this class pass a non-empty list, so they take the else branch.
        if (pictureFiles.size() == 0 && page != 1) {
            mAdapter.loadMoreEnd();
        } else {
            // The raw server count decides: 12 returned gives 12 < 18 and ends paging, while 18
            // completes this load and allows the next page. Passing isRefresh to loadMoreEnd hides
            // the end footer after a refresh.
            if (pictureFileListSize < 18) {
                // 不足一页(18条)时结束加载更多
                mAdapter.loadMoreEnd(isRefresh);
            } else {
                mAdapter.loadMoreComplete();
            }
        }

        mSwipeRefreshLayout.setEnabled(true);
        mAdapter.setEnableLoadMore(true);
    }

}

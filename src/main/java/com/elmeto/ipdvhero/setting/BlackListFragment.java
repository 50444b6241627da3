/*
 * Shows the user's block list as a paged RecyclerView backed by BlackListAdapter, with
 * pull-to-refresh, load-more paging and an unblock action on each row. initView builds the empty
 * list and starts the first load, and setListener wires the title bar, swipe, load-more and row
 * callbacks. Every load goes through loadBlackList, whose response handlers branch on the shared
 * isRefresh and isLoadMore flags to tell a first load, a refresh and a load-more apart, and then
 * hand the rows to handleData. cancelShield removes an unblocked user only after the server
 * accepts it, and posts an EventBus event so other lists can refresh.
 */
package com.elmeto.ipdvhero.setting;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.BlocklstResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.social.OtherActivity;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.view.MyLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

public class BlackListFragment extends BaseFragment{

    private CommonTitleBar mTitleBar;
    private MyLoadingView mLoadingView;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView; // 黑名单列表数据显示
    private BlackListAdapter mAdapter;
    /**
     * Together with isLoadMore this selects the request mode. Both false is the first load with a
     * full-screen loading view, only isRefresh is a pull-to-refresh, and only isLoadMore is a
     * next-page request; the response handlers reset the flag when they finish.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    private static final String TAG = "BlackListFragment";
    /**
     * Rows requested per page; a response shorter than this tells handleData that no further page
     * exists.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Next page for load-more, counted from 1. loadMore bumps it before the request and a failed
     * load-more takes it back, while refresh requests page 1 without changing it.
     */
    private int page = 1;
    @Override
    protected int setLayoutResouceId() {
        return R.layout.activity_black_list;
    }

    @Override
    protected void initView() {
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_settings);
        mLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        List<BlackBean> list = new ArrayList<>();
        mAdapter = new BlackListAdapter(R.layout.black_list_item, list);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
        // The adapter must exist before setListener attaches its listeners, so the first load
        // starts here with an empty list.
        initData();
    }

    @Override
    protected void setListener() {
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, mRecyclerView);

        // Row callbacks: unblocking sends the row's id to cancelShield, and a tap opens that
        // user's profile page with the id under "fid".
        mAdapter.setIonSlidingViewClickListener(new BlackListAdapter.IonSlidingViewClickListener() {

            //取消屏蔽
            @Override
            public void onCancelShieldClick(BlackBean blackBean, int position) {
                //开启取消屏蔽请求
                String cancelUid = blackBean.getId();
                cancelShield(cancelUid, position);
            }

            //跳转到其他用户的个人页
            @Override
            public void onItemClick(BlackBean blackBean) {
                String uid = blackBean.getId();
                Bundle bundle = new Bundle();
                bundle.putString("fid", uid);
                OpenActivityUtil.openActivity(mActivity, bundle, OtherActivity.class);
            }
        });
    }

    /**
     * Clears both flags so loadBlackList treats the request as a first load and covers the list
     * with the loading view.
     */
    private void initData() {
        isRefresh = false;
        isLoadMore = false;
        loadBlackList();
    }

    private void refresh() {
        // A load-more already in flight wins: the swipe spinner is dropped and no second request
        // is sent.
        if (isLoadMore) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Load-more stays disabled until the refresh response or error turns it back on, so the
        // two requests cannot run together.
        mAdapter.setEnableLoadMore(false);
        isRefresh = true;
        isLoadMore = false;
        loadBlackList();
    }

    private void loadMore() {
        isRefresh = false;
        isLoadMore = true;
        // Bumped before the request so loadBlackList sends the next page number; onError undoes it
        // on failure so the same page is asked for again.
        page++;
        loadBlackList();
    }

    private void showLoadingView(String tips) {
        mRefreshLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView(tips);
    }

    /**
     * Unlike showLoadingView, this keeps the list visible and shows only a text message in the
     * loading view; it is used for errors and empty results.
     */
    private void showAlertMessage(String tips) {
        mRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.justShowText(tips);
    }

    private void hideLoadingView() {
        mRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }


    private void loadBlackList() {
        if (!isRefresh && !isLoadMore) {
            showLoadingView(getString(R.string.loading));
        }

        HashMap<String, Object> params = new HashMap<>();
        // A refresh always asks for page 1 and leaves page untouched, so later load-more requests
        // continue from where paging had reached.
        if (isRefresh) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        params.put("page-size", PAGE_SIZE);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getBlackList(params)
                .compose(this.<BlocklstResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<BlocklstResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        // In each branch below the flags still hold this request's mode; the
                        // refresh and load-more branches reset their own flag only after the work
                        // that reads it.
                        hideLoadingView();
                        if (!isRefresh && !isLoadMore) {
                            showAlertMessage(e.getDisplayMessage());
                        }

                        if (isRefresh && !isLoadMore) {
                            int oldSize = getOldDataSize();
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            // The error message is shown only when there are no rows to fall back
                            // on; otherwise the existing rows stay visible.
                            if (oldSize == 0) {
                                showAlertMessage(e.getDisplayMessage());
                            }
                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore) {
                            // Restores the page number bumped by loadMore, so the next load-more
                            // asks for the same page again.
                            page--;
                            mAdapter.loadMoreFail();
                            isLoadMore = false;
                        }
                    }

                    @Override
                    public void onNext(BlocklstResBean blocklstResBean) {
                        hideLoadingView();
                        // Converts the server's user entries into adapter rows; an empty page
                        // gives a size of 0, which each branch below treats as nothing new.
                        List<BlackBean> list = createNewData(blocklstResBean.data);
                        int size = list.size();
                        if (!isLoadMore && !isRefresh) {
                            if (size == 0) {
                                showAlertMessage(getString(R.string.no_more_data));
                            } else {
                                handleData(list);
                            }
                        }

                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            // An empty refresh shows the no-data message only if the list is also
                            // empty; otherwise the rows already shown are kept.
                            if (size == 0) {
                                int oldSize = getOldDataSize();
                                if (oldSize == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                handleData(list);
                            }
                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore) {
                            if (size == 0) {
                                // An empty next page marks the end of the list so the adapter
                                // stops requesting more.
                                mAdapter.loadMoreEnd();
                            } else {
                                handleData(list);
                            }

                            isLoadMore = false;
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private int getOldDataSize() {
        List<BlackBean> list = mAdapter.getData();
        return list.size();
    }

    /**
     * Copies the icon, id and name of each server entry into a new BlackBean, keeping the server's
     * order.
     */
    private List<BlackBean> createNewData(List<BlocklstResBean.UserData> list) {
        List<BlackBean> result = new ArrayList<>();
        for (BlocklstResBean.UserData user : list) {
            BlackBean data = new BlackBean();
            data.setIconUrl(user.icon);
            data.setId(user.id);
            data.setName(user.name);
            result.add(data);
        }
        return result;
    }

    /**
     * Must run while the mode flags are still set, since it reads them to choose between
     * replacing, merging and appending rows.
     */
    private void handleData(List<BlackBean> list) {
        int size = list.size();
        if (!isRefresh && !isLoadMore) {
            mAdapter.setNewData(list);
        }

        if (isRefresh && !isLoadMore) {
            // Refresh merge: the adapter's own list is kept, and only page-1 rows whose id is not
            // already shown are appended. Example: shown ids A,B and a response of A,C give A,B,C.
            List<BlackBean> oldList = mAdapter.getData();
            List<BlackBean> acquireList = new ArrayList<>();
            for (BlackBean data : list) {
                String id = data.getId();
                loadAdapter:
                for (BlackBean target : oldList) {
                    if (id.equals(target.getId())) {
                        acquireList.add(data);
                        break loadAdapter;
                    }
                }
            }
            // Drops the already-shown entries from the response before the append, so no id
            // appears twice.
            list.removeAll(acquireList);
            oldList.addAll(list);
            mAdapter.setNewData(oldList);
        }

        if (!isRefresh && isLoadMore) {
            mAdapter.addData(list);
        }

        // A short page means the server has no more rows. With PAGE_SIZE 10, a page of 7 rows
        // calls loadMoreEnd, while a page of 10 calls loadMoreComplete so another page may be
        // requested; isRefresh is passed as loadMoreEnd's flag.
        if (size < PAGE_SIZE) {
            mAdapter.loadMoreEnd(isRefresh);
        } else {
            mAdapter.loadMoreComplete();
        }
    }

    /**
     * Unblocks one user. After success it removes the row that currently holds that user's id,
     * and shows an empty message when no rows are left.
     */
    private void cancelShield(final String cancelUid, final int position) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", cancelUid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).cancelShield(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>(){

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.cancel_shiled_success);

                        // 取消屏蔽时，通知刷新用户的列表
                        EventBusEvent eventBusEvent = new EventBusEvent("CANCEL_SHIELD_NEED_REFRESH", cancelUid);
                        EventBus.getDefault().post(eventBusEvent);

                        // 实现子项删除动画
                        List<BlackBean> current = mAdapter.getData();
                        // The row is found by id in the current data rather than by the clicked
                        // position, so the row removed is the one holding that id even if rows
                        // shifted while the request ran; only the first match is removed.
                        for (int i = 0; i < current.size(); i++) {
                            if (cancelUid.equals(current.get(i).getId())) {
                                mAdapter.remove(i);
                                break;
                            }
                        }
                        // Once the last row is gone, the empty-list message is shown over the
                        // list.
                        int size = getOldDataSize();
                        if (size == 0) {
                            showAlertMessage(getString(R.string.no_more_data_current));
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
        });
    }
}

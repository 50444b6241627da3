/*
 * Shows a pageable list of users that supports pull-to-refresh and load-more, and opens
 * LetterActivity for the user that is tapped. Every fetch goes through getLetterUserList, which
 * turns the server reply into LetterUserBean lists and hands them to getDataBaseData.
 * getDataBaseData decides how to place them in the adapter. The flags isRefresh and isLoadMore
 * select the mode and must still hold it when getDataBaseData runs, so the handlers reset them
 * only afterwards. page counts server pages for load-more, while isLoadFromDataBase and
 * isLoadMoreEnd record that the server returned a short page, so later load-more requests stop.
 */
package com.elmeto.ipdvhero.private_letter.letter_user_list;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.BelnoVia.bean.LetterUserBean;
import com.BelnoVia.bean.LetterUserDao;
import com.BelnoVia.database.DatabaseHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.private_letter.letter_list.LetterActivity;
import com.elmeto.ipdvhero.retrofit.bean.UserListResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.MyLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class LetterListFragment extends BaseFragment {

    private static final String TAG = "LetterListFragment";
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private CommonTitleBar mTitleBar;
    private MyLoadingView mLoadingView;
    /**
     * Items requested per page. A reply shorter than this is taken to mean the server has no
     * further pages.
     */
    private static final int PAGE_SIZE = 10;

    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    private boolean isLoadFromDataBase = false;//如果是加载跟多的数据，判断是否已经加载到了最后,如果是，就从本地数据库加载
    private boolean isLoadMoreEnd = false;//如果本地数据库加载到末尾，则立即引用结束
    /**
     * Server page used for load-more. It is raised before each load-more request and lowered again
     * if that request fails. Refresh asks for page 1 without changing it.
     */
    private int page = 1;
    private MyLetterListAdapter mAdapter;
    private LetterUserDao mDao;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.activity_letter_list;
    }


    @Override
    protected void initView() {
        mDao = UserLoad.getInstance().getmLetterUserDao();
        mLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_refresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.list_part);
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_settings);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        List<LetterUserBean> list = new ArrayList<>();
        // The adapter starts empty; initData then fills it from the first server page.
        mAdapter = new MyLetterListAdapter(R.layout.letter_list_item, list);
        mRecyclerView.setAdapter(mAdapter);
        // Runs after the adapter is attached, because the reply handlers write straight into
        // mAdapter.
        initData();
    }

    @Override
    protected void setListener() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The library calls this when the list is scrolled toward its end.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, mRecyclerView);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Passes the tapped user's id, icon and name to LetterActivity under the
                // talkUserID, talkUserIcon and talkUserName keys.
                List<LetterUserBean> list = adapter.getData();
                LetterUserBean bean = list.get(position);
                String id = bean.getId();
                String talkUserIcon = bean.getIcon();
                String talkUserName = bean.getName();
                Intent intent = new Intent(mActivity, LetterActivity.class);
                intent.putExtra("talkUserID", id);
                intent.putExtra("talkUserIcon", talkUserIcon);
                intent.putExtra("talkUserName", talkUserName);
                startActivity(intent);
            }
        });

        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
    }

    /**
     * First load: with both flags false, getLetterUserList shows the full loading view and its
     * handlers take the first-load branches.
     */
    private void initData() {
        isRefresh = false;
        isLoadMore = false;
        getLetterUserList();
    }

    /**
     * Load-more is switched off while refreshing, so both requests cannot run at once. The refresh
     * branches in onNext and onError switch it back on.
     */
    private void refresh() {
        isRefresh = true;
        isLoadMore = false;
        mRefreshLayout.setRefreshing(true);
        mAdapter.setEnableLoadMore(false);
        getLetterUserList();
    }

    /**
     * Once isLoadMoreEnd is set, no request is made. After a short server page, isLoadFromDataBase
     * sends the next load-more to getDataBaseData with an empty list instead of the network. That
     * empty page then sets isLoadMoreEnd and ends load-more.
     */
    private void loadMore() {
        if (isLoadMoreEnd) {
            mAdapter.loadMoreEnd();
        } else {
            isRefresh = false;
            isLoadMore = true;
            page++;
            if (isLoadFromDataBase) {
                getDataBaseData(new ArrayList<LetterUserBean>());
            } else {
                getLetterUserList();
            }
        }
    }

    /**
     * Number of items the adapter holds now. It is used to tell whether the list is still empty
     * after a reply.
     */
    private int getOldDataSize() {
        return mAdapter.getData().size();
    }


    /**
     * Hides the list completely while the loading view shows the text.
     */
    private void showLoadingView(String showText) {
        mRefreshLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView(showText);
    }

    /**
     * Unlike showLoadingView, this keeps the list visible while the loading view shows only the
     * text.
     */
    private void showAlertMessage(String showText) {
        mRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.justShowText(showText);
    }

    private void hideLoadingView() {
        mRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Sends one page request and routes the reply by mode. Only the first load shows the full
     * loading view.
     */
    private void getLetterUserList() {
        if (!isRefresh && !isLoadMore) {
            showLoadingView(getString(R.string.loading));
        }
        HashMap<String, Object> params = new HashMap<>();
        if (isRefresh) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        params.put("page-size", PAGE_SIZE);
        // bindToLifecycle ties the subscription to the fragment's lifecycle. observeOn delivers
        // the callbacks on the main thread, where they change views.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getLetterUserList(params)
                .compose(this.<UserListResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<UserListResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        hideLoadingView();
                        // Runs before the flags are reset, so it takes the branch of the current
                        // mode with an empty list. It is skipped during load-more, so a later
                        // loadMore asks for the same page again.
                        if (!isLoadMore) {
                            getDataBaseData(new ArrayList<LetterUserBean>());
                        }
                        //第一次加载
                        if (!isRefresh && !isLoadMore) {
                            showAlertMessage(e.getDisplayMessage());
                        }
                        //刷新
                        if (isRefresh && !isLoadMore) {
                            isRefresh = false;
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            if (getOldDataSize() == 0) {
                                showAlertMessage(e.getDisplayMessage());
                            }
                        }
                        //加载更多
                        if (!isRefresh && isLoadMore) {
                            page--;
                            isLoadMore = false;
                            mAdapter.loadMoreFail();
                        }
                    }

                    @Override
                    public void onNext(UserListResBean userListResBean) {
                        hideLoadingView();
                        // Converts the reply before any branch uses it; for example, a reply with
                        // 7 users gives size 7.
                        List<LetterUserBean> cacheList = createNewData(userListResBean.data);
                        int size = cacheList.size();
                        //第一次加载
                        if (!isLoadMore && !isRefresh) {
                            // getDataBaseData puts the empty list into the adapter, so the adapter
                            // is then empty and the no-more-data message is shown.
                            if (size == 0) {
                                getDataBaseData(cacheList);
                                if (getOldDataSize() == 0) {
                                    String text = getString(R.string.no_more_data);
                                    showAlertMessage(text);
                                }
                            } else {
                                getDataBaseData(cacheList);
                            }
                        }
                        //刷新
                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            // An empty refresh reply leaves the current list untouched. The
                            // message appears only when nothing is listed.
                            if (size == 0) {
                                if (getOldDataSize() == 0) {
                                    String text = getString(R.string.no_more_data);
                                    showAlertMessage(text);
                                }
                            } else {
                                getDataBaseData(cacheList);
                            }
                            // Reset after getDataBaseData, which needs isRefresh still true to
                            // choose the merge branch.
                            isRefresh = false;
                        }
                        //加载更多
                        if (!isRefresh && isLoadMore) {
                            // Pages of both sizes go to getDataBaseData, which uses the size to
                            // decide whether load-more has ended.
                            if (size == 0) {
                                getDataBaseData(cacheList);
                            } else {
                                getDataBaseData(cacheList);
                            }
                            isLoadMore = false;
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Places a converted page into the adapter according to the mode flags, which the caller must
     * not have reset yet. It clears isLoadFromDataBase first and sets it again only for a page
     * shorter than PAGE_SIZE, so the next load-more then skips the network.
     */
    private void getDataBaseData(List<LetterUserBean> cacheList) {
        int size = cacheList.size();
        isLoadFromDataBase = false;

        //刷新并且从网络server获取到的有数据
        if (isRefresh && !isLoadMore && size != 0) {
            List<LetterUserBean> oldList = mAdapter.getData();
            // tempList is the same list as oldList, not a copy. Only cacheList changes inside the
            // loop, and only after its inner scan has finished.
            List<LetterUserBean> tempList = oldList;
            for (LetterUserBean bean : tempList) {
                String userId = bean.getId();
                // Stays null when no reply entry has this id. cacheList holds no null items, so
                // removing null then changes nothing. Listed items need a non-null id for the
                // equals call.
                LetterUserBean theBean = null;
                for (LetterUserBean cacheBean : cacheList) {
                    if (userId.equals(cacheBean.getId())) {
                        theBean = cacheBean;
                        break;
                    }
                }
                //进来的cacheLetter的内的letter 如果有和tempList得重复的话，删除
                cacheList.remove(theBean);
            }
            //追加
            oldList.addAll(cacheList);
            mAdapter.setNewData(oldList);
            // Further pages can still be loaded after a refresh.
            mAdapter.loadMoreComplete();
        }

        //第一次加载
        if (!isLoadMore && !isRefresh) {
            // Example: a 7-item reply marks the server as exhausted and, with fewer than 10 items
            // listed, ends load-more at once. A 10-item reply leaves load-more active for page 2.
            List<LetterUserBean> userTalked = cacheList;
            if (size == 0) {
                isLoadFromDataBase = true;
                mAdapter.setNewData(userTalked);
            } else if (size < PAGE_SIZE) {
                //说明server的数据已经全部走完,从本地数据开始走
                isLoadFromDataBase = true;
                mAdapter.setNewData(userTalked);
            } else {
                mAdapter.setNewData(userTalked);
            }
            //列表数据不足一页，结束加载更多
            if (getOldDataSize() < PAGE_SIZE) {
                mAdapter.loadMoreEnd(true);
            }
        }

        //加载更多
        if (!isRefresh && isLoadMore) {
            // New items are appended after the listed ones. An empty page sets isLoadMoreEnd, so
            // loadMore makes no further requests.
            List<LetterUserBean> userTalked = cacheList;
            if (size == 0) {
                isLoadFromDataBase = true;
                mAdapter.addData(userTalked);
            } else if (size < PAGE_SIZE) {
                //但是有数据，不为0，从本地数据开始走
                isLoadFromDataBase = true;
                mAdapter.addData(userTalked);
            } else {
                mAdapter.addData(userTalked);
            }
            if (userTalked.size() == 0) {
                isLoadMoreEnd = true;
                mAdapter.loadMoreEnd();
            } else {
                mAdapter.loadMoreComplete();
            }
        }

    }

    /**
     * 存储数据到数据库
     */
    private void insertDataBase(List<LetterUserBean> userData) {
        // Only a non-null, non-empty list is written; anything else does nothing.
        if (userData != null && userData.size() > 0) {
            SQLiteDatabase db = null;
            try {
                db = DatabaseHelper.getHelper(mActivity).getWritableDatabase();
                // One compiled statement is reused for every row, with its four parameters rebound
                // each time.
                String sql = "replace into tb_letter_user (id,name,icon,letterNum) values(?,?,?,?)";
                SQLiteStatement stat = db.compileStatement(sql);
                // All rows are written in one transaction. If any row throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls all of
                // them back.
                db.beginTransaction();
                for (LetterUserBean letterUserBean : userData) {
                    String id = letterUserBean.getId();
                    String name = letterUserBean.getName();
                    String icon = letterUserBean.getIcon();
                    int letterNum = letterUserBean.getLetterNum();
                    stat.bindString(1, id);
                    // SQLiteStatement.bindString rejects null, so a missing name or icon is stored
                    // as an empty string.
                    if (name == null) {
                        name = "";
                    }
                    stat.bindString(2, name);
                    if (icon == null) {
                        icon = "";
                    }
                    stat.bindString(3, icon);
                    stat.bindLong(4, letterNum);
                    stat.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 将网络获取的数据转换为本地数据库规定的对象
     */
    private List<LetterUserBean> createNewData(List<UserListResBean.UserData> dataList) {
        // Copies id, name and icon from each server entry in reply order; letterNum is not set
        // here.
        List<LetterUserBean> userDataList = new ArrayList<>();
        LetterUserBean bean;
        for (UserListResBean.UserData data : dataList) {
            bean = new LetterUserBean();
            bean.setIcon(data.icon);
            bean.setId(data.id);
            bean.setName(data.name);
            userDataList.add(bean);
        }
        return userDataList;
    }

}

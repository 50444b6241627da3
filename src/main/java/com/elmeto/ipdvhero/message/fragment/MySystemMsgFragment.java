/*
 * Shows the user's system messages (type 6) in a pull-to-refresh, load-more list that mixes server
 * pages with rows cached in the local SQLite table tb_msg. Three modes share the isRefresh and
 * isLoadMore flags: first load from initView, refresh from the swipe gesture, and load-more from
 * the adapter. getMessage picks its request parameters by mode, and its callbacks pass converted
 * items to getDataBaseData, which reads the same flags to replace, merge into or append to the
 * adapter data and to top it up from the database. Fetched items are stored by insertDataBase only
 * after they are shown, and dbSize tracks how many database rows have been used. After a short
 * page, isLoadFromDataBase sends load-more straight to the database until an empty result ends
 * paging.
 */
package com.elmeto.ipdvhero.message.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.BelnoVia.bean.MessageBean;
import com.BelnoVia.bean.MessageInfoDao;
import com.BelnoVia.database.DatabaseHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obsalor.AppRedDotUtil;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.message.adapter.MyCommentMsgAdapter;
import com.elmeto.ipdvhero.retrofit.bean.MessageResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.MyLoadingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

/**
 * desc 我的系统消息
 */
public class MySystemMsgFragment extends BaseFragment implements
        BaseQuickAdapter.RequestLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {
    private CommonTitleBar mCommonTitleBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private MyCommentMsgAdapter mAdapter;
    /**
     * Number of database rows used so far, passed as the query offset so the next database page
     * starts after rows already listed; it also counts items from full network pages, since those
     * are stored.
     */
    private int dbSize = 0;
    /**
     * Set by getDataBaseData when the network gave fewer than pageSize items; while true, loadMore
     * reads the next rows from the database instead of calling the network.
     */
    private boolean isLoadFromDataBase = false;
    /**
     * isLoadMore and isRefresh pick the branch the response callbacks and getDataBaseData follow;
     * both false means the first load, and each is cleared once its response or error is handled.
     */
    private boolean isLoadMore;
    private boolean isRefresh;
    /**
     * 1-based page last requested in first-load and load-more modes; refresh always sends page 1
     * and leaves this unchanged.
     */
    private int currentPage;
    /**
     * Never reset once true, not even by a refresh, so loadMore then only tells the adapter there
     * is nothing more.
     */
    private boolean isLoadMoreEnd = false;
    private final int pageSize = 10;//每页的数量
    private MyLoadingView myLoadingView;
    private MessageInfoDao messageInfoDao;
    /**
     * Message count from the arguments under "count", or -1 when there are no arguments; only the
     * first request uses it to widen the page.
     */
    private int systemCount = -1;

    public MySystemMsgFragment() {
    }

    /**
     * Keeps the list visible and shows errorMsg as text in the loading view; used when the list is
     * empty or a request fails.
     */
    private void showAlertMessage(String errorMsg) {
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(errorMsg);
    }

    /**
     * Hides the list behind a loading message; only the first load calls this, so refresh and
     * load-more keep the list on screen.
     */
    private void showLoadingView(String msg) {
        mRefreshLayout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(msg);
    }

    /**
     * Both response callbacks call this first, before deciding whether an alert is needed.
     */
    private void hideLoadingView() {
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.comment_msg_fragment_layout;
    }

    @Override
    protected void initView() {
        // Clears the system red dot on opening; the CLEAR_MSG_SYSTEM event posted below passes the
        // same news to any subscribers.
        AppRedDotUtil.getInstance().consumeSystemRedDot();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt gives 0 for a missing key, which never exceeds pageSize, so the first page
            // stays at 10.
            systemCount = bundle.getInt("count");
        }
        mCommonTitleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // The adapter starts empty; getDataBaseData later replaces or appends its data.
        List<MessageBean> dbList = new ArrayList<>();
        messageInfoDao = UserLoad.getInstance().getmMessageInfoDao();
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mCommonTitleBar.setTitleTxt(getString(R.string.title_my_system_msg));
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mAdapter = new MyCommentMsgAdapter(R.layout.message_need_handle, dbList);
        mRecyclerView.setAdapter(mAdapter);
        EventBus.getDefault().post(new EventBusEvent("CLEAR_MSG_SYSTEM"));// 消费红点
        // Must come last, since getMessage and its callbacks use mAdapter, mRefreshLayout and
        // myLoadingView, all set up above.
        initData();  // 初始化数据
    }

    @Override
    protected void setListener() {
        mCommonTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mRefreshLayout.setOnRefreshListener(this);
        mAdapter.setOnLoadMoreListener(this, mRecyclerView);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // Only the delete child view acts: the item leaves the adapter first, then its row
                // is deleted from the local store by message id.
                if (id == R.id.tv_delete) {
                    MessageBean messageBean = mAdapter.getItem(position);
                    mAdapter.remove(position);
                    if (messageBean != null)
                        messageInfoDao.deletedByMessageID(messageBean.getId());
                    // An emptied list shows the no-more-data text rather than a blank screen.
                    if (mAdapter.getData().size() == 0) {
                        showAlertMessage(getString(R.string.no_more_data));
                    }
                }
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        loadMore();
    }

    /**
     * 加载更多
     */
    private void loadMore() {
        // After an empty load-more page no further requests are made.
        if (isLoadMoreEnd) {
            mAdapter.loadMoreEnd();
        } else {
            isRefresh = false;
            isLoadMore = true;
            // The page is advanced before the request; onError steps it back so a retry asks for
            // the same page.
            currentPage++;
            List<MessageBean> list = new ArrayList<>();
            // The empty list drives getDataBaseData into its database-only load-more branch,
            // reading pageSize rows from offset dbSize.
            if (isLoadFromDataBase) {
                getDataBaseData(list);
            } else {
                getMessage();
            }
        }
    }

    private void refresh() {
        mRefreshLayout.setRefreshing(true);
        // Load-more is switched off during a refresh so the two modes never overlap; both response
        // callbacks switch it back on.
        mAdapter.setEnableLoadMore(false);
        isRefresh = true;
        isLoadMore = false;
        // currentPage stays as it is because getMessage sends page 1 for a refresh.
        getMessage();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * 首次加载调用此方法
     */
    private void initData() {
        // Both flags false marks the first load, which shows the full-screen loading view and may
        // widen the page.
        isLoadMore = false;
        isRefresh = false;
        currentPage = 1;
        getMessage();
    }

    /**
     * Size of the adapter data after any merge; callbacks compare it with 0 or pageSize.
     */
    private int getOldDataSize() {
        List<MessageBean> data = mAdapter.getData();
        return data.size();
    }

    /**
     * 获取网络上的数据
     */
    private void getMessage() {
        //首次加载
        int pageSizeIfShow = pageSize;
        if (!isRefresh && !isLoadMore) {
            showLoadingView(getString(R.string.loading));
            // On first load the count from the arguments, when larger than a page, rounded up to
            // whole pages becomes the page size so all of those messages arrive in one request.
            // -1 means no arguments were passed.
            if (systemCount != -1 && systemCount > pageSize) {
                // For example count 23 gives (23 + 9) / 10 * 10 = 30, one request of 30 items, and
                // currentPage becomes 3, so the next load-more asks for page 4 of size 10; count
                // 10 is not over a page and stays at 10 with currentPage 1.
                pageSizeIfShow = (systemCount + pageSize - 1) / pageSize * pageSize;
            }
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        if (isRefresh) {
            // Refresh always asks for the newest page, whose items getDataBaseData merges into the
            // list by created time.
            hashMap.put("page", 1);
        } else {
            hashMap.put("page", currentPage);
        }
        if (isRefresh || isLoadMore) {
            hashMap.put("page-size", pageSize);
        } else {
            hashMap.put("page-size", pageSizeIfShow);
            // Load-more goes on after the last page of ten that the first request covered.
            currentPage = pageSizeIfShow / pageSize;
        }
        List<Integer> list = new ArrayList<>();
        // Only type 6 messages are requested; createNewData and the database queries use the same
        // type.
        list.add(6);
        hashMap.put("type", list);
        // Results arrive on the main thread because both callbacks update views and the adapter.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getMessageList(hashMap)
                .compose(this.<MessageResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<MessageResBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException ex) {
                        // On failure an empty list drives getDataBaseData into the database branch
                        // for the current mode; on refresh it changes nothing.
                        hideLoadingView();
                        getDataBaseData(new ArrayList<MessageBean>());
                        int oldDataSize = getOldDataSize();
                        // The alert appears only if the database fallback left the list empty.
                        if (!isRefresh && !isLoadMore && oldDataSize == 0) {
                            showAlertMessage(ex.getDisplayMessage());
                        }
                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            if (oldDataSize == 0) {
                                showAlertMessage(ex.getDisplayMessage());
                            }
                            // Cleared after the refresh branch; isLoadMore is false during a
                            // refresh, so the load-more branch below is skipped.
                            isRefresh = false;
                        }
                        if (!isRefresh && isLoadMore) {
                            // Undoes the increment from loadMore so the failed page is requested
                            // again.
                            currentPage = currentPage - 1;
                            mAdapter.loadMoreFail();
                            isLoadMore = false;
                        }
                    }

                    @Override
                    public void onNext(MessageResBean messageResBean) {
                        hideLoadingView();
                        List<MessageResBean.MessageInfo> data = messageResBean.data;
                        List<MessageBean> list = createNewData(data);
                        int actualSize = list.size();
                        if (!isLoadMore && !isRefresh) {
                            // An empty first page shows cached rows instead, or the no-more-data
                            // text if the cache is empty too.
                            if (actualSize == 0) {
                                getDataBaseData(list);
                                int oldDataSize = getOldDataSize();
                                if (oldDataSize == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                // Items are shown before being stored, so the database top-up in
                                // getDataBaseData reads only rows stored on earlier loads.
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                        }
                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);
                            // An empty refresh keeps the current list and stores nothing.
                            if (actualSize == 0) {
                                int oldDataSize = getOldDataSize();
                                if (oldDataSize == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                            isRefresh = false;
                        }
                        if (!isRefresh && isLoadMore) {
                            // Empty or not, the list goes to getDataBaseData, which tops it up and
                            // decides whether paging has ended; only non-empty results are stored.
                            if (actualSize == 0) {
                                getDataBaseData(list);
                            } else {
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                            isLoadMore = false;
                        }
                    }
                });
    }

    /**
     * 获取解析后的数据
     *
     * @param data
     * @return
     */
    private List<MessageBean> createNewData(List<MessageResBean.MessageInfo> data) {
        // Every converted item is marked new, unlike rows read back from the database, which
        // getDataBaseData marks not new.
        List<MessageBean> list = new ArrayList<>();
        for (MessageResBean.MessageInfo messageInfo : data) {
            MessageBean bean = new MessageBean();
            MessageResBean.MessageInfo.UserInfo userInfo = messageInfo.publisherInfo;
            bean.setCreated(messageInfo.created_at);
            bean.setMsg(messageInfo.subject);
            int messageType = messageInfo.type;
            // Only type 6 messages with an extra block get an object id, taken from extra.vid.
            if (messageType == 6 && messageInfo.extra != null) {
                bean.setObjectID(messageInfo.extra.vid);
            }
            int status = messageInfo.status;
            bean.setStatus(status);
            bean.setType(messageType);
            int id = messageInfo.id;
            bean.setId(id);
            String name = userInfo.name;
            String icon = userInfo.icon;
            int sex = userInfo.sex;
            // A missing publisher name becomes an empty string; the icon is passed on as is.
            bean.setName(name == null ? "" : name);
            bean.setIcon(icon);
            bean.setSex(sex);
            bean.setNew(true);
            list.add(bean);
        }
        return list;
    }

    /**
     * 插入数据库
     *
     * @param list
     */
    private void insertDataBase(List<MessageBean> list) {
        // Null or empty lists are ignored.
        if (list != null && list.size() > 0) {
            SQLiteDatabase db = null;
            SQLiteStatement stat = null;
            try {
                db = DatabaseHelper.getHelper(getActivity()).getWritableDatabase();
                // SQLite REPLACE deletes a row conflicting on a unique or primary key before
                // inserting, rather than failing on it.
                stat = db
                        .compileStatement("replace into tb_msg (id,content,owner_name,owner_icon,owner_id,type,owner_sex,object_id,created) values(?,?,?,?,?,?,?,?,?)");
                // setTransactionSuccessful is reached only after every insert, so endTransaction
                // in finally commits the whole batch or rolls it all back.
                db.beginTransaction();
                for (MessageBean mMessage : list) {
                    String ownerName = mMessage.getName();
                    String icon = mMessage.getIcon();
                    int owner_sex = mMessage.getSex();
                    String object_id = mMessage.getObjectID();
                    long created = mMessage.getCreated();
                    stat.bindString(1, mMessage.getId());
                    // Null text fields are bound as empty strings.
                    stat.bindString(2, mMessage.getMsg() == null ? "" : mMessage.getMsg());
                    stat.bindString(3, ownerName == null ? "" : ownerName);
                    stat.bindString(4, icon == null ? "" : icon);
                    stat.bindLong(6, mMessage.getType());
                    stat.bindLong(7, owner_sex);
                    stat.bindString(8, object_id == null ? "" : object_id);
                    stat.bindLong(9, created);
                    stat.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Failures are only logged; the items stay on screen but are not stored.
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stat != null) {
                    stat.close();
                }
            }
        }
    }

    /**
     * 获取数据库的数据 并设置UI
     */
    private void getDataBaseData(List<MessageBean> list) {
        // list holds the converted network items and may be empty; refresh merges it into the
        // current data, first load replaces the data, and load-more appends to it.
        int actualSize = list.size();
        // Reset on each call, so after a refresh the next load-more goes back to the network; the
        // branches below set it again when fewer than pageSize items came in.
        isLoadFromDataBase = false;
        // On refresh the items already shown lose their new mark, the fetched ones not already
        // shown are added, and the whole list is sorted newest first by created.
        if (isRefresh && !isLoadMore && actualSize != 0) {
            List<MessageBean> data = mAdapter.getData();
            for (MessageBean messageBean : data) {
                messageBean.setNew(false);
            }
            MessageInfoDao.removeHeld(list, data);
            data.addAll(list);
            // Sorts newest first; comparing rather than returning a difference keeps long values
            // from being narrowed to int.
            Collections.sort(data, new Comparator<MessageBean>() {
                @Override
                public int compare(MessageBean o1, MessageBean o2) {
                    long value1 = o1.getCreated();
                    long value2 = o2.getCreated();
                    if (value1 < value2) {
                        return 1;
                    }
                    if (value1 > value2) {
                        return -1;
                    }
                    return 0;
                }
            });
            mAdapter.setNewData(data);
        }
        if (!isLoadMore && !isRefresh) {//首次加载
            // Nothing from the network: show the first pageSize cached rows, marked not new, and
            // count them in dbSize.
            if (actualSize == 0) {
                isLoadFromDataBase = true;
                list = messageInfoDao.queryTenData(0, pageSize, 6);
                for (MessageBean messageBean : list) {
                    messageBean.setNew(false);
                }
                dbSize = list.size();//更新数据库搜集过的数据的数量
                mAdapter.setNewData(list);
            } else if (actualSize < pageSize) {
                isLoadFromDataBase = true;
                // Top up a short network page from the database, e.g. 4 from the network and
                // pageSize 10 gives up to 6 rows from offset 0, and dbSize becomes 6. Rows the
                // network page already holds (stored on an earlier visit) are not added again.
                List<MessageBean> backupList = messageInfoDao.queryTenData(0, pageSize - actualSize, 6);
                for (MessageBean messageBean : backupList) {
                    messageBean.setNew(false);
                }
                dbSize = backupList.size();
                MessageInfoDao.removeHeld(backupList, list);
                list.addAll(backupList);
                mAdapter.setNewData(list);
            } else {
                // A full network page will be stored, so dbSize counts it and a later database
                // read starts after it.
                dbSize = list.size();
                mAdapter.setNewData(list);
            }
            // Fewer than a page on screen is treated as the end, so load-more is ended at once.
            if (getOldDataSize() < pageSize) {
                mAdapter.loadMoreEnd(false);
            }
        }
        if (!isRefresh && isLoadMore) {
            // Nothing from the network, either from a database-only load-more or from an error
            // fallback.
            if (actualSize == 0) {
                isLoadFromDataBase = true;
                // dbSize is the offset into the database rows already shown. Rows whose id is
                // already listed are dropped, and dbSize grows only by the rows kept.
                list = messageInfoDao.queryTenData(dbSize, pageSize, 6);
                for (MessageBean messageBean : list) {
                    messageBean.setNew(false);
                }
                MessageInfoDao.removeHeld(list, mAdapter.getData());
                dbSize = dbSize + list.size();
                mAdapter.addData(list);
            } else if (actualSize < pageSize) {//网络上的数据不足一页
                isLoadFromDataBase = true;
                // Top-up for a short load-more page: for example 7 from the network with dbSize 20
                // reads up to 3 rows from offset 20, and dbSize becomes 23.
                List<MessageBean> backupList = messageInfoDao.queryTenData(dbSize, pageSize - actualSize, 6);
                for (MessageBean messageBean : backupList) {
                    messageBean.setNew(false);
                }
                dbSize = dbSize + backupList.size();
                list.addAll(backupList);
                mAdapter.addData(list);
            } else {
                dbSize = dbSize + list.size();
                mAdapter.addData(list);
            }
            // An empty result even after the database read ends paging for good through
            // isLoadMoreEnd; otherwise the adapter is told this page finished.
            if (list.size() == 0) {
                isLoadMoreEnd = true;
                mAdapter.loadMoreEnd();
            } else {
                mAdapter.loadMoreComplete();
            }
        }
    }
}

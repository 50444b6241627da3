/*
 * Shows friend requests and friend-request replies in a pull-to-refresh, paged list that combines
 * server pages with rows cached in a local SQLite table. First load, pull-to-refresh and load-more
 * each set the isRefresh/isLoadMore flags and currentPage, then call getMessage. Its result, or an
 * empty list on failure, goes to getDataBaseData, which merges, deduplicates or pads it from the
 * cache and decides whether paging has ended; insertDataBase then caches the reply rows. The
 * flags, currentPage, dbSize, isLoadFromDataBase and isLoadMoreEnd are shared by both paths and
 * must be set before each request. Accept and delete taps go through responseMessage, which
 * updates the row in place and saves it through the DAO.
 */
package com.elmeto.ipdvhero.message.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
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
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Serves as its own refresh, load-more and item-child click listener; setListener registers all
 * three on the views that initView creates.
 */
public class MyFriendMsgFragment extends BaseFragment implements
        BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemChildClickListener {
    private final static String TAG = "MyCommentMsgFragment";

    /**
     * The key point in this class is that we need to take care of
     * the problem that how to make the data from local database and
     * data that fetched from the network seamless.
     */
    //common
    private CommonTitleBar mCommonTitleBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private MyCommentMsgAdapter mAdapter;
    private MessageInfoDao messageInfoDao;
    private MyLoadingView myLoadingView;

    //local
    private int dbSize = 0;
    /**
     * Set to true by any branch of getDataBaseData that reads the cache. While it is true,
     * loadMore reads the next cached rows and sends no request to the server.
     */
    private boolean isLoadFromDataBase = false;

    //remote
    private final int pageSize = 10;
    /**
     * Server page number for the next load-more. loadMore advances it before the request, the
     * load-more error path moves it back, and the first load resets it to the number of pages it
     * covered.
     */
    private int currentPage;
    /**
     * Read together with isLoadMore to choose a path: both false is the first load, only isRefresh
     * is a pull-down, only isLoadMore is a scroll to the end. getMessage's callbacks and
     * getDataBaseData both branch on this pair.
     */
    private boolean isRefresh;
    private boolean isLoadMore;

    //data
    private boolean isLoadMoreEnd = false;

    /**
     * Set only in responseMessage's success callback for an accept, and cleared again once the
     * event has been posted.
     */
    private boolean isResponseFriendAdd;

    /**
     * Read from the "count" argument. Only the first request uses it to size its page; without
     * arguments it stays 0.
     */
    private int friendCount;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.comment_msg_fragment_layout;
    }

    @Override
    protected void initView() {
        AppRedDotUtil.getInstance().consumeFriendRedDot();
        Bundle bundle = getArguments();
        if (bundle != null) {
            friendCount = bundle.getInt("count");
        }

        mCommonTitleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        List<MessageBean> list = new ArrayList<>();

        // The DAO serves cache reads in getDataBaseData and the writes and deletes made from row
        // actions.
        messageInfoDao = UserLoad.getInstance().getmMessageInfoDao();

        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mCommonTitleBar.setTitleTxt(getString(R.string.title_my_friend_msg));

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter starts empty; getDataBaseData fills it with setNewData or addData.
        mAdapter = new MyCommentMsgAdapter(R.layout.message_need_handle, list);
        mRecyclerView.setAdapter(mAdapter);

        EventBus.getDefault().post(new EventBusEvent("CLEAR_MSG_FRIEND"));
        // Runs last because getMessage and its callbacks use mRefreshLayout, myLoadingView,
        // mAdapter and messageInfoDao, all of which are assigned above.
        initData();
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
        // BaseQuickAdapter calls onLoadMoreRequested when the end of mRecyclerView scrolls into
        // view.
        mAdapter.setOnLoadMoreListener(this, mRecyclerView);
        mAdapter.setOnItemChildClickListener(this);
    }

    @Override
    public void onLoadMoreRequested() {
        loadMore();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void initData() {
        // Both flags false marks the first load. getMessage replaces currentPage with the number
        // of pages the first request covers.
        isLoadMore = false;
        isRefresh = false;
        currentPage = 1;
        getMessage();
    }


    private void refresh() {
        mRefreshLayout.setRefreshing(true);
        // Load-more stays off during a refresh so the two requests cannot overlap. The refresh
        // branches of both callbacks turn it back on.
        mAdapter.setEnableLoadMore(false);
        // A refresh leaves currentPage as it is and always asks for page 1; getDataBaseData merges
        // the new rows into the rows already shown.
        isRefresh = true;
        isLoadMore = false;
        getMessage();
    }

    private void loadMore() {
        // After getDataBaseData has marked the end, each further scroll to the end only repeats
        // the end signal and sends no request.
        if (isLoadMoreEnd) {
            mAdapter.loadMoreEnd();
            return;
        }

        // The page moves forward before the request. onError's load-more branch moves it back if
        // the call fails.
        currentPage++;
        isRefresh = false;
        isLoadMore = true;

        // Passing an empty list makes getDataBaseData's load-more branch read the next ten cached
        // rows at offset dbSize, just as if the server had sent nothing.
        if (isLoadFromDataBase) {
            List<MessageBean> arrayList = new ArrayList<>();
            getDataBaseData(arrayList);
        } else {
            getMessage();
        }
    }

    /**
     * Returns the number of items currently shown by the adapter.
     */
    private int getOldDataSize() {
        return mAdapter.getData().size();
    }

    /**
     * 这里获取网络数据
     */
    private void getMessage() {
        // Only the first load sizes its request from the count passed in arguments, with a floor
        // of pageSize, rounded up to whole pages. A count of 25 asks for 30 rows; a count of 3, or
        // no arguments (0), asks for 10.
        int size = -1;
        if (!isRefresh && !isLoadMore) {
            showLoadingView(getString(R.string.loading));
            size = friendCount;
            if (size == -1 || size <= pageSize) {
                size = pageSize;
            }
            size = (size + pageSize - 1) / pageSize * pageSize;
        }

        HashMap<String, Object> params = new HashMap<>();
        // A refresh asks for the newest page; rows that are already shown get dropped by id in
        // getDataBaseData.
        if (isRefresh) {
            params.put("page", 1);
        } else {
            params.put("page", currentPage);
            Log.e(TAG, "getMessage: currentPage = " + currentPage);
        }
        if (isRefresh || isLoadMore) {
            params.put("page-size", pageSize);
        } else {
            params.put("page-size", size);
            // Load-more goes on after the last page of ten that the first request covered.
            currentPage = size / pageSize;
        }

        // The server is asked for both message types; createNewData treats 1 as a request and 2 as
        // a reply.
        List<Integer> messageType = new ArrayList<>();
        messageType.add(2);
        messageType.add(1);
        params.put("type", messageType);

        // bindToLifecycle ends the subscription with the fragment's lifecycle. Results come back
        // on the main thread because both callbacks change views and the adapter.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .getMessageList(params)
                .compose(this.<MessageResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<MessageResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        hideLoadingView();
                        // Even when the request fails, the list fills from the cache. An empty
                        // list makes the first-load and load-more branches of getDataBaseData read
                        // cached rows, while its refresh branch skips the merge.
                        getDataBaseData(new ArrayList<MessageBean>());

                        // The size is read after the cache fill, so the alert shows only when the
                        // cache was empty too.
                        int oldDataSize = getOldDataSize();
                        if (!isRefresh && !isLoadMore && oldDataSize == 0) {
                            showAlertMessage(e.getDisplayMessage());
                        }

                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);

                            if (oldDataSize == 0) {
                                showAlertMessage(e.getDisplayMessage());
                            }

                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore) {
                            // The cached rows appended just above stay in the list while the
                            // adapter shows the failure state.
                            currentPage -= 1; //如果请求失败恢复页码
                            mAdapter.loadMoreFail();
                            isLoadMore = false;
                        }

                    }

                    @Override
                    public void onNext(MessageResBean resBean) {
                        hideLoadingView();
                        // Every converted row comes back marked as new.
                        List<MessageBean> list = createNewData(resBean.data);
                        int size = list.size();
                        if (!isLoadMore && !isRefresh) {
                            //首次加载
                            if (size == 0) {
                                getDataBaseData(list);
                                if (getOldDataSize() == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                // The rows are shown first and cached afterwards, so the padding
                                // query in getDataBaseData sees only rows cached before this
                                // response.
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                        }

                        if (isRefresh && !isLoadMore) {
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.setEnableLoadMore(true);

                            if (size == 0) {
                                // nothing new and nothing shown: tell the user there is no data
                                if (getOldDataSize() == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                            // Cleared only after getDataBaseData returns, because getDataBaseData
                            // reads isRefresh to pick the merge path and to keep paging open.
                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore) {
                            if (size == 0) {
                                getDataBaseData(list);
                            } else {
                                getDataBaseData(list);
                                insertDataBase(list);
                            }
                            // Cleared after the merge for the same reason: getDataBaseData reads
                            // isLoadMore to choose between appending and replacing.
                            isLoadMore = false;
                        }

                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Turns server items into MessageBeans. Type 1 gets name plus the ask text; type 2 gets the
     * accept text for status 1 or the refuse text for status 0. Any other type or status leaves
     * msg null.
     */
    private List<MessageBean> createNewData(List<MessageResBean.MessageInfo> data) {
        List<MessageBean> list = new ArrayList<>();
        MessageResBean.MessageInfo.UserInfo publisherInfo;
        for (MessageResBean.MessageInfo s : data) {
            MessageBean messageBean = new MessageBean();
            // publisherInfo is dereferenced for every item, so each item must carry it.
            publisherInfo = s.publisherInfo;

            String msg = null;
            long created = s.created_at;
            int type = s.type;
            String name = publisherInfo.name;
            String icon = publisherInfo.icon;
            int sex = publisherInfo.sex;

            switch (type) {
                case 1:
                    msg = name + getString(R.string.ask_friend);
                    break;
                case 2:
                    int status = s.status;
                    if (status == 1)
                        msg = name + getString(R.string.receive_friend);
                    else if (status == 0)
                        msg = name + getString(R.string.refuse_friend);

                    break;
            }

            messageBean.setCreated(created);
            messageBean.setMsg(msg);
            messageBean.setStatus(s.status);
            messageBean.setType(type);
            messageBean.setId(s.id);
            // Every row from the network counts as new; getDataBaseData clears the flag on rows
            // that were shown earlier and on rows read from the cache.
            messageBean.setNew(true);
            messageBean.setName((name == null) ? "" : name);
            messageBean.setIcon(icon);
            messageBean.setSex(sex);

            list.add(messageBean);
        }
        return list;
    }




    /**
     * 这里插入数据
     */
    private void insertDataBase(List<MessageBean> list) {
        // An empty or null list returns before the writable database is opened.
        if (list == null) return;
        if (list.size() == 0) return;

        SQLiteDatabase db = null;
        SQLiteStatement smt = null;
        try {
            db = DatabaseHelper.getHelper(getActivity()).getWritableDatabase();

            // In SQLite, REPLACE INTO swaps out a row that clashes on a unique key instead of
            // failing, so fetching the same message again does not stop the batch.
            smt = db.compileStatement("replace into tb_msg (id,content," +
                    "owner_name,owner_icon,owner_id,type,owner_sex,object_id,created)" +
                    " values(?,?,?,?,?,?,?,?,?)");

            // The whole batch is one transaction. It commits only when setTransactionSuccessful is
            // reached, so an exception partway through rolls back every row and is only printed.
            db.beginTransaction();
            for (MessageBean bean : list) {
                if (bean.getType() == 1) continue;// 去除请求消息

                String msg = bean.getMsg();
                String name = bean.getName();
                String icon = bean.getIcon();
                int sex = bean.getSex();
                String objectID = bean.getObjectID();
                long create = bean.getCreated();

                // The one compiled statement is reused for each row, and each bind overwrites the
                // value from the previous row.
                smt.bindString(1, bean.getId());
                smt.bindString(2, msg);
                smt.bindString(3, (name == null) ? "" : name);
                smt.bindString(4, (icon == null) ? "" : icon);

                //no need to insert the value of owner_id column anymore,
                //so after the binding the @4 column we should skip the @5 column
                smt.bindLong(6, bean.getType());
                smt.bindLong(7, sex);
                smt.bindString(8, (objectID == null) ? "" : objectID);
                smt.bindLong(9, create);
                smt.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (smt != null) {
                smt.close();
            }
            if (db != null) {
                // endTransaction in finally either commits or rolls back. The statement is closed
                // before it.
                db.endTransaction();
            }
        }

    }


    /**
     * Keeps the list visible and puts a text-only message in the loading view, unlike
     * showLoadingView, which hides the list.
     */
    private void showAlertMessage(String msg) {
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(msg);
    }

    private void showLoadingView(String msg) {
        mRefreshLayout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(msg);
    }

    private void hideLoadingView() {
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    /**
     * 这里获取本地数据
     */
    private void getDataBaseData(List<MessageBean> netData) {
        // The size is taken before any deduplication, so the branches below count server rows. The
        // flag is cleared on each call so that only a branch that reads the cache sets it again.
        int size = netData.size();
        isLoadFromDataBase = false;
        // Refresh merge. For example, if rows A and B are shown and the server returns B and C, B
        // is dropped, A and B are marked not new, C is marked new, and the list is re-sorted
        // newest first.
        if (isRefresh && !isLoadMore && size != 0) {
            //下拉刷新 且 有数据
            List<MessageBean> data = mAdapter.getData();
            List<MessageBean> duplicate = new ArrayList<>();

            for (MessageBean from : (List<MessageBean>) data) {
                String fromId = from.getId();
                for (MessageBean to : netData) {
                    if (fromId.equals(to.getId())) {
                        duplicate.add(to);
                        break;
                    }
                }
            }
            if (duplicate.size() != 0) {
                netData.removeAll(duplicate);
            }

            for (MessageBean bean : (List<MessageBean>) data) {
                bean.setNew(false);
            }

            for (MessageBean bean : netData) {
                bean.setNew(true);
            }

            data.addAll(netData);
            // The order is descending by created; equal timestamps compare as 0.
            Collections.sort(data, new Comparator<MessageBean>() {
                @Override
                public int compare(MessageBean lhs, MessageBean rhs) {
                    long c1 = lhs.getCreated();
                    long c2 = rhs.getCreated();
                    if (c1 < c2) return 1;
                    else if (c1 > c2) return -1;
                    return 0;
                }
            });
            // The adapter's own list, now merged and sorted, goes back through setNewData so the
            // whole list is redrawn.
            mAdapter.setNewData(data);
        }

        if (!isLoadMore && !isRefresh) {
            //首次加载: 网络数据不足一页时用本地数据补足
            if (size == 0) {
                isLoadFromDataBase = true;
                // netData is reassigned here, so the final size check counts the cached rows
                // rather than the empty server list.
                netData = messageInfoDao.queryTenData(0, 10, 1);
                for (MessageBean bean : netData) {
                    bean.setNew(false);
                }
                dbSize = netData.size();
                mAdapter.setNewData(netData);
            } else if (size < 10) {
                isLoadFromDataBase = true;
                List<MessageBean> dbData = messageInfoDao.queryTenData(0, 10 - size, 1);
                for (MessageBean bean : dbData) {
                    bean.setNew(false);
                }
                dbSize = dbData.size();
                MessageInfoDao.removeHeld(dbData, netData);
                netData.addAll(dbData);
                mAdapter.setNewData(netData);
            } else {
                // A full server page sets the cache offset to the server count, so later reads
                // from the cache skip that many rows.
                dbSize = size;
                mAdapter.setNewData(netData);
            }
        }

        if (!isRefresh && isLoadMore) {
            /**
             * 上拉加载 ① 断网情景,
             *         ② 有网前提下，因为 只能拿本地数据，所以伪装成没有网络
             *         所以需要加上, isLoadFromDatabase = true
             */
            if (size == 0) {
                // Reads ten cached rows starting at dbSize, drops any whose id is already in the
                // adapter, and advances dbSize only by the rows that are left.
                isLoadFromDataBase = true;
                netData = messageInfoDao.queryTenData(dbSize, 10, 1);

                for (MessageBean bean : netData) {
                    bean.setNew(false);
                }

                List<MessageBean> data = mAdapter.getData();
                List<MessageBean> duplicate = new ArrayList<>();

                for (MessageBean from : netData) {
                    String fromId = from.getId();
                    for (MessageBean to : data) {
                        if (to.getId().equals(fromId)) {
                            duplicate.add(from);
                            break;
                        }
                    }
                }
                netData.removeAll(duplicate);
                dbSize = dbSize + netData.size();

                mAdapter.addData(netData);

            } else if (size < 10) {
                isLoadFromDataBase = true;
                // A short server page is padded with up to 10 - size cached rows from dbSize;
                // unlike the branch above, there is no id check here.
                List<MessageBean> dbData = messageInfoDao.queryTenData(dbSize, 10 - size, 1);
                for (MessageBean bean : dbData) {
                    bean.setNew(false);
                }

                dbSize += dbData.size();
                netData.addAll(dbData);
                mAdapter.addData(netData);
            } else {
                dbSize += size;
                mAdapter.addData(netData);
            }
        }

        // The size tested here is the list after deduplication or padding, so a full server page
        // that lost duplicates still ends paging. A refresh does not end paging, so older pages
        // can still load afterwards.
        if (netData.size() < 10) {
            //if the size of data add to the adapter is less than 10, we should tell the consumer
            isLoadMoreEnd = !isRefresh;
            //no more data
            if (isRefresh) {
                mAdapter.loadMoreComplete();
            } else {
                mAdapter.loadMoreEnd();
            }
        } else {
            // A full list of ten or more keeps paging open for the next scroll.
            isLoadMoreEnd = false;
            mAdapter.loadMoreComplete();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The position is stored on the bean so the response callbacks can redraw the same row.
        switch (view.getId()) {
            case R.id.accept_btn:
                //当前页面同意
                MessageBean messageBean = mAdapter.getItem(position);
                if (messageBean != null) {
                    messageBean.setPosition(position);
                    messageBean.setAction(1);//同意
                    responseMessage(messageBean, false);
                }
                break;
            case R.id.tv_delete:
                messageBean = mAdapter.getItem(position);
                if (messageBean == null) return;
                // A row whose action is already 1 is removed without a request; any other row
                // first sends action 0 to the server.
                if (messageBean.getAction() != 1) {
                    messageBean.setAction(0);//删除
                    responseMessage(messageBean, true);//删除(拒绝)，请求网络
                }
                // The row leaves the adapter and the cache at once, without waiting for the
                // server's reply.
                mAdapter.remove(position);
                messageInfoDao.deletedByMessageID(messageBean.getId());
                if(mAdapter.getData().size() == 0){
                    showAlertMessage(getString(R.string.no_more_data));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the row as loading and redraws it before the request, so it shows progress while the
     * call is pending.
     */
    private void responseMessage(final MessageBean messageBean, final boolean isDelete) {
        messageBean.setLoading(true);
        final int position = messageBean.getPosition();
        mAdapter.notifyItemChanged(position);

        HashMap<String, Object> params = new HashMap<>();
        // The message id must be a numeric string; Integer.parseInt throws NumberFormatException
        // otherwise.
        int receiveID = Integer.parseInt(messageBean.getId());
        params.put("mid", receiveID);

        params.put("action", messageBean.getAction());

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .responseMessage(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        // A failure resets the row's flags and sets its action back to 0, so
                        // deleting the row afterwards still sends a request.
                        messageBean.setLoading(false);
                        messageBean.setRefuse(false);
                        messageBean.setAccept(false);
                        messageBean.setAction(0);

                        int position = messageBean.getPosition();
                        if (mAdapter != null)
                            mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // A delete needs no further UI work because onItemChildClick has already
                        // removed the row.
                        if (isDelete) return;
                        isResponseFriendAdd = (messageBean.getAction() == 1);
                        int action = messageBean.getAction();
                        int position = messageBean.getPosition();
                        messageBean.setLoading(false);

                        // Accept and refuse both save the updated bean through the DAO; they
                        // differ only in the accept and refuse flags.
                        if (action == 1) {
                            messageBean.setAccept(true);
                            messageBean.setRefuse(false);
                            messageInfoDao.add(messageBean);
                        } else {
                            messageBean.setAccept(false);
                            messageBean.setRefuse(true);
                            messageInfoDao.add(messageBean);
                        }
                        if (mAdapter != null)
                            mAdapter.notifyItemChanged(position);

                        // Only a successful accept posts the friend event, and the flag is cleared
                        // right after posting.
                        if (isResponseFriendAdd) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.friend.add.delete"));
                            isResponseFriendAdd = false;
                        }

                        // Sends a broadcast with the action "com.ipdvhero.refresh.notify" and the
                        // answered message's id as the "mid" extra.
                        Intent intent = new Intent();
                        intent.setAction("com.ipdvhero.refresh.notify");
                        intent.putExtra("mid", messageBean.getId());
                        mActivity.sendBroadcast(intent);
                    }
                });
    }
}

/*
 * Shows a paged list of comment and like messages (types 3, 4, 9 and 10) by merging server pages
 * with rows cached in the local tb_msg table. initView registers with EventBus, reads the optional
 * "count" argument and calls initData; the first load, swipe refresh and load-more all go through
 * getMessage, steered by the isRefresh and isLoadMore flags that its callbacks and getDataBaseData
 * also branch on. Server messages are turned into beans by createNewData, merged with database
 * rows and pushed into the adapter by getDataBaseData, and written back by insertDataBase. Once
 * server data falls short of a page, load-more reads the database instead, using dbSize as its
 * offset.
 */
package com.elmeto.ipdvhero.message.fragment;

import android.content.Intent;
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
import com.elmeto.ipdvhero.me.PictureInfoActivity;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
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
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

public class MyCommentMsgFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private MyCommentMsgAdapter mAdapter;
    private CommonTitleBar mCommonTitleBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private MyLoadingView myLoadingView;
    /**
     * 1-based server page for the next request; getMessage sets it to the last page covered by the
     * first load, and a failed load-more steps it back.
     */
    private int currentPage;
    /**
     * Offset passed to queryTenData on load-more; the first load sets it and each load-more adds
     * the number of rows it took.
     */
    private int dbSize = 0;
    /**
     * Both flags false means the first load; each is cleared once a refresh or load-more response
     * has been handled.
     */
    private boolean isRefresh;
    private boolean isLoadMore;
    /**
     * Once set, every later load-more ends the list without a request.
     */
    private boolean isLoadMoreEnd = false;
    private final int pageSize = 10;
    private MessageInfoDao messageInfoDao;
    //标记是否是从数据库加载的数据
    private boolean isLoadFromDataBase = false;
    /**
     * Message count from the "count" argument, or -1 when absent; the first load widens its
     * page-size to cover it.
     */
    private int commentCount = -1;

    @Subscribe
    public void onServiceEvent(EventBusEvent busEvent){
        String event = busEvent.getEvent();
        // Both events carry the id of the deleted video or picture as their extra, and every row
        // pointing at it is removed.
        switch (event) {
            //视频已经被删除了
            case "com.elmeto.ipdvhero.videoinfo.video.noexist":
                String vId = (String) busEvent.getExtra();
                refreshById(vId);
                break;
            case "com.elmeto.ipdvhero.picinfo.picture.noexist":
                String pId = (String) busEvent.getExtra();
                refreshById(pId);
                break;
            default:
                break;
        }
    }

    /**
     * Matches are collected first and removed afterwards, since removing from the list inside the
     * for-each would throw ConcurrentModificationException. The database is changed only when
     * something matched, but the adapter is notified and the empty message checked either way.
     */
    private void refreshById(String objectId) {
        //数据库删除（以及runtime删除）该条数据,刷新ui
        List<MessageBean> data = mAdapter.getData();
        List<MessageBean> temp = new ArrayList<>();
        for (MessageBean bean: data) {
            if (objectId.equals(bean.getObjectID())) {
                temp.add(bean);
            }
        }
        if (temp.size() != 0) {
            data.removeAll(temp);
            messageInfoDao.deletedByObjectID(objectId);
        }
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getData().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Shows only text in the loading view and keeps the list visible, unlike showLoadingView,
     * which hides the list while loading.
     */
    private void showAlertMessage(String message) {
        myLoadingView.setVisibility(View.VISIBLE);
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(message);
    }

    private void showLoadingView(String msg) {
        myLoadingView.setVisibility(View.VISIBLE);
        mRefreshLayout.setVisibility(View.GONE);
        myLoadingView.showLoadingView(msg);
    }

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
        // The check avoids a second register call, which EventBus rejects with an exception for an
        // already registered subscriber.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        AppRedDotUtil.getInstance().consumeCommentRedDot();
        Bundle arguments = getArguments();
        if (arguments != null) {
            commentCount = arguments.getInt("count");
        }

        mCommonTitleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);

        List<MessageBean> list = new ArrayList<>();
        messageInfoDao = UserLoad.getInstance().getmMessageInfoDao();
        LinearLayoutManager inear = new LinearLayoutManager(mActivity);
        inear.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(inear);
        // The adapter starts empty; getDataBaseData later fills it with setNewData and addData.
        mAdapter = new MyCommentMsgAdapter(R.layout.message_need_handle, list);
        mRecyclerView.setAdapter(mAdapter);
        //信使
        EventBus.getDefault().post(new EventBusEvent("CLEAR_MSG_COMMENT"));
        // Runs last because the response path uses mAdapter, messageInfoDao and the views found
        // above.
        initData();
    }

    @Override
    protected void setListener() {
        mCommonTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
        mRefreshLayout.setOnRefreshListener(this);
        // The adapter asks for more when mRecyclerView scrolls to the end of the list.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, mRecyclerView);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    // The row leaves the adapter first, then its tb_msg row is deleted by message
                    // id, and the empty message is shown if nothing is left.
                    case R.id.tv_delete:
                        //sql删除message表里的数据
                        MessageBean item = mAdapter.getItem(position);
                        mAdapter.remove(position);
                        if (item != null) {
                            messageInfoDao.deletedByMessageID(item.getId());
                        }
                        if (mAdapter.getData().size() == 0) {
                            showAlertMessage(getString(R.string.no_more_data));
                        }
                        break;
                    case R.id.layout_content:
                        // Types 3 and 9 open the video screen with the object id under "vid", 4
                        // and 10 open the picture screen under "id"; any other type does nothing.
                        MessageBean bean = (MessageBean) adapter.getData().get(position);
                        int type = bean.getType();
                        if (type == 3 || type == 9) {
                            String videoId = bean.getObjectID();
                            Bundle args = new Bundle();
                            args.putString("vid", videoId);
                            Intent requestIntent = new Intent(mActivity, VideoInfoActivity.class);
                            requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            requestIntent.putExtra("bundle", args);
                            mActivity.startActivity(requestIntent);
                        } else if (type == 4 || type == 10){
                            String pictureId = bean.getObjectID();
                            Bundle args = new Bundle();
                            args.putString("id", pictureId);
                            Intent requestIntent = new Intent(mActivity, PictureInfoActivity.class);
                            requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            requestIntent.putExtra("bundle", args);
                            mActivity.startActivity(requestIntent);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in initView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Load-more is enabled again by both the success and error callbacks; clearing isLoadMore
     * sends those callbacks into their refresh branch.
     */
    private void refresh() {
        mRefreshLayout.setRefreshing(true);
        mAdapter.setEnableLoadMore(false);//这里的作用是防止下拉刷新的时候还可以上拉加载
        isRefresh = true;
        isLoadMore = false;
        getMessage();
    }

    /**
     * Page 1 with both flags cleared makes getMessage take the first-load path and show the
     * loading view.
     */
    private void initData() {
        isLoadMore = false;
        isRefresh = false;
        currentPage = 1;
        getMessage();
    }

    /**
     * The page advances before the request, and onError steps it back. In database mode an empty
     * list makes getDataBaseData query from offset dbSize, while currentPage still advances.
     */
    private void loadMore() {
        if (isLoadMoreEnd) {
            mAdapter.loadMoreEnd();
            return;
        }
        currentPage += 1;
        isRefresh = false;
        isLoadMore = true;
        if(isLoadFromDataBase) {
            //从数据库拿
            List<MessageBean> list = new ArrayList<>();
            getDataBaseData(list);
        } else {
            getMessage();
        }
    }

    private int getOldDataSize() {
        return mAdapter.getData().size();
    }

    /**
     * First load asks for max(10, commentCount) rows from page 1, rounded up to a multiple of
     * pageSize, e.g. count 25 gives page-size 30, and currentPage becomes the last page it covers.
     * Refresh always asks for page 1 and load more for currentPage, both with pageSize 10.
     */
    private void getMessage() {
        //page page-size
        int size = 10;
        // Only the first load uses size; refresh and load-more send pageSize.
        if(isRefresh || isLoadMore) {
            size = -1;
        } else {
            showLoadingView(getString(R.string.loading));
            size = 10;
            if(commentCount != -1 && commentCount > size) {
                // With count 11, (11 + 9) / 10 * 10 gives 20, so page-size is 20 and currentPage
                // becomes 2. A count of 10 or less keeps 10 because of the greater-than check.
                size = (commentCount + pageSize - 1) / pageSize * pageSize;
            }
        }
        HashMap<String,Object> map = new HashMap<>();
        if(isRefresh) {
            map.put("page",1);
        } else {
            map.put("page",currentPage);
        }
        if(!isRefresh && !isLoadMore) {
            map.put("page-size",size);
            currentPage = size / pageSize;
        } else
            map.put("page-size",pageSize);
        // Only the four types that createNewData turns into text are requested.
        List<Integer> type = new ArrayList<>();
        type.add(3);
        type.add(4);
        type.add(9);
        type.add(10);
        map.put("type",type);
        // The request is bound to the fragment lifecycle and its results are delivered on the main
        // thread, where the callbacks touch views.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getMessageList(map).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<MessageResBean>() {
            @Override
            protected void onError(ApiException ex) {
                // getDataBaseData still runs with an empty list, so a first load shows up to
                // pageSize cached rows and a load-more takes the next cached rows from dbSize; a
                // refresh with an empty list changes nothing.
                hideLoadingView();

                //从数据库获取数据
                List<MessageBean> dataFromDb = new ArrayList<>();
                getDataBaseData(dataFromDb);
                int oldDataSize = getOldDataSize();
                //初次加载failed
                //如果此时数据库里面也没有数据，那么就显示空白视图
                if(!isRefresh && !isLoadMore && oldDataSize == 0) {
                    // The error text replaces the list only when the database gave no rows either.
                    showAlertMessage(ex.getDisplayMessage());
                }
                //刷新failed
                if(isRefresh && !isLoadMore) {
                    mRefreshLayout.setRefreshing(false);
                    mAdapter.setEnableLoadMore(true);
                    if(oldDataSize == 0) {
                        showAlertMessage(ex.getDisplayMessage());
                    }
                    isRefresh = false;
                }
                //上拉failed
                if(!isRefresh && isLoadMore) {
                    // Stepping back makes the next pull ask for the same server page again.
                    currentPage -= 1;
                    mAdapter.loadMoreFail();
                    isLoadMore = false;
                }
            }

            @Override
            public void onNext(MessageResBean resBean) {
                hideLoadingView();
                //我需要先去server 拿数据，然后整理格式，这里作为参数传进入的数据
                List<MessageBean> data = createNewData(resBean.data);
                // size counts only server rows. getDataBaseData may append database rows to data
                // before insertDataBase runs, so cached rows merged into a short page are written
                // back too.
                int size = data.size();
                //初次加载
                if(!isLoadMore && !isRefresh) {
                    // An empty first server page fills the list from the database alone and writes
                    // nothing.
                    if(size == 0) {
                        //从数据库中取出10条数据，数据库如果没有10条那么就有多少取多少
                        getDataBaseData(data);
                        //如果取出数据后oldDataSize还是0，难免有些尴尬
                        int oldDataSize = getOldDataSize();
                        if (oldDataSize == 0) {
                            showAlertMessage(getString(R.string.no_more_data));
                        }
                        //如果从database取出了数据，我们就不用插入本地数据库了
                    } else {
                        getDataBaseData(data);
                        insertDataBase(data);
                    }
                }
                //刷新
                if(isRefresh && !isLoadMore) {
                    mRefreshLayout.setRefreshing(false);
                    mAdapter.setEnableLoadMore(true);
                    // A refresh with no server rows keeps the current list and only checks whether
                    // it is empty.
                    if (size == 0) {
                        int oldDataSize = getOldDataSize();
                        if (oldDataSize == 0) {
                            showAlertMessage(getString(R.string.no_more_data));
                        }
                    } else{
                        getDataBaseData(data);
                        insertDataBase(data);
                    }

                    isRefresh = false;
                }
                //上拉
                if(!isRefresh && isLoadMore) {
                    // An empty server page makes getDataBaseData continue from the database at
                    // offset dbSize.
                    if (size == 0) {
                        getDataBaseData(data);
                    } else {
                        getDataBaseData(data);
                        insertDataBase(data);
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
     * Every result is marked new. The object id comes from the video id for types 3 and 9 and from
     * the picture id for 4 and 10, and msg is the publisher name followed by the matching string;
     * for any other type, msg stays null and no object id is set.
     */
    private List<MessageBean> createNewData(List<MessageResBean.MessageInfo> data) {
        List<MessageBean> result = new ArrayList<>();

        for (MessageResBean.MessageInfo messageInfo : data) {
            MessageBean bean = new MessageBean();

            MessageResBean.MessageInfo.UserInfo userInfo = messageInfo.publisherInfo;
            bean.setCreated(messageInfo.created_at);

            int type = messageInfo.type;
            String fromName = userInfo.name;
            String icon = userInfo.icon;
            int sex = userInfo.sex;
            String msg = null;
            if (type == 3) {
                if (messageInfo.extra != null) {
                    bean.setObjectID(messageInfo.extra.vid);
                }
                msg = fromName + getString(R.string.comment_video);
            } else if (type == 4) {
                if (messageInfo.extra != null) {
                    bean.setObjectID(messageInfo.extra.pid);
                }
                msg = fromName + getString(R.string.comment_picture);
            } else if (type == 10) {
                if (messageInfo.extra != null) {
                    bean.setObjectID(messageInfo.extra.pid);
                }
                msg = fromName + getString(R.string.like_message_picture);
            } else if (type == 9) {
                if (messageInfo.extra != null) {
                    bean.setObjectID(messageInfo.extra.vid);
                }
                msg = fromName + getString(R.string.like_message_video);
            }

            bean.setMsg(msg);
            bean.setStatus(messageInfo.status);
            bean.setType(type);
            bean.setId(messageInfo.id);
            bean.setNew(true);
            if(fromName == null) fromName = "";
            bean.setName(fromName);
            bean.setIcon(icon);
            bean.setSex(sex);
            result.add(bean);
        }
        return result;
    }

    /**
     * All rows go through one compiled replace statement inside one transaction. endTransaction in
     * finally commits only if setTransactionSuccessful was reached, so an exception on any row
     * rolls back the whole batch and is only printed.
     */
    private void insertDataBase(List<MessageBean> data) {
        if(data != null && data.size() > 0) {
            SQLiteDatabase db = null;
            SQLiteStatement sqLiteStatement = null;
            try {
                DatabaseHelper helper = DatabaseHelper.getHelper(getActivity());
                db = helper.getWritableDatabase();
                String sql = "replace into tb_msg " +
                        "(id,content,owner_name,owner_icon,owner_id,type,owner_sex," +
                        "object_id,created)"
                        + " values(?,?,?,?,?,?,?,?,?)";
                sqLiteStatement = db.compileStatement(sql);
                db.beginTransaction();
                for (MessageBean info : data) {
                    String msg = info.getMsg();
                    String name = info.getName();
                    String icon = info.getIcon();
                    int sex = info.getSex();
                    String objectID = info.getObjectID();
                    long created = info.getCreated();

                    sqLiteStatement.bindString(1, info.getId());
                    sqLiteStatement.bindString(2, msg);
                    // Null name, icon and object id become empty strings, because bindString
                    // throws on null.
                    if(name == null) name = "";
                    sqLiteStatement.bindString(3, name);
                    if(icon == null) icon = "";
                    sqLiteStatement.bindString(4, icon);

                    sqLiteStatement.bindLong(6, info.getType());
                    sqLiteStatement.bindLong(7, sex);
                    if(objectID == null) objectID = "";
                    sqLiteStatement.bindString(8, objectID);

                    sqLiteStatement.bindLong(9, created);

                    sqLiteStatement.executeInsert();

                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * netData is the server page converted to beans; this merges it with database rows by the
     * current flags and pushes the result into the adapter.
     */
    private void getDataBaseData(List<MessageBean> netData) {
        int netDataSize = netData.size();
        isLoadFromDataBase = false;

        //刷新
        if(isRefresh && !isLoadMore) {
            //现在的数据里面有多少已经隐藏了
            if (netDataSize != 0) {
                // On refresh, existing rows lose their new mark and the fetched rows not already
                // shown are merged in. A refresh that returns nothing leaves the list unchanged.
                List<MessageBean> chain = mAdapter.getData();
                // On refresh, rows already shown lose their new mark before fetched rows not
                // already held are appended.
                for (MessageBean innerBean: chain) {
                    innerBean.setNew(false);
                }
                MessageInfoDao.removeHeld(netData, chain);
                chain.addAll(netData);
                // Newest first by created: beans created at 200 and 100 sort as 200, then 100, and
                // equal times compare as 0.
                Collections.sort(chain, new Comparator<MessageBean>() {
                    @Override
                    public int compare(MessageBean bean, MessageBean t1) {
                        long start = bean.getCreated();
                        long end = t1.getCreated();
                        if (start < end) {
                            return 1;
                        } else if (start > end) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                // The adapter's own list, changed in place, is handed back to it.
                mAdapter.setNewData(chain);
            }
        }
        //初次载入
        if(!isLoadMore && !isRefresh) {
            // An empty server page on first load takes up to pageSize cached rows from offset 0,
            // all shown as not new.
            if(netDataSize == 0) {
                isLoadFromDataBase = true;
                //从数据库拿pageSize条，但是拿不到的时候，就有多少拿多少
                netData = messageInfoDao.queryTenData(0, pageSize,3);
                for (MessageBean innerBean: netData) {
                    innerBean.setNew(false);
                }
                dbSize = netData.size();
                mAdapter.setNewData(netData);
            } else if(netDataSize < pageSize) {
                isLoadFromDataBase = true;
                //从数据库拿pageSize - netDataSize多条数据，但事拿不到的时候，就有多少拿多少
                List<MessageBean> data1 = messageInfoDao.queryTenData(0, pageSize - netDataSize, 3);
                for (MessageBean innerBean: data1) {
                    innerBean.setNew(false);
                }
                dbSize = data1.size();
                // Rows the server page already holds (stored on an earlier visit) are not added
                // again.
                MessageInfoDao.removeHeld(data1, netData);
                netData.addAll(data1);
                mAdapter.setNewData(netData);
            } else {
                dbSize = netDataSize;
                mAdapter.setNewData(netData);
            }
            // With fewer than pageSize rows shown, say 7, the list is already complete and
            // load-more is hidden.
            if(getOldDataSize() < pageSize) {
                //隐藏上拉
                mAdapter.loadMoreEnd(false);
            }
        }
        //上拉
        if(!isRefresh && isLoadMore) {
            // Cached rows whose id is already listed are dropped, and dbSize grows only by the
            // rows added: with dbSize 10 and 10 rows returned, 3 of them listed, 7 are added and
            // dbSize becomes 17.
            if(netDataSize == 0) {
                //从数据库拿pageSize条，但是拿不到的时候，就有多少拿多少
                isLoadFromDataBase = true;
                netData = messageInfoDao.queryTenData(dbSize, pageSize,3);
                for (MessageBean innerBean: netData) {
                    innerBean.setNew(false);
                }
                //去掉列表里已经存在的数据
                List<MessageBean> temp = new ArrayList<>();
                List<MessageBean> old = mAdapter.getData();
                for (MessageBean tempData: netData) {
                    String id = tempData.getId();
                    for (MessageBean oldData : old) {
                        if (oldData.getId().equals(id)) {
                            temp.add(tempData);
                            break;
                        }
                    }
                }
                netData.removeAll(temp);
                dbSize += netData.size();
                mAdapter.addData(netData);

            } else if(netDataSize < pageSize) {
                // A server page of 6 with dbSize 10 queries up to 4 cached rows from offset 10 and
                // appends them after the server rows.
                isLoadFromDataBase = true;
                List<MessageBean> data1 = messageInfoDao.queryTenData(dbSize, pageSize - netDataSize, 3);
                for (MessageBean innerBean: data1) {
                    innerBean.setNew(false);
                }
                dbSize += data1.size();
                netData.addAll(data1);
                mAdapter.addData(netData);

            } else {
                dbSize += netDataSize;
                mAdapter.addData(netData);

            }
            // If neither source added anything, isLoadMoreEnd makes later pulls end at once;
            // otherwise loadMoreComplete lets the next pull trigger.
            if(netData.size() == 0) {
                //数据库也没有，网络也没有，停靠在最后
                isLoadMoreEnd = true;
                mAdapter.loadMoreEnd();
            } else {
                mAdapter.loadMoreComplete();
            }
        }
    }

}

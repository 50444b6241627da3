/*
 * Shows a private-message conversation between the signed-in user and one other user (toID) in a
 * RecyclerView backed by showList. Pages of letters come from the server in getLettersByUid.
 * dealData merges them into the list and the adapter, and getDataBaseData tops up a short page
 * with rows from the local tb_letter table before insertDataBase stores the fetched page. Pulling
 * down increments page to fetch older letters. A sent letter is echoed locally only after the
 * server accepts it, and letters broadcast under LETTER_ACTIVITY_UPDATE are appended as they
 * arrive. page, netDataSize, dbSize, isRefereshing and showList are shared across these steps, so
 * the order of calls in the response handler matters.
 */
package com.elmeto.ipdvhero.private_letter.letter_list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.BelnoVia.bean.LetterInfo;
import com.BelnoVia.bean.LetterInfoDao;
import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.BelnoVia.database.DatabaseHelper;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.account.SensitivewordFilter;
import com.elmeto.ipdvhero.retrofit.bean.LetterResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.text_watcher.MyTextWatcher;
import com.elmeto.ipdvhero.utils.ActivityUtils;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Chat screen for one conversation; it also handles the send button's clicks through onClick.
 */
public class LetterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * pageSize is fixed at 10 and is used in three places: as the request's page-size, as the
     * limit for local queries and as the scroll target after a later page loads.
     */
    public LetterActivity() {
        this.pageSize = 10;
        this.netDataSize = 0;
        this.dbSize = 0;
        this.id = 0;
    }
    /**
     * Message input. Its text is checked by myTextWatcher, and it is cleared before each send.
     */
    private EditText mInputMsg;
    private Button send;

    //聊天内容展示列表的适配器
    private LetterAdapter mLetterAdapter;
    //聊天内容展示列表的布局管理器
    private WrapContentLinearLayoutManager myLayoutManager;

    //系统广播接收器
    private MyReceiver myReceiver;

    //监听输入框的类
    private MyTextWatcher myTextWatcher;

    //私信用户的id
    private String toID;
    //本用户的id
    private String userID;
    /**
     * Signed-in user's record from UserDao. Its name, icon and id fill in letters that this user
     * sent.
     */
    private User user;

    //列表数据集合，数据来源是网络，之后不一样的数据又出现在显示数据集合中
    private List<LetterInfo> list = new ArrayList<>();
    //列表显示数据集合
    private List<LetterInfo> showList = new ArrayList<>();
    //消息的数据库操作类
    private LetterInfoDao mLetterInfoDao;
    //加载是否结束标志
    private boolean isLoading = false;
    //刷新是否结束标志
    private boolean isRefereshing = false;
    //页数
    private int page = 1;
    /**
     * Fixed page length, both for server pages and for the number of local rows wanted.
     */
    private final int pageSize;
    //网络数据集合大小
    private int netDataSize;
    //数据库数据集合大小
    private int dbSize;
    //本地消息唯一标志
    private int id;
    /**
     * Pull-down control. Its refreshing spinner is turned off in both the success and the error
     * path of getLettersByUid.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before getLettersByUid, because the request needs toID and the
        // response handler needs user and mLetterAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter);
        // Registration is checked first, so recreating the screen never registers this instance
        // twice. onDestroy undoes it the same way.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Paired with ActivityUtils.remove in onDestroy.
        ActivityUtils.add(this);
        initView();
        //加载数据
        getLettersByUid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics page tracking; each onResume is matched by onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * @return 系统广播接收器的过滤器
     */
    private IntentFilter getFilter() {
        // Only the conversation-update action is accepted, and MyReceiver checks for it again.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConstantPool.LETTER_ACTIVITY_UPDATE);
        return filter;
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        // Steps to the next, older page. If the request fails, onError steps page back, so the
        // next pull retries the same page.
        page++;
        getLettersByUid();
    }


    /**
     * 初始化视图的方法
     */
    private void initView() {
        // The peer id can arrive either inside a "bundle" extra or as a top-level "talkUserID"
        // extra. The bundle form wins when present.
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null)
            toID = bundle.getString("talkUserID");
        else
            toID = intent.getStringExtra("talkUserID");
        // toID is stored in preferences here. It is written before any data loads.
        PreferencesUtil.setPrivateLetterToID(toID);
        View rootView = findViewById(R.id.rootView);
        UserLoad userLoadInstance = UserLoad.getInstance();
        mLetterInfoDao = userLoadInstance.getmLetterInfoDao();
        UserDao userDao = userLoadInstance.getmUserDao();
        // Current user id from preferences. The matching User row is then read locally, and onNext
        // compares each letter's publisher against this id.
        userID = PreferencesUtil.getUserId();;
        user = userDao.queryUser(userID);
        myReceiver = new MyReceiver();
        // Receiver for incoming letters. onDestroy unregisters it, ignoring any exception.
        SystemUtil.registerAppReceiver(this, myReceiver, getFilter());
        CommonTitleBar ct_settings = (CommonTitleBar) findViewById(R.id.ct_settings);
        ct_settings.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.talk_part);
        // Pulling down never reloads page 1: it calls loadMoreData, which asks for the next page
        // number.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadMoreData();
            }
        });
        //聊天内容展示的列表
        RecyclerView msgList = (RecyclerView) findViewById(R.id.msg_list);
        mInputMsg = (EditText) findViewById(R.id.input_text);
        // Vertical, not reversed. Oldest-to-newest order therefore depends on the lists being
        // reversed before they reach the adapter.
        myLayoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        myLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);//设置为垂直布局，这也是默认的
        msgList.setLayoutManager(myLayoutManager);
        mLetterAdapter = new LetterAdapter(this, showList);
        // Tapping outside the message bubbles hides the soft keyboard, if the input and the
        // service are available.
        mLetterAdapter.setOutSideListener(new LetterAdapter.MyOutSideClickListener() {
            @Override
            public void onOutSideClick() {
                InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (mInputMsg != null && imm != null)
                imm.hideSoftInputFromWindow(mInputMsg.getWindowToken(), 0);
            }
        });
        msgList.setAdapter(mLetterAdapter);
        // Listens only to scroll-state changes. onScrolled just defers to the superclass.
        msgList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                   /*
                    * RecyclerView.canScrollVertically(direction)的返回值为false的时候，表示不能往上滚动，即代表到顶部了；
                    * RecyclerView.canScrollVertically(-1)的值表示是否能向上滚动，false表示已经滚动到顶部
                    * RecyclerView.canScrollVertically(1)的值表示是否能向下滚动，false表示已经滚动到底部
                    */
                boolean canScrollVertically = recyclerView.canScrollVertically(-1);
                // With -1 false, the list is at its top; with 1 false, it is at its bottom. When
                // both are false the content fits on screen, so the method returns early.
                boolean canScrollVertically1 = recyclerView.canScrollVertically(1);
                if (!canScrollVertically && !canScrollVertically1)
                    return;
                if (!canScrollVertically1 && isRefereshing) {
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        // The send button starts disabled. The text watcher turns it on whenever the reported
        // count is above zero and off at zero.
        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(this);
        send.setEnabled(false);
        SensitivewordFilter instance = SensitivewordFilter.getInstance(getApplicationContext());
        // The watcher is given the sensitive-word filter. Its judgeText result is checked again in
        // onClick before sending.
        myTextWatcher = new MyTextWatcher(mInputMsg, 3, instance);
        myTextWatcher.setListener(new MyTextWatcher.InputTextListener() {
            @Override
            public void inputText(int count) {
                if (send == null) {
                    return;
                }
                if (count > 0) {
                    send.setEnabled(true);
                } else {
                    send.setEnabled(false);
                }
            }
        });
        // Installs the keyboard listener, which scrolls msgList as the visible window height
        // changes.
        controlKeyboardLayout(rootView, msgList);
    }

    /**
     * 从网络获取私信信息
     */
    private void getLettersByUid() {
        // While isRefereshing is set, page 1 is requested no matter what page holds; otherwise the
        // current page is sent.
        HashMap<String, Object> params = new HashMap<>();
        if (isRefereshing)
            params.put("page", 1);
        else
            params.put("page", page);
        params.put("page-size", pageSize);
        params.put("tuid", toID);
        // bindToLifecycle ties the request to this activity's lifecycle. observeOn moves the
        // callbacks to the main thread so they can touch views and the adapter.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getLetterList(params)
                .compose(this.<LetterResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LetterResBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Stops the pull-down spinner whether the request fails or succeeds.
                        if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Undoes loadMoreData's increment only for a later page that is not a
                        // refresh. Example: a failed page 3 sets page back to 2, so the next pull
                        // asks for 3 again.
                        if (!isRefereshing && page > 1)
                            page--;
                        isLoading = false;
                        isRefereshing = false;
                    }

                    @Override
                    public void onNext(LetterResBean letterResBean) {
                        if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                        // With an empty page, netDataSize becomes 0 and the flags reset. Nothing
                        // is added to the list and no local rows are read in this branch.
                        if (letterResBean.data.list.size() == 0) {
                            netDataSize = 0;
                            isLoading = false;
                            isRefereshing = false;
                        } else {
                            List<LetterInfo> netList = new ArrayList<>();
                            // The response's publisher block carries one name, icon and id. These
                            // are applied to every letter in the page that this user did not send.
                            LetterResBean.LetterInfo.Publisher publisher = letterResBean.data.publisher;
                            String publisherName = publisher.name;
                            String icon = publisher.icon;
                            String publisherID = publisher.id;
                            for (LetterResBean.LetterInfo.ListLetter listLetter : letterResBean.data.list) {
                                String content = listLetter.content;
                                String id = listLetter.id;
                                long created = listLetter.created_at;
                                String publisher1 = listLetter.publisher;
                                LetterInfo letterInfo = new LetterInfo();
                                // A letter whose publisher equals this user's id is marked as sent
                                // by me (meSend 1) and uses this user's name and icon. Any other
                                // letter uses the publisher block and meSend 0.
                                if  (publisher1.equals(userID)) {
                                    letterInfo.setUserName(user.getUsername());
                                    letterInfo.setUserID(userID);
                                    letterInfo.setUserIcon(user.getHeadPhotoAdr());
                                    letterInfo.setMeSend(1);
                                } else {
                                    letterInfo.setUserName(publisherName);
                                    letterInfo.setUserID(publisherID);
                                    letterInfo.setUserIcon(icon);
                                    letterInfo.setMeSend(0);
                                }
                                letterInfo.setLetterID(id);
                                letterInfo.setLetterContent(content);
                                letterInfo.setCreated(created);
                                netList.add(letterInfo);
                            }
                            // Order matters here. netDataSize must be set before getDataBaseData,
                            // which reads it to decide how many local rows to pull. dealData runs
                            // first so those rows are de-duplicated against the updated showList.
                            // Storing the page afterwards keeps it out of that local read and out
                            // of dbSize.
                            netDataSize = netList.size();
                            dealData(netList);
                            getDataBaseData();
                            isLoading = false;
                            isRefereshing = false;
                            insertDataBase(netList);
                        }
                    }
                });
    }

    /**
     * 消息插入数据库
     *
     * @param list
     */
    private void insertDataBase(List<LetterInfo> list) {
        // A null or empty list returns before any database work is done.
        if (list == null || list.size() <= 0) {
            return;
        }
        SQLiteDatabase sdb = null;
        SQLiteStatement statement = null;
        try {
            // SQLite REPLACE removes any row that conflicts on a unique or primary key before
            // inserting. Re-saving a letter with the same key therefore overwrites it.
            sdb = DatabaseHelper.getHelper(this).getWritableDatabase();
            String sql = "replace into tb_letter (id,userID,userName,userIcon,letterContent,created,isMeSend) values(?,?,?,?,?,?,?)";
            statement = sdb.compileStatement(sql);
            // 注意，插入的后面的values，需要和前面的列对应，否则报错
            // 开启事务
            sdb.beginTransaction();
            // These locals shadow the field userID, so inside this loop userID is each letter's
            // sender, not the signed-in user.
            String letterID, userID , userName, userIcon, letterContent;
            long created, isMe;
            Iterator<LetterInfo> iterator = list.iterator();
            LetterInfo next;
            // A single compiled statement is rebound and executed for each letter inside one
            // transaction.
            while (iterator.hasNext()) {
                next = iterator.next();
                letterID = next.getLetterID();
                userID = next.getUserID();
                userName = next.getUserName();
                userIcon = next.getUserIcon();
                letterContent = next.getLetterContent();
                created = next.getCreated();
                isMe = next.isMeSend();
                // Columns 3 to 5 fall back to an empty string when null. letterID and userID are
                // bound exactly as given.
                statement.bindString(1, letterID);
                statement.bindString(2, userID);
                // Android's bindString rejects null, so name, icon and content are replaced with
                // empty strings.
                statement.bindString(3, userName == null ? "" : userName);
                statement.bindString(4, userIcon == null ? "" : userIcon);
                statement.bindString(5, letterContent == null ? "" : letterContent);
                statement.bindLong(6, created);
                statement.bindLong(7, isMe);
                statement.executeInsert();
            }
            // 设置事务标志为成功，当结束事务时就会提交事务
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception skips setTransactionSuccessful. endTransaction in finally then rolls
            // back every row of this batch.
            e.printStackTrace();
        } finally {
            // endTransaction commits only when the transaction was marked successful; otherwise it
            // rolls back.
            if (sdb != null) {
                sdb.endTransaction(); // 结束事务
            }
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * 对网络获取数据进行处理、分流
     *
     * @param netList
     */
    private void dealData(List<LetterInfo> netList) {
        // size is the letter count before this page is merged. Zero means this is the first page
        // received.
        int size = list.size();
        List<LetterInfo> showNewList = new ArrayList<>();
        if (size != 0) {
            if (isRefereshing) {
                // Checks at most the first pageSize shown letters. Example: 25 shown letters gives
                // num 10, and 4 shown letters gives num 4.
                int num = showList.size() >= pageSize ? pageSize : showList.size();
                List<LetterInfo> subList = showList.subList(0, num);
                for (LetterInfo l : subList) {
                    if (netList.size() < 0)
                        break;
                    boolean isHave = false;
                    int size1 = netList.size() - 1;
                    LetterInfo next = null;
                    // Looks in netList for a letter with the same id. When none matches, next
                    // holds the last netList entry scanned, and that entry is moved into
                    // showNewList.
                    for (int i = 0; i <= size1; i++) {
                        next = netList.get(i);
                        String letterID = next.getLetterID();
                        String letterID1 = l.getLetterID();
                        if (letterID.equals(letterID1)) {
                            isHave = true;
                            break;
                        }
                    }
                    if (!isHave) {
                        showNewList.add(next);
                        netList.remove(next);
                    }
                }
            } else {
                // On a later, non-refresh page, the network letters are only added to list; the
                // adapter receives them below.
                list.addAll(netList);
            }
        } else {
            list.addAll(netList);
        }
        // A refresh hands the adapter the whole reversed list on a first load, or only showNewList
        // otherwise. A normal load reverses netList in place and passes it to addData along with
        // the current page.
        if (isRefereshing) {
            if (size == 0) {
                Collections.reverse(list);
                mLetterAdapter.refreshData(list);
            } else {
                Collections.reverse(showNewList);
                mLetterAdapter.refreshData(showNewList);
            }
        } else {
            Collections.reverse(netList);
            mLetterAdapter.addData(netList, page);
        }
        // Page 1 jumps to the last row. Example: 10 shown rows means position 9. A later page
        // jumps to position 10, which is the first row after a full batch if that batch sits at
        // the top.
        if (page == 1) {
            moveToPositionFast(showList.size() - 1);
        } else {
            moveToPositionFast(pageSize);
        }
    }

    /**
     * 监测软键盘的开启与关闭的监听器
     * @param container
     * @param scrollerLayout
     */
    private void controlKeyboardLayout(final View container, final RecyclerView scrollerLayout) {
        // The global layout listener runs on every layout pass of the root view, including when
        // the keyboard opens or closes.
        container.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // One Rect is reused for every layout pass and refilled by
                    // getWindowVisibleDisplayFrame.
                    private Rect r = new Rect();
                    @Override
                    public void onGlobalLayout() {
                        int bottomStatusHeight = PhoneUntil.getBottomStatusHeight(com.elmeto.ipdvhero.private_letter.letter_list.LetterActivity.this);
                        //获取当前界面可视部分
                        LetterActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        //获取屏幕的高度
                        int screenHeight = LetterActivity.this.getWindow().getDecorView().getRootView().getHeight();
                        //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                        int heightDifference = screenHeight - r.bottom;
                        // Height of the list as reported by the layout manager, or 0 if the
                        // manager is not yet set.
                        int i = myLayoutManager != null ? myLayoutManager.getRecyclerHeight() : 0;
                        // A gap equal to the bottom bar height means no keyboard, so the list is
                        // scrolled to (0,0). Example: a 1920 screen with a visible bottom of 1800
                        // and a 120 bar gives 120, which matches. With a keyboard, a bottom of
                        // 1100 gives 820, and if that is below the list height the list
                        // smooth-scrolls to its last row.
                        if (heightDifference == bottomStatusHeight) {
                            scrollerLayout.scrollTo(0, 0);
                        } else if (heightDifference < i) {
                            scrollerLayout.smoothScrollToPosition(showList.size() - 1);
                        }
                    }
                });
    }

    /**
     * 将指定位置的 item 移到最前面
     * @param i
     */
    private void moveToPositionFast(int i) {
        // Places item i at the top edge with no offset, then makes sure items are stacked from the
        // top.
        myLayoutManager.scrollToPositionWithOffset(i, 0);
        myLayoutManager.setStackFromEnd(false);
    }

    /**
     * 获取数据库数据
     */
    private void getDataBaseData() {
        // A full network page (at least 10 letters) needs no local rows.
        if (netDataSize >= pageSize)
            return;
        List<LetterInfo> dataBaseList = new ArrayList<>();
        // With nothing from the network, a whole page of local rows is wanted. Page 1 starts from
        // 0, and later pages start from the running dbSize, which grows by each batch read.
        if (netDataSize == 0) {
            if (page == 1) {
                dataBaseList = mLetterInfoDao.queryTenData(toID, 0, pageSize);
                dbSize = dataBaseList.size();
            } else {
                dataBaseList = mLetterInfoDao.queryTenData(toID, dbSize, pageSize);
                dbSize += dataBaseList.size();
            }
        } else {
            // A short network page is topped up on page 1. Example: 7 network letters gives i = 3
            // local rows, so dbSize becomes 3. Later pages ask for a full pageSize starting from
            // dbSize.
            int i = pageSize - netDataSize;
            if (page == 1) {
                dataBaseList = mLetterInfoDao.queryTenData(toID, 0, i);
                dbSize = dataBaseList.size();
            } else {
                dataBaseList = mLetterInfoDao.queryTenData(toID, dbSize, pageSize);
                dbSize += dataBaseList.size();
            }
        }
        // The reversed local rows are matched against showList by letterID. Any row already on
        // screen is dropped, so no letter appears twice.
        Collections.reverse(dataBaseList);
        for (LetterInfo l : showList) {
            String letterID = l.getLetterID();
            boolean isHave = false;
            LetterInfo next = null;
            for (LetterInfo l1 : dataBaseList) {
                String letterID1 = l1.getLetterID();
                if (letterID1.equals(letterID)) {
                    isHave = true;
                    next = l1;
                    break;
                }
            }
            if (isHave)
                dataBaseList.remove(next);
        }
        // With no network letters, the local rows go to the adapter's addData with page 0.
        // Otherwise they are put in front of the shown letters and showList is rebuilt in place.
        // On page 1 the list is scrolled to the end, and then the adapter is told to redraw.
        if (netDataSize == 0) {
            mLetterAdapter.addData(dataBaseList, 0);
        } else {
            dataBaseList.addAll(showList);
            showList.clear();
            showList.addAll(dataBaseList);
            if (page == 1)
                moveToPositionFast(showList.size() - 1);
            mLetterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新显示和发送的信息保存一份
     * @param content
     */
    private void refreshAndStoreSendMsg(String content) {
        // id only ever increases while the screen is open. It is appended to the current
        // milliseconds to form a local letter id: millis 1234 with id 2 gives "12342".
        id++;
        LetterInfo letterInfo = new LetterInfo();
        letterInfo.setMeSend(1);
        // currentTimeMillis is read twice, so created and the time part of the id can differ by a
        // millisecond.
        letterInfo.setCreated(System.currentTimeMillis());
        letterInfo.setLetterContent(content);
        letterInfo.setLetterID(System.currentTimeMillis() + "" + id);
        letterInfo.setUserIcon(user.getHeadPhotoAdr());
        letterInfo.setUserID(user.getId());
        letterInfo.setUserName(user.getUsername());
        // This local list shadows the field list. The sent letter is stored through insertDataBase
        // and added only to showList, then the view jumps to it at the bottom.
        List<LetterInfo> list = new ArrayList<>();
        list.add(letterInfo);
        insertDataBase(list);
        showList.addAll(list);
        mLetterAdapter.notifyDataSetChanged();
        moveToPositionFast(showList.size() - 1);
    }

    /**
     * 发送私信
     * @param content
     */
    private void sendMessage(final String content) {
        // The recipient goes in as "ruid" and the text as "message".
        HashMap<String, Object> parame = new HashMap<>();
        parame.put("ruid", toID);
        parame.put("message", content);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).sendLetter(parame)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // On failure the text is put back only if the input is still empty, so
                        // anything typed since then is kept.
                        if (mInputMsg != null && mInputMsg.getText().length() == 0)
                            mInputMsg.setText(content);
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // The letter is shown and stored locally only after the server accepts it.
                        refreshAndStoreSendMsg(content);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send :
                // Nothing is sent without a peer id, or when the watcher's judgeText returns a
                // negative value.
                if (toID == null)
                    return;
                int i = myTextWatcher.judgeText();
                if (i < 0)
                    return;
                // The text is captured before the input is cleared. sendMessage uses this copy
                // both for the request and to restore the input on error.
                String content = mInputMsg.getText().toString();
                if (mInputMsg != null)
                mInputMsg.setText("");
                sendMessage(content);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregisterReceiver are swallowed, so teardown continues to the EventBus
        // and ActivityUtils cleanup.
        super.onDestroy();
        try {
            unregisterReceiver(myReceiver);
        } catch (Exception e) {

        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        ActivityUtils.remove(this);
    }

    @Override
    protected Fragment createFragment() {
        // No fragment is supplied; the content view is set directly in onCreate.
        return null;
    }

    /**
     * EventBus接收方法，目前暂时无作用
     *
     * @param event 事件
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {

    }

    /**
     * 系统广播接收器
     */
    private class MyReceiver extends BroadcastReceiver {
        /**
         * Builds an incoming letter from the broadcast extras, with created defaulting to 0 when
         * absent and meSend 0. It is appended to showList and scrolled into view, but not written
         * to the database here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConstantPool.LETTER_ACTIVITY_UPDATE)) {
                String letterID = intent.getStringExtra("letterID");
                String talkID = intent.getStringExtra("talkID");
                String name = intent.getStringExtra("name");
                String icon = intent.getStringExtra("icon");
                String content = intent.getStringExtra("content");
                long created = intent.getLongExtra("created", 0);
                LetterInfo letterInfo = new LetterInfo();
                letterInfo.setUserName(name);
                letterInfo.setUserID(talkID);
                letterInfo.setUserIcon(icon);
                letterInfo.setLetterID(letterID);
                letterInfo.setLetterContent(content);
                letterInfo.setCreated(created);
                letterInfo.setMeSend(0);
                showList.add(letterInfo);
                mLetterAdapter.notifyDataSetChanged();
                //移动到底部来
                moveToPositionFast(showList.size() - 1);
            }
        }
    }
}

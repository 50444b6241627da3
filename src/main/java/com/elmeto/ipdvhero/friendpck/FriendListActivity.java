/*
 * Shows the friends returned by the friend-list request as a paged, swipe-to-refresh list, and
 * lets the user open a friend's profile, delete a friend or set a remark name. Before
 * loadFriendList sends a request, initData, refreshData or loadMoreData set three flags:
 * isLoading, isLoadingMore and isRefereshing. The response callbacks read these flags to pick the
 * branch for a first load, a pull refresh or a next page, and then clear all three. Fetched users
 * become FriendBean objects, and dealData merges them by id into showList, which is the same list
 * the MyAdapter instance holds as its data. A remark change reaches the screen only through an
 * EventBus event that this activity both posts and receives.
 */
package com.elmeto.ipdvhero.friendpck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.FrdlstResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.social.OtherActivity;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.view.ImageCircleView;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 好友列表
 *
 */
public class FriendListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Every bean fetched since the screen opened. dealData checks its size to tell a first fill
     * from later pages, and appends non-refresh pages here, but the rows shown come from showList.
     */
    private List<FriendBean> list = new ArrayList<>();
    private RecyclerView recyclerView;
    private MyAdapter myAdapter;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Same list instance the adapter receives in initView, so the adapter's getmDatas(), the
     * listeners' showList.get(position) and remarkRefresh all work on one list.
     */
    private List<FriendBean> showList = new ArrayList<>();
    private MyLoadingView myLoadingView;
    /**
     * Next page number for load-more. loadMoreData raises it before the request, a failed
     * load-more lowers it back, and refreshData or a list emptied by a delete resets it to 1.
     */
    private int page = 1;
    // 页面大小
    private static final int PAGE_SIZE = 10;

    /**
     * Longest remark accepted after trimming; an 11-character name is rejected and the dialog
     * stays open.
     */
    private static final int REMARK_NAME_MAX_LENGTH = 10;

    /**
     * Row most recently tapped for its profile or delete button. deleteFriend's success callback
     * removes this bean, so it must still be the deleted row when the response arrives.
     */
    private FriendBean friendBean;

    /**
     * True from the start of loadFriendList until its response or error; while it is set, the
     * scroll listener starts no new page.
     */
    private boolean isLoading = false;

    /**
     * Set by loadMoreData; tells the callbacks and dealData that the response is a next page to
     * append.
     */
    private boolean isLoadingMore = false;

    /**
     * Set by refreshData; makes the request ask for page 1, and makes dealData put new friends in
     * front of the shown ones instead of appending them.
     */
    private boolean isRefereshing = false;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    /**
     * Required by the interface; clicks are handled by the listeners set in initView and initData.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list_acy);
        // Registers before the first load so a remark event posted while this screen lives is
        // delivered to onBusEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // initView must run first, because initData sets the adapter on recyclerView and
        // loadFriendList uses myAdapter and the loading views that initView finds.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen's start of use to the analytics agent; onPause reports the end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Subscribe
    public void onBusEvent(EventBusEvent event) {
        // Only the remark event is handled; any other event name falls through the switch and is
        // ignored.
        switch (event.getEvent()) {
            case "REMARK_NEED_REFRESH":
                // 如果在好友页面备注，那么刷新好有页面数据
                String friendId = (String) event.getExtra();
                // remarkFriend posts the friend's id as the extra and the new remark as the arg,
                // matching these casts.
                String remarkName = (String) event.getmArg();
                remarkRefresh(friendId, remarkName);
                break;
        }
    }

    private void remarkRefresh(String friendId, String remarkName) {
        // Every row whose id matches gets the new remark. Bean ids are expected to be non-null,
        // since equals is called on them. All rows are then re-bound so the remark and real-name
        // lines update.
        for (FriendBean bean : myAdapter.getmDatas()) {
            String id = bean.getId();
            if (id.equals(friendId)) {
                bean.setRemark(remarkName);
            }
        }
        myAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 加载好友列表数据
    private void loadFriendList() {
        // Builds one friend-list request from the flags the caller set. Only the first load shows
        // the full-screen loading view; a refresh keeps the swipe spinner and a load-more shows
        // the footer text. Example: a refresh sends page 1 even when page holds 3, while a
        // load-more after page 2 sends page 3.
        isLoading = true;
        if (!isLoadingMore && !isRefereshing) {
            showLoadingView(getString(R.string.loading));
        }
        HashMap<String, Object> params = new HashMap<>();
        if (isRefereshing) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        params.put("page-size", PAGE_SIZE);
        // observeOn moves the callbacks to the main thread, where the views and flags below are
        // updated.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getFriendList(params).compose(this.<FrdlstResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<FrdlstResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                // A failed refresh shows the error text only when nothing is listed, so existing
                // rows stay visible; a failed first load always shows it.
                hideMyLoadingView();
                if (isRefereshing && !isLoadingMore) {
                    int list_size = getOldDataSiZe();
                    refresh_layout.setRefreshing(false);
                    if (list_size == 0) {
                        showAlertMessage(e.getDisplayMessage());
                    }
                }
                if (!isRefereshing && !isLoadingMore) {
                    showAlertMessage(e.getDisplayMessage());
                }
                // A failed load-more gives its page back, so the next one asks for it again, and
                // the footer stops showing the loading text.
                if (!isRefereshing && isLoadingMore) {
                    page--;
                    myAdapter.setLoadState(myAdapter.NO_MORE_DATA);
                }
                // All three flags are cleared on every outcome, so the next scroll or pull can
                // start a new request.
                isLoading = false;
                isLoadingMore = false;
                isRefereshing = false;
            }

            @Override
            public void onNext(FrdlstResBean bean) {
                // The flags select the refresh, load-more or first-load branch. An empty refresh
                // page shows the no-more-data text only when the list itself is empty.
                hideMyLoadingView();
                if (isRefereshing && !isLoadingMore) {
                    refresh_layout.setRefreshing(false);
                    List<FriendBean> middle_list = createNewData(bean.data);
                    int list_size = middle_list.size();
                    int old_size = getOldDataSiZe();
                    if (list_size == 0) {
                        if (old_size == 0) {
                            showAlertMessage(getString(R.string.no_more_data));
                        }
                    } else {
                        dealData(middle_list);
                    }
                }
                // A short page ends paging. Example: with PAGE_SIZE 10, a page of 7 friends is
                // merged and the footer switches to no-more-data, while a full page of 10 leaves
                // the footer text as it was.
                if (!isRefereshing && isLoadingMore) {
                    List<FriendBean> middle_list = createNewData(bean.data);
                    int list_size = middle_list.size();
                    if (list_size == 0) {
                        myAdapter.setLoadState(myAdapter.NO_MORE_DATA);
                    } else {
                        dealData(middle_list);
                        if (list_size < PAGE_SIZE) {
                            myAdapter.setLoadState(myAdapter.NO_MORE_DATA);
                        }
                    }
                }
                // An empty first load shows the no-more-data text in place of the list.
                if (!isRefereshing && !isLoadingMore) {
                    List<FriendBean> middle_list = createNewData(bean.data);
                    if (middle_list.size() == 0) {
                        showAlertMessage(getString(R.string.no_more_data));
                    } else {
                        dealData(middle_list);
                    }
                }
                isLoading = false;
                isLoadingMore = false;
                isRefereshing = false;
            }
        });
    }

    private int getOldDataSiZe() {
        // Counts the rows the adapter holds, which is showList.
        return myAdapter.getmDatas().size();
    }

    private List<FriendBean> createNewData(List<FrdlstResBean.UserData> data) {
        // Maps each server user to a FriendBean, copying icon, id, sex and remark as given; only a
        // null name is replaced by the unknown-user text. An empty input gives an empty list,
        // which the callers treat as no data.
        List<FriendBean> result = new ArrayList<>();
        for (FrdlstResBean.UserData userData : data) {
            FriendBean bean = new FriendBean();
            String username = userData.name;
            String image_url = userData.icon;
            String userId = userData.id;
            int sex = userData.sex;
            String remarkName = userData.remark;

            if (username == null) {
                username = getString(R.string.friend_list_unknow_user);
            }
            bean.setName(username);
            bean.setIcon(image_url);
            bean.setId(userId);
            bean.setSex(sex);
            bean.setRemark(remarkName);
            result.add(bean);
        }
        return result;
    }

    private void deleteFriend(String uid) {
        // Sends the delete request for one friend id; a failure is ignored and shows no message.
        HashMap<String, Object> params = new HashMap<>();
        params.put("fuid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).removeFriend(params).compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {

            }

            @Override
            public void onNext(ResBean resBean) {
                // Removes the bean saved by onDeleteBtnCilck from the adapter's list through
                // List.remove, which matches by the bean's equals.
                if (friendBean != null) {
                    myAdapter.removeFriend(friendBean);
                }
                int size = getOldDataSiZe();
                if (size == 0) {
                    // Once the list is empty, paging starts again from page 1.
                    page = 1;
                    // 如果移除好友就是需要加载数据了，那么重置页码为1
                    showAlertMessage(getString(R.string.no_more_data));
                }
                // Posts a friend-change event on the bus; this activity's onBusEvent does not
                // handle that name.
                EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.friend.add.delete"));
                ToastUtil.show(getString(R.string.deletefrisuc));
            }
        });
    }

    private void remarkFriend(int adapterPosition, String remarkName) {
        // The friend id is read from the row position now, before the request, so the server call
        // and the later event both use this id.
        String uid = myAdapter.getmDatas().get(adapterPosition).getId();
        HashMap<String, Object> params = new HashMap<>();
        params.put("fuid", uid);
        params.put("remark", remarkName);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).remarkFriend(params).compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {

            }

            @Override
            public void onNext(ResBean resBean) {
                // The new remark appears only after the server accepts it: this activity's own
                // onBusEvent receives the event and updates the matching row. On failure nothing
                // changes.
                EventBus.getDefault().post(new EventBusEvent("REMARK_NEED_REFRESH", uid, remarkName));
            }
        });
    }

    private void refreshData() {
        // Called from the swipe listener; loadFriendList then asks for page 1 whatever value page
        // holds.
        page = 1;
        isRefereshing = true;
        isLoadingMore = false;
        loadFriendList();
    }

    private void loadMoreData() {
        // Raising page before the request makes it name the page being fetched; onError undoes the
        // increment if the request fails.
        page++;
        isLoadingMore = true;
        isRefereshing = false;
        loadFriendList();
    }

    private void showAlertMessage(String message) {
        // Shows the list area with a text-only message over it; used for errors and empty results.
        refresh_layout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(message);
    }

    private void showLoadingView(String message) {
        // Hides the list entirely while the first load runs.
        refresh_layout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(message);
    }

    private void hideMyLoadingView() {
        // Both callbacks call this first, so the list reappears whatever the outcome.
        refresh_layout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    private void initView() {
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        // Built on showList so the activity and the adapter share one data list.
        myAdapter = new MyAdapter(this, showList);
        refresh_layout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        CommonTitleBar ct = (CommonTitleBar) findViewById(R.id.ct_settings);
        ct.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A pull turns the spinner on and calls refreshData from a new thread.
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refresh_layout.setRefreshing(true);
                        refreshData();
                    }
                }).start();
            }
        });
        // Reacts only to scroll state changes, not to every scrolled pixel.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // -1 checks whether content lies above the view, 1 whether it lies below.
                boolean can_up = recyclerView.canScrollVertically(-1);
                boolean can_down = recyclerView.canScrollVertically(1);
                if (!can_up && !can_down) {
                    // 如果一页数据没有填满一个屏幕，则不作任何处理
                    return;
                }
                // At the bottom, nothing starts while a refresh runs. Otherwise one next page
                // starts, since isLoading stays true until that response arrives.
                if (!can_down) {
                    // 当不能向下滚动并且不处于刷新状态下并且非加载数据状态下
                    if (isRefereshing) {
                        return;
                    }
                    if (!isLoading) {
                        // The footer shows the loading text before the request; the response then
                        // sets no-more-data or leaves it.
                        myAdapter.setLoadState(myAdapter.LOADING);
                        loadMoreData();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void initData() {
        // Runs after initView. With both flags false, the first response takes the first-load
        // branch, which shows the full-screen loader.
        list.clear();
        recyclerView.setAdapter(myAdapter);
        isRefereshing = false;
        isLoadingMore = false;
        loadFriendList();
        myAdapter.setIonSlidingViewClickListener(new MyAdapter.IonSlidingViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the profile screen of the tapped friend, passing its id under the key fid.
                friendBean = showList.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("fid", friendBean.getId());
                OpenActivityUtil.openActivity(FriendListActivity.this, bundle, OtherActivity.class);
            }

            @Override
            public void onDeleteBtnCilck(View view, int position) {
                // Saves the bean so deleteFriend's success callback knows which row to remove.
                friendBean = showList.get(position);
                String friendId = friendBean.getId();
                deleteFriend(friendId);
            }

            @Override
            public void onRemarkClick(View view, int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendListActivity.this);
                View remark_view = View.inflate(FriendListActivity.this, R.layout.remark_edit, null);
                final EditText et_remark_name = (EditText) remark_view.findViewById(R.id.et_remark_name);
                builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trims before checking, so an all-space entry counts as empty. Example: '
                        // Bob ' becomes 'Bob', 3 characters, and is accepted; an empty name or one
                        // over 10 characters shows a toast, and controlDialog keeps the dialog
                        // open.
                        String remarkName = et_remark_name.getText().toString().trim();
                        if (remarkName.length() == 0) {
                            ToastUtil.show(R.string.remark_name_not_null);
                            controlDialog(dialogInterface, false);
                        } else if (remarkName.length() > REMARK_NAME_MAX_LENGTH) {
                            ToastUtil.show(R.string.remark_name_too_much);
                            controlDialog(dialogInterface, false);
                        } else {
                            // position is the layout position read when the remark button was
                            // tapped.
                            remarkFriend(position, remarkName);
                            controlDialog(dialogInterface, true);
                        }
                    }
                }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sets the flag back to true, since an earlier rejected entry may have
                        // cleared it, so cancel closes the dialog.
                        controlDialog(dialogInterface, true);
                    }
                });
                AlertDialog dialog = null;
                dialog = builder.create();
                // The edit view is set with zero spacing on all four sides.
                dialog.setView(remark_view, 0, 0, 0, 0);
                dialog.show();
            }
        });
    }

    // 通过反射修改 mShowing，为 false 时按钮点击后对话框不会关闭
    private void controlDialog(DialogInterface dialog, boolean canDismiss) {
        // The field is looked up on the superclass of the dialog's runtime class. Any failure,
        // such as the field not existing, is only printed, and the flag keeps its value.
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, canDismiss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a fetched page into the cache list and the adapter. On a refresh with a non-empty
     * cache, only ids not already in showList are kept. Example: shown ids [a, b] and fetched [c,
     * a] give finalList [c], which refreshData turns into [c, a, b]. Otherwise the fetched ids
     * not already shown are appended.
     */
    private void dealData(List<FriendBean> newData) {
        // The size is read before anything is added, so a value of 0 marks the first page merged
        // on this screen.
        int cache_size = list.size();
        List<FriendBean> finalList = new ArrayList<>();
        if (cache_size == 0) {
            list.addAll(newData);
        } else {
            if (isRefereshing) {
                // On a refresh, keeps only the fetched beans whose id no row in showList has.
                for (FriendBean FriendBean : newData) {
                    String uid = FriendBean.getId();
                    boolean is_exist = false;
                    for (FriendBean bean : showList) {
                        String current_id = bean.getId();
                        if (current_id.equals(uid)) {
                            is_exist = true;
                            break;
                        }
                    }
                    if (!is_exist) {
                        finalList.add(FriendBean);
                    }
                }
            } else {
                // 当前是加载更多
                list.addAll(newData);
            }
        }
        // A load-more page is checked too: a refresh asks for page 1 again and keeps the later
        // pages shown, so the next page can hold friends already listed.
        if (!isRefereshing) {
            finalList.addAll(newData);
        }
        // Drops from finalList any bean whose id is already shown.
        for (FriendBean showBean : showList) {
            // For each shown row, removes from finalList at most one bean: the first with that
            // row's id.
            String current_id = showBean.getId();
            boolean is_exist = false;
            FriendBean moveBean = null;
            for (FriendBean bean : finalList) {
                if (bean.getId().equals(current_id)) {
                    is_exist = true;
                    moveBean = bean;
                    break;
                }
            }
            if (is_exist) {
                finalList.remove(moveBean);
            }
        }
        // A refresh prepends: with nothing cached the whole of list goes in front, otherwise only
        // the new friends do. Other loads append finalList at the end.
        if (isRefereshing) {
            if (cache_size == 0) {
                myAdapter.refreshData(list);
            } else {
                myAdapter.refreshData(finalList);
            }
        } else {
            myAdapter.addData(finalList);
        }
    }

    /**
     * Binds the showList rows plus one trailing footer row, tracks the single open swipe menu, and
     * forwards row taps to the activity's listener.
     */
    private static class MyAdapter extends RecyclerView.Adapter implements CustomDeleteView.IonSlidingButtonListener {
        /**
         * Stays null if the constructor gets null; the activity passes showList.
         */
        private List<FriendBean> mDatas;
        private IonSlidingViewClickListener mIDeleteBtnClickListener;
        private Context mContext;
        private LayoutInflater inflater;
        /**
         * The row whose swipe menu is open, as reported by onMenuIsOpen; null when no menu is
         * open.
         */
        private CustomDeleteView mMenu = null;

        private final int NORMAL_TYPE = 0;
        private final int FOOT_TYPE = 1;

        /**
         * Footer states for setLoadState; any value other than LOADING shows the no-more-data
         * text.
         */
        private static final int LOADING = 0;
        private static final int NO_MORE_DATA = 1;
        /**
         * Footer text view, captured when the footer is bound; until then showLoading and
         * showLoadMore do nothing.
         */
        private TextView tvLoadMore;

        MyAdapter(Context context, List<FriendBean> mDatas) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            if (mDatas != null) {
                this.mDatas = mDatas;
            }
        }

        List<FriendBean> getmDatas() {
            return mDatas;
        }

        private void showLoading() {
            if (tvLoadMore != null) {
                tvLoadMore.setVisibility(View.VISIBLE);
                tvLoadMore.setText(mContext.getString(R.string.loading));
            }
        }

        private void showLoadMore() {
            if (tvLoadMore != null) {
                tvLoadMore.setVisibility(View.VISIBLE);
                tvLoadMore.setText(mContext.getString(R.string.no_more_data));
            }
        }

        private void setLoadState(int loadState) {
            if (loadState == LOADING)
                showLoading();
            else {
                showLoadMore();
            }
        }

        void removeFriend(FriendBean bean) {
            this.mDatas.remove(bean);
            notifyDataSetChanged();
        }

        public void refreshData(List<FriendBean> refreshData) {
            // Puts the given beans in front of the current rows. Example: rows [a, b] and
            // refreshData [c] give [c, a, b]. The argument list itself gains the old rows, and the
            // shared data list is emptied and refilled rather than replaced.
            refreshData.addAll(mDatas);
            mDatas.removeAll(mDatas);
            mDatas.addAll(refreshData);
            notifyDataSetChanged();
        }

        public void addData(List<FriendBean> addData) {
            this.mDatas.addAll(addData);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra position for the footer, so an empty list still has one footer row.
            return mDatas.size() + 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Binding the footer is the only place tvLoadMore gets set.
            if (type == FOOT_TYPE) {
                FootViewHolder viewHolder = (FootViewHolder) holder;
                tvLoadMore = viewHolder.tv_loadmore;
            } else if (type == NORMAL_TYPE) {
                if (mDatas.size() == 0) {
                    return;
                }
                // 绑定数据
                FriendBean FriendBean = mDatas.get(position);
                String image_url = FriendBean.getIcon();
                String remark_name = FriendBean.getRemark();
                String name = FriendBean.getName();
                // A null icon uses the bundled default head image, and a failed download shows the
                // same image.
                if (image_url == null) {
                    Bitmap defBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.def_head);
                    ((MyViewHolder) holder).friend_icon.setImageBitmap(defBitmap);
                } else {
                    Picasso.with(mContext).load(image_url).error(R.drawable.def_head).into(((MyViewHolder) holder).friend_icon);
                }

                // With a remark, the remark is the main line and the real name moves to the second
                // line; without one, the second line is hidden.
                if (TextUtils.isEmpty(remark_name)) {
                    ((MyViewHolder) holder).bottom_txt_part.setVisibility(View.GONE);
                    ((MyViewHolder) holder).friend_name.setText(name);
                } else {
                    ((MyViewHolder) holder).bottom_txt_part.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).friend_name_2.setText(name);
                    ((MyViewHolder) holder).friend_name.setText(remark_name);
                }

                ((MyViewHolder) holder).layout_content.getLayoutParams().width = getScreenWidth();
                // Binding a row closes any swipe menu that is open.
                if (menuIsOpen()) {
                    closeMenu();//关闭菜单
                }
                ((MyViewHolder) holder).tv_remark.setOnClickListener(new View.OnClickListener() {
                    // Positions are read at click time with getLayoutPosition rather than captured
                    // during binding, so they match the row's current place.
                    @Override
                    public void onClick(View view) {
                        int n = holder.getLayoutPosition();
                        mIDeleteBtnClickListener.onRemarkClick(view, n);
                        if (menuIsOpen()) {
                            closeMenu();
                        }
                    }
                });
                ((MyViewHolder) holder).friend_name.setOnClickListener(new View.OnClickListener() {
                    // A tap on the name first closes an open menu; only a tap with no menu open
                    // opens the profile.
                    @Override
                    public void onClick(View view) {
                        if (menuIsOpen()) {
                            closeMenu();
                        } else {
                            int n = holder.getLayoutPosition();
                            mIDeleteBtnClickListener.onItemClick(view, n);
                        }
                    }
                });
                ((MyViewHolder) holder).btn_Delete.setOnClickListener(new View.OnClickListener() {
                    // Reports the delete tap with the row's current position; the activity's
                    // listener then calls deleteFriend.
                    @Override
                    public void onClick(View view) {
                        int n = holder.getLayoutPosition();
                        mIDeleteBtnClickListener.onDeleteBtnCilck(view, n);
                    }
                });

                ((MyViewHolder) holder).friend_name.setTag(position);
                ((MyViewHolder) holder).btn_Delete.setTag(position);
            }
        }

        @Override
        public int getItemViewType(int index) {
            // 数据之后的最后一项为底部加载提示
            if (mDatas.size() <= FriendListActivity.PAGE_SIZE) {
                // An index equal to the row count is the footer, and any lower index is a friend
                // row. Example: with 3 rows, positions 0 to 2 are friends and 3 is the footer;
                // with 15 rows, position 15 reaches the final return and is the footer.
                if (index == mDatas.size()) {
                    return FOOT_TYPE;
                }
            }
            if (index <= mDatas.size() - 1) {
                return NORMAL_TYPE;
            }
            return FOOT_TYPE;
        }

        private int getScreenWidth() {
            // Width in pixels of the default display; stays 0 if the window service is absent.
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            if (wm != null) {
                wm.getDefaultDisplay().getSize(point);
            }

            return point.x;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two types from getItemViewType are expected; any other type returns null.
            if (viewType == NORMAL_TYPE) {
                View view = inflater.inflate(R.layout.friend_item, parent, false);
                return new MyViewHolder(view);
            } else if (viewType == FOOT_TYPE) {
                View view = inflater.inflate(R.layout.foot_view, parent, false);
                return new FootViewHolder(view);
            }
            return null;
        }

        /**
         * Implemented by the activity in initData to receive row taps along with their positions.
         */
        public interface IonSlidingViewClickListener {

            void onDeleteBtnCilck(View view, int position);

            void onItemClick(View view, int position);

            void onRemarkClick(View view, int position);
        }

        // 创建ViewHolder
        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView friend_name;
            public ImageCircleView friend_icon;
            public ViewGroup layout_content;
            TextView btn_Delete;
            public TextView tv_remark;
            private LinearLayout bottom_txt_part;
            private TextView friend_name_2;

            MyViewHolder(View itemView) {
                // The friend_item root must be a CustomDeleteView. The adapter registers itself on
                // it so that an opened swipe menu is reported to onMenuIsOpen.
                super(itemView);
                btn_Delete = (TextView) itemView.findViewById(R.id.tv_delete);
                friend_name = (TextView) itemView.findViewById(R.id.friend_name);
                friend_name_2 = (TextView) itemView.findViewById(R.id.friend_name_2);
                layout_content = (ViewGroup) itemView.findViewById(R.id.layout_content);
                friend_icon = (ImageCircleView) itemView.findViewById(R.id.friend_icon);
                tv_remark = (TextView) itemView.findViewById(R.id.tv_remark);
                bottom_txt_part = (LinearLayout) itemView.findViewById(R.id.bottom_txt_part);
                ((CustomDeleteView) itemView).setSlidingButtonListener(MyAdapter.this);
            }
        }

        // 创建ViewHolder
        class FootViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_loadmore;

            FootViewHolder(View itemView) {
                super(itemView);
                // The foot_view root is itself the TextView whose text setLoadState changes.
                tv_loadmore = (TextView) itemView;
            }
        }

        void closeMenu() {
            // Call only when menuIsOpen is true, since mMenu is dereferenced here and then
            // cleared.
            mMenu.closeMenu();
            mMenu = null;
        }

        Boolean menuIsOpen() {
            return mMenu != null;
        }

        void setIonSlidingViewClickListener(IonSlidingViewClickListener listener) {
            mIDeleteBtnClickListener = listener;
        }

        @Override
        public void onMenuIsOpen(View view) {
            // Remembers the row whose menu opened, so the next tap or bind can close it.
            this.mMenu = (CustomDeleteView) view;
        }

        @Override
        public void onDownOrMove(CustomDeleteView SlidingButtonView) {

        }
    }

}

/*
 * Shows a paged, newest-first list of track pictures in a RecyclerView and keeps that list in step
 * with network results, user actions and EventBus events. initView builds the adapter and starts
 * the first request, and setListener needs the views and adapter made there. Pull-to-refresh,
 * load-more and the first load all go through getTrackPicList, and the isRefresh/isLoadMore flags
 * choose how onNext, onError and handleData treat each response. Item clicks store the chosen
 * picture id, owner uid or position in fields before starting like, comment, shield, report or
 * friend requests. Shielded pictures are kept in a list stored through PreferencesUtil, which is
 * rewritten on each shield or un-shield.
 */
package com.elmeto.ipdvhero.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mikepenz.iconics.IconicsDrawable;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.PictureInfoActivity;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.bean.TrackPicsResBean;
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
import com.elmeto.ipdvhero.view.MyRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

public class TrackFragment extends BaseFragment {
    /**
     * Used only as the log tag, and only when LogUtils.DEBUG is set.
     */
    private static final String TAG = "TrackFragment";
    private RecyclerView mRecyclerView;
    /**
     * Only the initial backing list. After setNewData the adapter holds the list it was given, so
     * the rest of the code reads items through mAdapter.getData() and not through this field.
     */
    private List<PictureFile> mList;
    private TrackAdapter mAdapter;

    private MyRefreshLayout mRefreshLayout;
    private MyLoadingView mLoadingView;
    /**
     * Together with isLoadMore this marks the request in flight: both false means the first load,
     * only isRefresh means pull-to-refresh, and only isLoadMore means the next page. The response
     * handlers reset them.
     */
    private boolean isRefresh;
    private boolean isLoadMore;
    /**
     * Sent as the page size. It is also the threshold in handleData: a result smaller than this
     * ends paging.
     */
    private int pageSize = 10;
    /**
     * Page number starting at 1. loadMore increments it before the request and onError decrements
     * it again, while refresh always asks for page 1 without touching it.
     */
    private int page;
    /**
     * Id of the picture last acted on. The like, comment, shield-content and report actions all
     * read it after a click has set it.
     */
    private String pid;
    /**
     * Uid of the owner of the picture whose bottom sheet was opened, read later by shieldUser and
     * addFriend.
     */
    private String ownerID;

    /**
     * Uid sent in the last friend request. Because it is static, every instance of this fragment
     * shares it, so a friend-push event can update the right user's items.
     */
    private static String refreshID;
    /**
     * Adapter position of the item last liked or commented on; likePicture's response writes back
     * to this position.
     */
    private int pos;
    /**
     * Working copy of the shielded pictures. It is cleared and rebuilt from PreferencesUtil on
     * each shield or un-shield, then stored again in full.
     */
    private List<PictureFile> shieldPlayer = new ArrayList<>();

    /**
     * Dispatches on the event name. Most branches find the matching item by picture id or uid in
     * the adapter's live data, change it and notify the adapter.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event){
        if(event.getEvent().equals("com.elmeto.ipdvhero.pictureinfo.delete.picture")){
            // For this event the extra is an Intent carrying the id under "delete_pid"; the other
            // id-based events carry a plain String.
            Intent intent = (Intent) event.getExtra();
            String id = intent.getStringExtra("delete_pid");
            List<PictureFile> data = mAdapter.getData();
            PictureFile pictureFile = null;
            // The loop has no break, so if the same id appears more than once, only the last match
            // is removed.
            for (PictureFile datum : data) {
                if (datum.getId().equals(id)) {
                    pictureFile = datum;
                }
            }
            if (pictureFile != null) {
                data.remove(pictureFile);
                mAdapter.notifyDataSetChanged();
            }

            // Once the last item is gone, the "no more data" text is shown over the empty list.
            if (getOldDataSize() == 0) {
                showAlertMessage(getString(R.string.no_more_data));
            }
        }else if (event.getEvent().equals("com.elmeto.ipdvhero.picinfo.picture.noexist")
                || event.getEvent().equals("com.elmeto.nightpro.shield.picture.track.refresh")){
            String id = (String) event.getExtra();
            List<PictureFile> data = mAdapter.getData();
            PictureFile pictureFile = null;
            for (PictureFile datum : data) {
                if (datum.getId().equals(id)) {
                    pictureFile = datum;
                }
            }
            if (pictureFile != null) {
                data.remove(pictureFile);
                mAdapter.notifyDataSetChanged();
            }
            if (getOldDataSize() == 0) {
                showAlertMessage(getString(R.string.no_more_data));
            }

        }else if (event.getEvent().equals("com.elmeto.ipdvhero.jpush.friend.receive")){

            // The extra is an int friend status, passed on as is; 1 means the request was
            // accepted.
            int type = (int) event.getExtra();
            refreshItemsAfterFriendRequest(type);
        }else if (event.getEvent().equals("com.elmeto.ipdvhero.shield.user.friend.refresh")
                || event.getEvent().equals("com.elmeto.ipdvhero.shield.user.player.refresh")
                || event.getEvent().equals("SHIELD_NEED_REFRESH")){

            // All three event names shield the same way, removing every item of this uid and
            // storing those items.
            String uid = (String) event.getExtra();
            shieldRefresh(uid);
        }else if (event.getEvent().equals("CANCEL_SHIELD_NEED_REFRESH")){

            String uid = (String) event.getExtra();
            cancelShieldRefresh(uid);
        }else if (event.getEvent().equals("com.elmeto.ipdvhero.picture.comment.need.refresh")){
            // Only the local count changes, by exactly one per event; nothing is reloaded from the
            // server.
            String id = (String) event.getExtra();
            List<PictureFile> data = mAdapter.getData();
            int position = -1;
            for (PictureFile datum : data) {
                if (datum.getId().equals(id)){
                    int comments = datum.getComments();
                    datum.setComments(comments + 1);
                    position = data.indexOf(datum);
                    break;
                }
            }
            if (position != -1){
                mAdapter.notifyItemChanged(position);
            }
        }else if (event.getEvent().equals("com.elmeto.ipdvhero.picture.like.need.refresh")){
            // Flips the local like state. For example, a liked item with 5 likes becomes unliked
            // with 4, and an unliked item with 5 becomes liked with 6.
            String id = (String) event.getExtra();
            int position = -1;
            List<PictureFile> data = mAdapter.getData();
            for (PictureFile datum : data) {
                if (datum.getId().equals(id)){
                    if (datum.isIlike()){
                        datum.setIlike(false);
                        datum.setLikes(datum.getLikes() - 1);
                    }else {
                        datum.setIlike(true);
                        datum.setLikes(datum.getLikes() + 1);
                    }
                    position = data.indexOf(datum);
                    break;
                }
            }
            if (position != -1){
                mAdapter.notifyItemChanged(position);
            }
        }

    }

    /**
     * Reverses shieldRefresh for one user: stored pictures of this uid go back into the adapter
     * list, and all others stay stored. The list is then re-sorted newest first, because the
     * restored items are appended at the end.
     */
    private void cancelShieldRefresh(String uid) {
        List<PictureFile> list = PreferencesUtil.getBlackBeanListTrack();
        List<PictureFile> data = mAdapter.getData();
        // Cleared first so that only the pictures not restored in this pass are written back.
        shieldPlayer.clear();
        if (list != null){
            for (PictureFile pictureFile : list) {
                //是要还原显示的id
                if (pictureFile.getUid().equals(uid)){
                    data.add(pictureFile);
                }else {
                    shieldPlayer.add(pictureFile);
                }
            }
        }
        PreferencesUtil.setBlackBeanListTrack(shieldPlayer);
        // The comparator parses each time string with this pattern. If parsing throws, any value
        // not yet parsed stays 0: a failure on time1 leaves both at 0 and the pair compares equal,
        // while a failure on time2 sorts o2 after o1.
        SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Collections.sort(data, new Comparator<PictureFile>() {
            @Override
            public int compare(PictureFile o1, PictureFile o2) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                long l1 = 0;
                long l2 = 0;
                try {
                    l1 = dff.parse(time1).getTime();
                    l2 = dff.parse(time2).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Larger millisecond value first, so newer pictures come first. For example, 10:00
                // against 09:00 returns -1, and 10:00 goes above.
                if (l1 > l2) {
                    return -1;
                } else if (l1 < l2) {
                    return 1;
                }
                return 0;
            }
        });

        // A full redraw is needed because items were both added and moved.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 加好友之后用于刷新页面(status 为 1 成为好友)
     */
    private void refreshItemsAfterFriendRequest(int status) {
        // refreshID is only set by addFriend, so a friend event that arrives before any request
        // from this screen changes nothing.
        if (TextUtils.isEmpty(refreshID)){
            return;
        }
        List<PictureFile> data = mAdapter.getData();
        for (PictureFile datum : data) {
            if (datum.getUid().equals(refreshID)){
                // Every item by that user gets the flag. Any status other than 1 sets it to false,
                // which brings back the add-friend menu entry in showPop.
                datum.setFriend(status == 1);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_track_layout;
    }

    @Override
    protected void initView() {
        // EventBus throws if the same subscriber registers twice, so registration is checked first
        // in case initView runs again.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_trackrecyclerview);
        mLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mLoadingView.setVisibility(View.GONE);

        mRefreshLayout = (MyRefreshLayout) findViewById(R.id.sr_trackswpierefresh);
        // The refresh layout's own load-more is turned off, because paging comes from the
        // adapter's load-more listener set in setListener.
        mRefreshLayout.setLoadmoreEnable(false);
        mList = new ArrayList<>();
        // The adapter starts empty; the first response fills it through setNewData in handleData.
        mAdapter = new TrackAdapter(R.layout.track_adapter_item, mList);
        mAdapter.setActivity(mActivity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        // Starts the first load right away, with the loading view covering the list.
        initData();

    }

    /**
     * 显示加载中布局
     */
    private void showLoading(String text){
        // Hides the list completely while the first request is running.
        mRefreshLayout.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView(text);
    }

    /**
     * 隐藏加载布局
     */
    private void hideMyLoadingView(){
        mRefreshLayout.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * 展示提示消息
     */
    private void showAlertMessage(String text){
        // Both views stay visible, and the loading view shows only text. This is used for
        // empty-list and error messages.
        mRefreshLayout.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.justShowText(text);
    }

    @Override
    protected void setListener() {
        // Only pull-down refresh is handled here; the load-more callbacks of this listener are
        // left empty.
        mRefreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {
            @Override
            public void onRefreshPulStateChange(float v, int state) {
                // 1: pull, 2: release, 3: refreshing
                switch (state) {
                    case 1:
                        mRefreshLayout.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2:
                        mRefreshLayout.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3:
                        mRefreshLayout.setRefreshViewText(getString(R.string.refreshing));
                        break;
                }
            }

            @Override
            public void onLoadmorePullStateChange(float v, int state) {

            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 and merges it into the current list in
                // handleData.
                refresh();
            }

            @Override
            public void onLoading() {

            }
        });

        // The adapter calls this when the list is scrolled to its end; it is bound to
        // mRecyclerView for that check.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        },mRecyclerView);

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Every branch reads the clicked item, so position must still match the adapter
                // data.
                PictureFile pictureFile = (PictureFile) adapter.getItem(position);
                switch (view.getId()){
                    case R.id.iv_player:
                        Bundle bundle = new Bundle();
                        bundle.putString("id",pictureFile.getId());
                        bundle.putString("uid", pictureFile.getUid());
                        bundle.putString("address",pictureFile.getAddress());
                        String time = pictureFile.getTime();
                        // groupName is the first 11 characters of the item's time string; a
                        // shorter string would make substring throw.
                        bundle.putString("groupName",time.substring(0,11));
                        Intent intent = new Intent(mActivity,PictureInfoActivity.class);
                        intent.putExtra("bundle",bundle);
                        // Started from the activity, so result code 5000 goes to the activity's
                        // onActivityResult and not to this fragment's.
                        mActivity.startActivityForResult(intent, 5000);
                        break;
                    case R.id.icv_player:
                        Bundle b = new Bundle();
                        b.putString("fid",pictureFile.getUid());
                        // Opens the owner's page, passing the owner uid under the key "fid".
                        OpenActivityUtil.openActivity(mActivity,b,OtherActivity.class);
                        break;
                    case R.id.rl_share:
                        String titleInfo = pictureFile.getUserName()+TrackFragment.this.getString(R.string.track_title);
                        String addressInfo = pictureFile.getAddress();
                        ShareUtil.initShareAction(mActivity,titleInfo,addressInfo,pictureFile.getUrl(),pictureFile.getSmall(),true);
                        break;
                    case R.id.rl_comment:
                        // pid and pos are stored before the popup opens, so the comment callbacks
                        // refer to this item.
                        pid = pictureFile.getId();
                        pos = position;
                        final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                        CommentUtil.showComment(mActivity, TrackFragment.this, pictureFile.getUserName(),
                                pid, mCommentInterface, null, R.layout.fragment_track_layout, 2);

                        // Set after showComment because it attaches to the popup that showComment
                        // keeps in CommentUtil.mPopWindow. On dismiss it undoes the 0.5 dimming
                        // applied below.
                        CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                lp.alpha = 1f;
                                mActivity.getWindow().setAttributes(lp);
                            }
                        });
                        lp.alpha = 0.5f;
                        mActivity.getWindow().setAttributes(lp);
                        break;
                    case R.id.rl_like:
                        // likePicture reads pid at once and pos when its response arrives, so both
                        // must be set before it is called.
                        pid = pictureFile.getId();
                        pos = position;
                        likePicture();
                        break;
                    case R.id.rl_button_part:
                        //底部滑出dialog
                        pid = pictureFile.getId();
                        ownerID = pictureFile.getUid();
                        String remark = pictureFile.getRemark();
                        // A non-empty remark is shown in place of the user name in the menu
                        // titles.
                        if (!TextUtils.isEmpty(remark)){
                            showPop(pictureFile.isFriend(), remark);
                        }else {
                            showPop(pictureFile.isFriend(), pictureFile.getUserName());
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds the bottom sheet from player_bottom_menu. Only the items put into menuItems are
     * shown, in this order: add friend (only when not already a friend), shield content, shield
     * user, report and cancel.
     */
    private void showPop(boolean friend, String userName) {
        BottomSheetMenu sheetMenu = new BottomSheetMenu(mActivity);
        MenuInflater menuInflater = new MenuInflater(mActivity);
        menuInflater.inflate(R.menu.player_bottom_menu, sheetMenu);
        MenuItem shieldContent = sheetMenu.findItem(R.id.shield_content);
        // Each icon is a font glyph drawn by IconicsDrawable and tinted with the gray colour
        // resource.
        shieldContent.setIcon(
                new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash))
                        .color(ContextCompat.getColor(mActivity, R.color.gray))
        );
        shieldContent.setTitle(R.string.shield_content_picture);
        MenuItem shieldUser = sheetMenu.findItem(R.id.shield_user);
        shieldUser.setTitle(getString(R.string.shield_user) + " @" + userName);
        shieldUser.setIcon(
                new IconicsDrawable(mActivity, getString(R.string.faw_user_times))
                        .color(ContextCompat.getColor(mActivity, R.color.gray))
        );
        MenuItem report = sheetMenu.findItem(R.id.report);
        report.setIcon(
                new IconicsDrawable(mActivity, getString(R.string.faw_commenting))
                        .color(ContextCompat.getColor(mActivity, R.color.gray))
        );
        MenuItem cancel = sheetMenu.findItem(R.id.cancel);
        cancel.setIcon(
                new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o))
                        .color(ContextCompat.getColor(mActivity, R.color.gray))
        );

        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        List<MenuItem> menuItems = new ArrayList<>();
        if (!friend){
            MenuItem friendItem = sheetMenu.findItem(R.id.friend);
            friendItem.setTitle(getString(R.string.add_friend) + " @" + userName);
            friendItem.setIcon(
                    new IconicsDrawable(mActivity, getString(R.string.faw_user_plus))
                            .color(ContextCompat.getColor(mActivity, R.color.gray))
            );
            menuItems.add(friendItem);
        }
        menuItems.add(shieldContent);
        menuItems.add(shieldUser);
        menuItems.add(report);
        menuItems.add(cancel);

        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown(
                    @NonNull BottomSheet bottomSheet, @Nullable Object o
            ) {
                if (LogUtils.DEBUG) Log.e(TAG, "onSheetShown: -----------");
            }

            @Override
            public void onSheetItemSelected(
                    @NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o
            ) {
                // Cancel has no case, so choosing it starts no action here.
                switch (menuItem.getItemId()) {
                    case R.id.shield_content:
                        // Shielding content asks for confirmation first; shieldContent runs only
                        // from the confirm button, and the dialog is closed afterwards if it
                        // exists.
                        showDialog(null, getString(R.string.shield_content_message),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        shieldContent();
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        break;
                    case R.id.shield_user:
                        showDialog(null, getString(R.string.shield_user_message),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Reads ownerID when the confirm button is pressed, which
                                        // is the owner of the item whose sheet was last opened.
                                        shieldUser(ownerID);
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        break;
                    case R.id.friend:
                        // Sends the friend request directly, with no confirmation dialog.
                        addFriend();
                        break;
                    case R.id.report:
                        // The report screen gets the picture id, and isVideo is false because this
                        // list holds only pictures.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", pid);
                        bundle.putBoolean("isVideo", false);
                        OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                        break;
                }
            }

            @Override
            public void onSheetDismissed(
                    @NonNull BottomSheet bottomSheet, @Nullable Object o, int i
            ) {
            }
        }).setMenuItems(menuItems);
        builder.show();
    }

    /**
     * Asks the server to shield a user. On success it removes that user's items here through
     * shieldRefresh and posts the uid under "shield.user.track.post". onServiceEvent does not
     * handle that name, so the post does not repeat the removal in this fragment.
     */
    private void shieldUser(final String uid) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).
                shieldUser(param).
                compose(this.<ResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.shiled_success);
                        //屏蔽成功之后刷新
                        shieldRefresh(uid);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.user.track.post", uid));
                    }
                });
    }

    /**
     * shieldPlayer is first rebuilt from the stored list, then matching items are added. The whole
     * list is stored each time, so earlier shielded users stay stored.
     */
    private void shieldRefresh(String uid) {
        List<PictureFile> list = mAdapter.getData();
        List<PictureFile> stored = PreferencesUtil.getBlackBeanListTrack();
        shieldPlayer.clear();
        if (stored != null) {
            shieldPlayer.addAll(stored);
        }
        for (PictureFile pictureFile : list) {
            // Items are matched by owner uid, so every picture of that user in the current list is
            // shielded together.
            if (pictureFile.getUid().equals(uid)) {
                shieldPlayer.add(pictureFile);
            }
        }
        if(shieldPlayer.size() != 0){
            // The items added from the list are the same objects, so removeAll takes them out.
            // Stored items from earlier shields are not in the list and leave it unchanged.
            list.removeAll(shieldPlayer);
        }
        PreferencesUtil.setBlackBeanListTrack(shieldPlayer);
        mAdapter.notifyDataSetChanged();
        // Shows "no more data" once shielding has emptied the list.
        if (getOldDataSize() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    private void shieldContent() {
        HashMap<String, String> body = new HashMap<>();
        final String shieldPid = pid;
        // The server request names the picture by its id under "pid".
        body.put("pid",shieldPid);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "shieldContent: pid = "+ pid);
        }
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldPhoto(body).
                compose(this.<ResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(TrackFragment.this.getString(R.string.shieldPhotoSuccess));
                        // Uses the id captured when the request was sent.
                        refreshAfterShieldVideoSuccess(shieldPid);
                    }
                });
    }

    /**
     * Removes one picture by id after its content was shielded, using notifyItemRemoved at its
     * index so only that row animates. An empty list or an id that is not found leaves the adapter
     * unchanged.
     */
    private void refreshAfterShieldVideoSuccess(String id) {
        List<PictureFile> data = mAdapter.getData();
        if (data.size() == 0) {
            return;
        }
        int index = -1;
        PictureFile pictureFile = null;
        for (PictureFile pf : data) {
            if (pf.getId().equals(id)) {
                index = data.indexOf(pf);
                pictureFile = pf;
                break;
            }
        }
        if (pictureFile != null && index != -1) {
            data.remove(pictureFile);
            mAdapter.notifyItemRemoved(index);
        }
    }

    private void addFriend() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("fuid", ownerID);
        // refreshID is set before the request and is not cleared when it fails. Success only shows
        // a toast; the friend flag changes later, when the friend-push event arrives with a
        // status.
        refreshID = ownerID;

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .addFriend(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
            @Override
            protected void onError(ApiException e) {
                ToastUtil.show(e.getDisplayMessage());
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(ResBean info) {
                ToastUtil.show(TrackFragment.this.getString(R.string.requestfriendsuc));
            }
        });
    }

    private void initData(){
        // Both flags false select the first-load branches in getTrackPicList's callbacks and in
        // handleData.
        isRefresh = false;
        isLoadMore = false;
        page = 1;

        showLoading(getString(R.string.loading));
        getTrackPicList();
    }

    /**
     * 下拉刷新
     */
    private void refresh(){
        // Adapter load-more is paused during the refresh so both cannot run at once; both response
        // branches turn it back on.
        mAdapter.setEnableLoadMore(false);

        isRefresh = true;
        isLoadMore = false;

        // page is not reset here, so a later loadMore continues from the page count reached before
        // the refresh.
        getTrackPicList();
    }

    /**
     * 加载更多
     */
    private void loadMore(){
        isRefresh = false;
        isLoadMore = true;
        // Moves to the next page before the request. For example, page 2 becomes 3, and onError
        // puts it back to 2 so a retry asks for 3 again.
        page++;

        getTrackPicList();
    }

    /**
     * 请求获取track图片数据
     */
    private void getTrackPicList(){
        HashMap<String, Object> param = new HashMap<>();
        if (isRefresh){
            // A refresh always asks for the first page, whatever page has been reached.
            param.put("page",1);
        }else {
            param.put("page",page);//当前页数
        }
        param.put("page-size",pageSize);//页面条数
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .getTrackPhotos(param)
                .compose(this.<TrackPicsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<TrackPicsResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    // At most one of the three branches runs. The refresh branch clears isRefresh,
                    // but isLoadMore is already false then, so the load-more branch after it is
                    // skipped.
                    @Override
                    protected void onError(ApiException e) {
                        // Restores the list first, so that any error text below is shown over a
                        // visible list.
                        hideMyLoadingView();
                        if (!isRefresh && !isLoadMore){
                            //初始化第一次加载就出错展示做出提示消息
                            showAlertMessage(e.getDisplayMessage());
                        }

                        if (isRefresh && !isLoadMore){
                            //刷新
                            mRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(true);

                            // The current list is kept on a failed refresh; the error text is
                            // shown only if there is nothing to show.
                            int oldSize = getOldDataSize();
                            if (oldSize == 0){
                                showAlertMessage(e.getDisplayMessage());
                            }
                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore){
                            //加载更多
                            page--;
                            // Lets the adapter show its load-failed state for this page.
                            mAdapter.loadMoreFail();
                            isLoadMore = false;
                        }
                    }

                    @Override
                    public void onNext(TrackPicsResBean info) {
                        // The adapter data is still the old list here; handleData merges or
                        // replaces it while the flags still mark the request type.
                        hideMyLoadingView();
                        List<TrackPicsResBean.Info> trackPics = info.data;
                        List<PictureFile> newData = createNewData(trackPics);
                        int dataSize = newData.size();
                        if (!isLoadMore && !isRefresh){
                            //初始化数据请求
                            if (dataSize == 0){
                                // An empty first page shows the text only; the adapter is not
                                // given data.
                                showAlertMessage(getString(R.string.no_more_data));
                            }else {
                                handleData(newData);
                            }
                        }

                        if (isRefresh && !isLoadMore){
                            //刷新
                            mRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(true);

                            // Taken before handleData, so it is the size of the list that was
                            // shown before this refresh.
                            int oldSize = getOldDataSize();
                            // An empty refresh result keeps the existing items and shows the text
                            // only when there were none.
                            if (dataSize == 0){
                                if (oldSize == 0){
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            }else {
                                handleData(newData);
                            }

                            // Cleared only after handleData, because handleData reads isRefresh to
                            // choose the merge path.
                            isRefresh = false;
                        }

                        if (!isRefresh && isLoadMore){
                            //加载更多
                            if (dataSize == 0){
                                // An empty next page means the end of the data, so the adapter
                                // stops asking for more.
                                mAdapter.loadMoreEnd();
                            }else {
                                handleData(newData);
                            }

                            isLoadMore = false;
                        }

                    }
                });
    }

    /**
     * 将接口数据转换成实体集合
     */
    private List<PictureFile> createNewData(List<TrackPicsResBean.Info> orignalData) {
        List<PictureFile> list = new ArrayList<PictureFile>();
        for (TrackPicsResBean.Info trackPic : orignalData) {
            String address = trackPic.extra.address;
            int comments = trackPic.comments;
            int height = trackPic.height;
            String pid = trackPic.pid;
            boolean ilike = trackPic.ilike;
            int likes = trackPic.likes;
            String small = trackPic.small;
            long time = trackPic.time;
            String name = trackPic.user.name;
            String iconUrl = trackPic.user.iconUrl;
            String uid = trackPic.uid;
            String url = trackPic.url;
            int width = trackPic.width;
            
            boolean friend = trackPic.user.friend;
            // product is only logged and is not copied to the PictureFile.
            int product = trackPic.product;
            if (LogUtils.DEBUG) Log.e(TAG, "createNewData: product = " + product);
            String remark = trackPic.user.remark;

            PictureFile picture = new PictureFile();
            picture.setAddress(address);
            picture.setComments(comments);
            picture.setHeight(height);
            picture.setId(pid);
            picture.setIlike(ilike);
            picture.setLikes(likes);
            picture.setSmall(small);
            // The timestamp is stored as the string from TimeUtils.time; the sorting comparators
            // and groupName parse or cut that string later.
            picture.setTime(TimeUtils.time(time));
            picture.setUid(uid);
            picture.setUrl(url);
            picture.setUserIcon(iconUrl);
            picture.setUserName(name);
            picture.setFriend(friend);
            picture.setWidth(width);
            picture.setRemark(remark);
            list.add(picture);
        }
        return list;
    }

    /**
     * 获取之前的老数据的大小
     */
    private int getOldDataSize(){
        // Size of the list the adapter holds right now, after any local removals.
        return mAdapter.getData().size();
    }

    /**
     * 处理刷新和加载更多的外同数据
     */
    private void handleData(List<PictureFile> newData){
        if (!isRefresh && !isLoadMore){
            //初始化数据请求
            mAdapter.setNewData(newData);
        }

        if (isRefresh && !isLoadMore){
            //刷新
            List<PictureFile> data = mAdapter.getData();//原始数据
            // Together with pst this sorts each new item that matches an old id. Items with the
            // same name, icon, comment count and like count go into totalData and are dropped.
            // Changed items go into pst, keyed by the old index, and replace the old item in
            // place. New items with no matching id are kept.
            List<PictureFile> totalData = new ArrayList<>();//找到匹配的数据存放于此集合，在对旧数据进行处理的时候
                                                           // 将过滤掉这些匹配数据

            Map<Integer,PictureFile> pst = new HashMap<>();
            for (PictureFile picFile : newData) {
                String fileID = picFile.getId();
                String name = picFile.getUserName();
                String icon = picFile.getUserIcon();
                int comments = picFile.getComments();
                int likes = picFile.getLikes();

                for (PictureFile pictureFile : data) {
                    if (pictureFile.getId().equals(fileID)){
                        boolean flag = true;
                        // name and icon of the new item are compared with equals, so a null value
                        // there would throw.
                        if (!name.equals(pictureFile.getUserName())){
                            flag =  false;
                        }

                        if (!icon.equals(pictureFile.getUserIcon())){
                            flag =  false;
                        }

                        int comments1 = pictureFile.getComments();
                        if (comments != comments1){
                            flag =  false;
                        }

                        int likes1 = pictureFile.getLikes();
                        if (likes != likes1){
                            flag =  false;
                        }

                        if (flag){
                            totalData.add(picFile);
                        }else {
                            // Keyed by the old item's index so the replacement keeps its place in
                            // the old list.
                            pst.put(data.indexOf(pictureFile),picFile);
                        }

                        break;
                    }
                }
            }

            if (pst.size() != 0){
                //用于存放应该替换的key-value
                Set<Map.Entry<Integer, PictureFile>> entries = pst.entrySet();
                for (Map.Entry<Integer, PictureFile> entry : entries) {
                    data.set(entry.getKey(),entry.getValue());
                    // The replacement now sits in the old list, so it is removed from newData to
                    // avoid adding it twice.
                    newData.remove(entry.getValue());
                }
            }

            if (totalData.size() != 0){
                newData.removeAll(totalData);
            }
            // For example, old [A, B] and new [C, A unchanged, B with changed likes] give data [A,
            // B'] and newData [C], combined as [C, A, B'] before sorting.
            newData.addAll(data);
            // Same newest-first comparison as in cancelShieldRefresh, but with the pattern written
            // here. Any time string that fails to parse keeps its value at 0.
            final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
            Collections.sort(newData, new Comparator<PictureFile>() {
                @Override
                public int compare(PictureFile o1, PictureFile o2) {
                    String time1 = o1.getTime();
                    String time2 = o2.getTime();
                    long l1 = 0;
                    long l2 = 0;
                    try {
                        l1 = dff.parse(time1).getTime();
                        l2 = dff.parse(time2).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (l1 > l2) {
                        return -1;
                    } else if (l1 < l2) {
                        return 1;
                    }
                    return 0;
                }
            });
            mAdapter.setNewData(newData);
        }

        if (!isRefresh && isLoadMore){
            //加载更多
            mAdapter.addData(newData);
        }

        // After a refresh, newData holds the merged list, so paging ends only if the total is
        // under pageSize. For example, 7 items end paging and 10 allow another page. isRefresh is
        // passed as the library's gone flag, so after a refresh the end footer is hidden.
        if (newData.size() < pageSize){
            mAdapter.loadMoreEnd(isRefresh);
        }else {
            mAdapter.loadMoreComplete();
        }
    }

    public boolean onBackPressed() {
        // Always false, so this fragment handles no back press itself.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open comment popup and resets the window alpha to 1, because the popup dims
        // it to 0.5 and the dismiss listener may not run once the screen stops.
        CommentUtil.hideComment();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1f;
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * Only shows a toast. The item's comment count changes only in the comment.need.refresh branch
     * of onServiceEvent.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean commentResBean) {
            ToastUtil.show(R.string.comment_success);
        }
    };

    /**
     * Sends the like for pid, then copies the server's like state and count into the item at pos.
     * Unlike the local toggle in onServiceEvent, it uses the values from the response.
     */
    private void likePicture() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("pid", pid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).likePicture(map)
                .compose(this.<LikeResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new MyObserver<LikeResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(LikeResBean info) {
                        // pos is read when the response arrives, so it is the position stored by
                        // the most recent like or comment click.
                        PictureFile file = (PictureFile) mAdapter.getItem(pos);
                        if(!info.data.ilike){
                            file.setIlike(false);
                        }else{
                            file.setIlike(true);
                        }
                        file.setLikes(info.data.likes);
                        // setData replaces the item at pos and redraws that row.
                        mAdapter.setData(pos,file);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in initView, so events no longer reach this destroyed fragment.
        // ShareUtil.release is called after it.
        EventBus.getDefault().unregister(this);
        ShareUtil.release();
    }
}

/*
 * Shows a pull-to-refresh, paged list of friends' videos and keeps it in step with actions taken
 * here and on other screens. getFriendVideoList asks the server for pages of 10; createData turns
 * each video into a PlayerMessage, and dealData merges the result into the adapter's list, sorted
 * newest first. The isRefershing and isLoadingMore flags, set by loadData, refreshData or
 * loadMore, decide how each response or error is handled, and they are cleared when it ends.
 * EventBus events update like and comment counts, remarks, hidden users and removed videos in
 * place. The vid and ownerID fields remember the last row clicked, for the bottom-sheet menu and
 * the confirm dialogs that act on it later.
 */
package com.elmeto.ipdvhero.social;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mikepenz.iconics.IconicsDrawable;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.account.SensitivewordFilter;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.FriendVidsResBean;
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
import com.elmeto.ipdvhero.utils.ViewUtils;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.elmeto.ipdvhero.view.MyRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

public class FriendFragment extends BaseFragment {

    private static final String TAG = "FriendFragment";
    /**
     * List handed to PlayerAdapter in initView; the rest of the fragment reads and edits items
     * through mAdapter.getDta().
     */
    private List<PlayerMessage> showList = new ArrayList<>();
    /**
     * Scratch list that shieldRefresh and cancelShieldRefresh rebuild and then store with
     * PreferencesUtil.setBlackBeanListFri as the saved list of hidden items.
     */
    private List<PlayerMessage> shieldPlayer = new ArrayList<>();
    private Context mContext;
    private RecyclerView rv_friendrecyclerview;
    private PlayerAdapter mAdapter;
    /**
     * isLoadingMore and isRefershing are set by loadMore, refreshData and loadData before each
     * request, and both are cleared at the end of onNext and onError.
     */
    private boolean isLoadingMore = false;
    private boolean isRefershing = false;
    /**
     * Cleared whenever a response or error arrives and set by showAlertMessage; while it is true,
     * onLoading starts no load-more. It is also sent along with the NEED_LOAD_MORE event.
     */
    private boolean isFirstPage = false;
    /**
     * Set only when initView registers with EventBus; the next onStart clears it again.
     */
    private boolean isFirstComeFirend = false;
    private boolean isSecondComeFirend = false;
    /**
     * Stays 0 until the first load, which is why onPageChanged loads only then. loadData and
     * onStart set it to 1, and loadMore adds one before each request.
     */
    private int page = 0;
    /**
     * Time of the last onLoading call, used to drop load-more triggers that come too close
     * together.
     */
    private long startLoadingTime = 0L;
    private long endLoadTime = 0L;
    /**
     * Time of the last accepted share or menu click. Both handlers share it, so either one blocks
     * the other for a second.
     */
    private long lastClick;
    /**
     * Static, so it is shared by every instance. The friend add/delete event sets it, and the next
     * onStart of any instance reloads the list and clears it.
     */
    private static boolean needRefresh;
    /**
     * ownerID and vid hold the owner and video of the last row whose comment, share or menu was
     * clicked. The menu actions read them only when the user confirms.
     */
    private String ownerID;
    private String vid;
    private int commentPosition;
    private MyRefreshLayout sr_friendswpierefresh;
    private MyLoadingView myLoadingView;

    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_friend;
    }

    /**
     * Registers with EventBus only when not already registered, since EventBus throws on a second
     * registration of the same subscriber. Then it wires the list to a vertical
     * LinearLayoutManager and the adapter.
     */
    @Override
    protected void initView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            isFirstComeFirend = true;
            EventBus.getDefault().register(this);
        }
        sr_friendswpierefresh = (MyRefreshLayout) findViewById(R.id.sr_friendswpierefresh);
        rv_friendrecyclerview = (RecyclerView) findViewById(R.id.rv_friendrecyclerview);
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        sr_friendswpierefresh.initFootView(false);
        sr_friendswpierefresh.initClassName("FRIEND_FRAGMENT");
        // The application context is used, not the activity, to build the adapter and the layout
        // manager.
        mContext = MainApplication.getContext();
        SensitivewordFilter.getInstance(mActivity.getApplicationContext());
        mAdapter = new PlayerAdapter(mContext, showList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_friendrecyclerview.setLayoutManager(linearLayoutManager);
        rv_friendrecyclerview.setHasFixedSize(true);
        rv_friendrecyclerview.setAdapter(mAdapter);
    }

    /**
     * When needRefresh was set while the fragment was away, empties the shown list at once and
     * reloads the first page as a plain load.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isFirstComeFirend) {
            isSecondComeFirend = true;
        } else {
            isFirstComeFirend = false;
        }
        if (isSecondComeFirend) {
            isSecondComeFirend = false;
        }
        if (needRefresh) {
            if (null != mAdapter ) {
                mAdapter.getDta().clear();
                mAdapter.notifyDataSetChanged();
            }
            page = 1;
            loadData();
            needRefresh = false;
        }
    }

    /**
     * Picks the page, shows the full-screen loading view only for a plain first-page load, and
     * subscribes to the friend-video request. On a refresh or load-more the loading view is
     * hidden, so only the refresh or footer indicator is seen.
     */
    private void getFriendVideoList() {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        if (page == 1 && !isRefershing && !isLoadingMore) {
            showLoadingView(getString(R.string.loading));
        } else {
            hideLoadingView();
        }
        HashMap<String, Object> params = new HashMap<>();
        // A pull-to-refresh always asks for the first page
        if (isRefershing) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        // The same page size is tested in onNext: fewer than 10 usable items means the last page.
        params.put("page-size", 10);
        // bindToLifecycle ties the request to the fragment's lifecycle. observeOn moves the
        // callbacks to the main thread, because they change views.
        instance.getFriendVideoes(params).compose(this.<FriendVidsResBean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<FriendVidsResBean>() {
            @Override
            public void onCompleted() {
            }

            // The error message is chosen by the flags. A refresh shows the timeout text only when
            // the list is empty, so items already shown stay visible. A plain load always shows
            // it. A failed load-more sets load state 2, and onLoadFailedClick can then retry the
            // same page.
            @Override
            protected void onError(ApiException e) {
                isFirstPage = false;
                hideLoadingView();
                int adapterSize = mAdapter.getDta().size();
                if (isRefershing && !isLoadingMore && adapterSize == 0) {
                    showAlertMessage(getString(R.string.net_connect_overtime));
                }
                if (!isRefershing && !isLoadingMore) {
                    showAlertMessage(getString(R.string.net_connect_overtime));
                }
                if (!isRefershing && isLoadingMore) {
                    mAdapter.setLoadState(2);
                }
                // Both indicators are finished whatever the kind of request, so neither one keeps
                // spinning.
                if (sr_friendswpierefresh != null) {
                    sr_friendswpierefresh.finishRefresh();
                    sr_friendswpierefresh.finishLoadmore();
                }
                // The flags are cleared last, because every branch above reads them.
                isLoadingMore = false;
                isRefershing = false;
            }

            // Only one of the three branches runs, chosen by the flags. Each one first builds
            // items with createData, so every count below is taken after unusable videos were
            // dropped.
            @Override
            public void onNext(FriendVidsResBean friendVidsResBean) {
                if (null == mAdapter) {
                    return;
                }
                isFirstPage = false;
                hideLoadingView();
                List<FriendVidsResBean.VideoInfo> videos = friendVidsResBean.data;
                int adapterSize = mAdapter.getDta().size();
                // Plain load: an empty result shows the no-more-data text; anything else is
                // merged.
                if (!isLoadingMore && !isRefershing) {
                    List<PlayerMessage> mData = createData(videos);
                    int moreSize = mData.size();
                    if (moreSize == 0) {
                        showAlertMessage(getString(R.string.no_more_data));
                    } else {
                        dealData(mData);
                    }
                }
                // Refresh: an empty result shows the text only when nothing is listed yet, so a
                // list already on screen is kept.
                if (isRefershing && !isLoadingMore) {
                    List<PlayerMessage> mData = createData(videos);
                    int moreSize = mData.size();
                    if (moreSize == 0) {
                        if (adapterSize == 0) {
                            showAlertMessage(getString(R.string.no_more_data));
                        }
                    } else {
                        dealData(mData);
                    }
                }
                // Load-more. For example, if 10 videos come back but one has no cover, size is 9:
                // it is merged and load state 1 is set, so paging ends. An exact 10 leaves the
                // state alone so more can be loaded.
                if (!isRefershing && isLoadingMore) {
                    List<PlayerMessage> mData = createData(videos);
                    int size = mData.size();
                    if (size == 0) {
                        mAdapter.setLoadState(1);
                    } else if (size < 10) {
                        dealData(mData);
                        mAdapter.setLoadState(1);
                    } else {
                        dealData(mData);
                    }
                }
                if (sr_friendswpierefresh != null) {
                    sr_friendswpierefresh.finishLoadmore();
                    sr_friendswpierefresh.finishRefresh();
                }
                isRefershing = false;
                isLoadingMore = false;
            }
        });
    }

    /**
     * Turns server videos into PlayerMessage items. A video is skipped when its cover is empty or
     * when its title, vid or user id is null, so the result can be shorter than the input.
     */
    private List<PlayerMessage> createData(List<FriendVidsResBean.VideoInfo> resultBeanList) {
        List<PlayerMessage> dataList = new ArrayList<>();
        for (FriendVidsResBean.VideoInfo resultBean : resultBeanList) {
            String cover = resultBean.cover;
            if (TextUtils.isEmpty(cover)) {
                continue;
            }
            PlayerMessage playerMessage = new PlayerMessage();
            FriendVidsResBean.VideoInfo.User user = resultBean.user;
            String video_name = resultBean.name;
            String name = user.name;
            String description = resultBean.description;
            long time = resultBean.created;
            String vid = resultBean.vid;
            String shareUrl = resultBean.shareUrl;
            // Random query suffix keeps the avatar from being served from cache
            String icon = user.icon_url + "?" + new Random().nextInt(1000);
            String address = resultBean.address;
            String id = user.id;
            // A sex value of 0 maps to the male label; any other value maps to the female one.
            String sex = user.sex == 0 ? getString(R.string.male) : getString(R.string.female);
            long cate_id = resultBean.cate_id;
            int comments = resultBean.comments;
            int likes = resultBean.likes;
            boolean ilike = resultBean.ilike;
            String title = resultBean.title;
            if (title == null || vid == null || id == null) {
                continue;
            } else {
                String remark = user.remark;
                int product = resultBean.product;
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "createData: product = " + product);
                }
                playerMessage.setVideo_name(video_name);
                playerMessage.setName(name);
                playerMessage.setShareUrl(shareUrl);
                playerMessage.setDescription(description);
                // A created time of 0 leaves the item's time unset, and the sort in dealData then
                // cannot parse it.
                if (time != 0) {
                    playerMessage.setTime(TimeUtils.time(time));
                }
                playerMessage.setVid(vid);
                playerMessage.setCover(cover);
                playerMessage.setIcon(icon);
                playerMessage.setIlike(ilike);
                playerMessage.setId(id);
                playerMessage.setSex(sex);
                playerMessage.setCateID(cate_id);
                playerMessage.setComments(comments);
                playerMessage.setLikes(likes);
                playerMessage.setTitle(title);
                playerMessage.setRemark(remark);
                // A null address becomes an empty string, so share can test it with
                // TextUtils.isEmpty.
                if (address == null) {
                    address = "";
                }
                playerMessage.setAddress(address);
                dataList.add(playerMessage);
            }
        }
        return dataList;
    }


    // Merges new items into the adapter: changed ones replace the old entry, unchanged
    // duplicates are dropped, the rest is appended and everything is sorted newest first.
    private void dealData(List<PlayerMessage> mData) {
        if (null == mAdapter) {
            return;
        }
        List<PlayerMessage> dta = mAdapter.getDta();
        List<PlayerMessage> changedList = new ArrayList<>();
        // Maps an index in the adapter list to the new item that should replace the one there.
        SparseArray<PlayerMessage> changePlayerList = new SparseArray<>();
        // First pass: for each listed item, find the first new item with the same vid. It counts
        // as unchanged only when likes, comments, name, icon without its query suffix and title
        // all match. Remark is compared only when the listed item has one.
        for (PlayerMessage playerMessage : dta) {
            String vid = playerMessage.getVid();
            int likes = playerMessage.getLikes();
            int comments = playerMessage.getComments();
            String name = playerMessage.getName();
            String icon = playerMessage.getIcon();
            String title = playerMessage.getTitle();
            String remark = playerMessage.getRemark();
            for (PlayerMessage message : mData) {
                String vid1 = message.getVid();
                if (!vid.equals(vid1)) {
                    continue;
                } else {
                    boolean b = likes == message.getLikes() &&
                            comments == message.getComments() &&
                            name.equals(message.getName()) &&
                            icon.substring(0, icon.indexOf("?")).equals(message.getIcon().substring(0, message.getIcon().indexOf("?"))) &&
                            title.equals(message.getTitle());
                    // An item listed with an empty remark counts as unchanged even when the new
                    // copy has a remark.
                    if (!TextUtils.isEmpty(remark)) {
                        b = b && remark.equals(message.getRemark());
                    }
                    if (!b) {
                        changePlayerList.put(dta.indexOf(playerMessage), message);
                    } else {
                        changedList.add(message);
                    }
                    // Only the first new item with a matching vid is checked; any later copy with
                    // the same vid is removed by the second pass below.
                    break;
                }
            }
        }
        if (changePlayerList.size() != 0) {
            for (int i = 0; i < changePlayerList.size(); i++) {
                // The replaced item takes the old one's index, then it is removed from mData so it
                // is not appended a second time.
                dta.set(changePlayerList.keyAt(i), changePlayerList.valueAt(i));
                mData.remove(changePlayerList.valueAt(i));
            }
        }
        if (changedList.size() != 0) {
            mData.removeAll(changedList);
        }
        List<PlayerMessage> changedAdapterList = new ArrayList<>();
        // Second pass: drops any new item whose vid is already listed. This catches repeats inside
        // mData. For example, if vid X is listed and mData has X twice, the first copy is handled
        // above and this pass removes the second.
        for (PlayerMessage adapterMessage : dta) {
            String adapterVid = adapterMessage.getVid();
            for (PlayerMessage dataMessage : mData) {
                String dataVid = dataMessage.getVid();
                if (adapterVid.equals(dataVid)) {
                    changedAdapterList.add(dataMessage);
                }
            }
        }
        if (changedAdapterList.size() != 0) {
            mData.removeAll(changedAdapterList);
        }
        // Only videos new to the list are added before the whole list is sorted.
        dta.addAll(mData);
        // Times are parsed back with this pattern. If the first time cannot be parsed, both values
        // stay 0 and the pair counts as equal. If only the second fails, the first one sorts ahead
        // of it.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Collections.sort(dta, new Comparator<PlayerMessage>() {
            @Override
            public int compare(PlayerMessage o1, PlayerMessage o2) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                long Time1 = 0L;
                long Time2 = 0L;
                try {
                    Time1 = dateFormat.parse(time1).getTime();
                    Time2 = dateFormat.parse(time2).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Sorts in descending order, so later times come first.
                if (Time1 > Time2) return -1;
                else if (Time1 < Time2) return 1;
                else return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on the event's name and casts its extra to String. The friend add/delete event
     * only sets needRefresh, so that change shows at the next onStart. LIKE_VIDEO_NEED_REFRESH is
     * also posted by likeVideo below, so a like made in this list is applied through this same
     * path.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {
            case "com.elmeto.ipdvhero.friend.add.delete":
                needRefresh = true;
                break;
            case "com.elmeto.ipdvhero.videoinfo.video.noexist":
                String noExistVid = (String) event.getExtra();
                refreshForVideoNotExist(noExistVid);
                break;
            case "LIKE_VIDEO_NEED_REFRESH":
                String likeVid = (String) event.getExtra();
                refreshVideoIlike(likeVid);
                break;

            case "COMMENT_VIDEO_NEED_REFRESH":
                String addCommentVid = (String) event.getExtra();
                refreshVideoComment(addCommentVid, true);
                break;

            case "DELETE_COMMENT_VIDEO_NEED_REFRESH":
                String deleteCommentVid = (String) event.getExtra();
                refreshVideoComment(deleteCommentVid, false);
                break;
            case "REMARK_NEED_REFRESH":
                String fid = (String) event.getExtra();
                String remark = (String) event.getmArg();
                remarkRefresh(fid, remark);
                break;
            // Three event names share the same shield handling.
            case "SHIELD_NEED_REFRESH":
            case "com.elmeto.ipdvhero.shield.user.friend.refresh":
            case "com.elmeto.ipdvhero.shield.user.track.post":
                String shieldID = (String) event.getExtra();
                shieldRefresh(shieldID);
                break;
            case "CANCEL_SHIELD_NEED_REFRESH":
                String cancelID = (String) event.getExtra();
                cancelShieldRefresh(cancelID);
                break;
            case "com.elmeto.ipdvhero.shield.video.friend.refresh":
                String vid = (String) event.getExtra();
                refreshAfterShieldVideoSuccess(vid);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the first item with this vid and calls notifyItemRemoved with its index, so only
     * that row is animated out. An empty list returns early. Unlike the other removals, it shows
     * no empty-list message.
     */
    private void refreshAfterShieldVideoSuccess(String vid) {
        List<PlayerMessage> dta = mAdapter.getDta();
        if (null == dta || dta.size() == 0){
            return;
        }
        PlayerMessage removePlayerMessage = null;
        int removeIndex = -1;
        for (PlayerMessage playerMessage : dta){
            if (playerMessage.getVid().equals(vid)){
                removePlayerMessage = playerMessage;
                removeIndex = dta.indexOf(removePlayerMessage);
                break;
            }
        }
        if(removePlayerMessage != null && removeIndex != -1) {
            dta.remove(removePlayerMessage);
            mAdapter.notifyItemRemoved(removeIndex);
        }
    }

    /**
     * Moves every saved hidden item owned by this user back into the list, stores the rest as the
     * new saved list, then sorts the list newest first. For example, with 3 saved items, 2 of them
     * from user A, cancelling A adds 2 back and leaves 1 saved. A null saved list is stored as an
     * empty one.
     */
    private void cancelShieldRefresh(String id) {
        List<PlayerMessage> blackBeanList = PreferencesUtil.getBlackBeanListFri();
        List<PlayerMessage> dta = mAdapter.getDta();
        shieldPlayer.clear();
        if (null != blackBeanList) {
            for (PlayerMessage playerMessage : blackBeanList) {
                if (playerMessage.getId().equals(id)) {
                    dta.add(playerMessage);
                } else {
                    shieldPlayer.add(playerMessage);
                }
            }
        }
        PreferencesUtil.setBlackBeanListFri(shieldPlayer);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Collections.sort(dta, new Comparator<PlayerMessage>() {
            @Override
            public int compare(PlayerMessage o1, PlayerMessage o2) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                long Time1 = 0L;
                long Time2 = 0L;
                try {
                    Time1 = dateFormat.parse(time1).getTime();
                    Time2 = dateFormat.parse(time2).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (Time1 > Time2) return -1;
                else if (Time1 < Time2) return 1;
                else return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Changes the remark on every item of that user, not only the first, because one friend can
     * have several videos listed.
     */
    private void remarkRefresh(String fid, String remark) {
        List<PlayerMessage> dta = mAdapter.getDta();
        for (PlayerMessage playerMessage : dta) {
            if (playerMessage.getId().equals(fid)) {
                playerMessage.setRemark(remark);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every item of that user is moved into shieldPlayer, and the whole list is stored.
     * shieldPlayer is first rebuilt from the stored list, so earlier items are kept. The empty
     * message is shown once nothing is left.
     */
    private void shieldRefresh(String id) {
        List<PlayerMessage> dta = mAdapter.getDta();
        List<PlayerMessage> blackBeanList = PreferencesUtil.getBlackBeanListFri();
        shieldPlayer.clear();
        if (null != blackBeanList) {
            shieldPlayer.addAll(blackBeanList);
        }
        for (PlayerMessage playerMessage : dta) {
            if (playerMessage.getId().equals(id)) {
                shieldPlayer.add(playerMessage);
            }
        }
        if (shieldPlayer.size() != 0) {
            // removeAll matches with equals, so listed items equal to ones saved earlier are taken
            // out as well.
            dta.removeAll(shieldPlayer);
        }
        PreferencesUtil.setBlackBeanListFri(shieldPlayer);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getDta().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Changes only the first item with this vid. A delete never goes below zero: a count of 0
     * stays 0.
     */
    private void refreshVideoComment(String vid, boolean isAddComment) {
        List<PlayerMessage> playerMessageList = mAdapter.getDta();
        if (null != playerMessageList) {
            for (PlayerMessage playerMessage : playerMessageList) {
                if (playerMessage.getVid().equals(vid)) {
                    if (isAddComment) {
                        playerMessage.setComments(playerMessage.getComments() + 1);
                    } else {
                        playerMessage.setComments(playerMessage.getComments() - 1 < 0 ? 0 : playerMessage.getComments() - 1);
                    }
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the like state and moves the count the same way. For example, ilike false and 5 likes
     * become ilike true and 6; pressing again gives ilike false and 5.
     */
    private void refreshVideoIlike(String vid) {
        List<PlayerMessage> playerMessageList = mAdapter.getDta();
        if (null != playerMessageList) {
            for (PlayerMessage playerMessage : playerMessageList) {
                if (playerMessage.getVid().equals(vid)) {
                    boolean isLiked = playerMessage.isIlike();
                    if (!isLiked) {
                        playerMessage.setLikes(playerMessage.getLikes() + 1);
                    } else {
                        playerMessage.setLikes(playerMessage.getLikes() - 1);
                    }
                    playerMessage.setIlike(!isLiked);
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the first item with this vid and shows the no-more-data text once the list is empty.
     */
    private void refreshForVideoNotExist(String vid) {
        if (null == mAdapter) {
            return;
        }
        List<PlayerMessage> mData = mAdapter.getDta();
        PlayerMessage removeData = null;

        for (PlayerMessage message : mData) {
            if (message.getVid().equals(vid)) {
                removeData = message;
                break;
            }
        }
        if (removeData != null) {
            mData.remove(removeData);
            mAdapter.notifyDataSetChanged();
        }

        if (mAdapter.getDta().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Hides the list behind the loading view for a plain first-page load.
     */
    private void showLoadingView(String message) {
        sr_friendswpierefresh.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(message);
    }

    private void hideLoadingView() {
        sr_friendswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the text over the visible list and sets isFirstPage, which stops onLoading from
     * loading more. It also sets load state -1 in the adapter.
     */
    private void showAlertMessage(String message) {
        sr_friendswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(message);
        isFirstPage = true;
        mAdapter.setLoadState(-1);
    }

    /**
     * Plain load of page 1; getFriendVideoList then shows the full loading view.
     */
    private void loadData() {
        isRefershing = false;
        isLoadingMore = false;
        page = 1;
        getFriendVideoList();
    }

    /**
     * Refresh: getFriendVideoList asks for page 1 whatever the page field holds.
     */
    private void refreshData() {
        isRefershing = true;
        isLoadingMore = false;
        getFriendVideoList();
    }

    /**
     * The page is increased before the request; onLoadFailedClick steps it back when the request
     * fails.
     */
    private void loadMore() {
        isRefershing = false;
        isLoadingMore = true;
        page++;
        getFriendVideoList();
    }

    /**
     * Does nothing while the fragment is not attached. It loads only while page is still 0, so
     * coming back to this page later does not reload the list.
     */
    void onPageChanged() {
        if (!isAdded()){
            return;
        }
        if (page == 0){
            loadData();
        }
    }

    /**
     * Sends the whole item as "fuser" together with its vid. The remark is added only when it is
     * not empty.
     */
    private void toVideoInfo(int position) {
        if (null == mAdapter) {
            return;
        }
        PlayerMessage playerMessage = mAdapter.getDta().get(position);
        String vid = playerMessage.getVid();
        String remark = playerMessage.getRemark();
        Bundle bundle = new Bundle();
        bundle.putSerializable("fuser", playerMessage);
        bundle.putString("vid", vid);
        if (!TextUtils.isEmpty(remark)) {
            bundle.putString("remark", remark);
        }
        OpenActivityUtil.openActivity(mActivity, bundle, VideoInfoActivity.class);
    }

    /**
     * Unregisters here and not in onDestroyView, which matches registration in initView being
     * skipped when the subscriber is still registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ShareUtil.release();
    }

    /**
     * Detaches the kept root view from its old parent, because a view that still has a parent
     * cannot be added to another one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != mRootView){
            ViewGroup wp = (ViewGroup) mRootView.getParent();
            wp.removeView(mRootView);
        }
    }

    @Override
    protected void setListener() {
        rv_friendrecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // When scrolling stops with the list at the bottom, it asks for more through the
            // NEED_LOAD_MORE event. Here isRefreshing holds whether the list can still scroll
            // down. lastVisibleItem at or past the data size means a row after the last item is
            // shown; for example, with 10 items, position 10 passes.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                boolean isRefreshing = rv_friendrecyclerview.canScrollVertically(1);
                boolean isBottom = ViewUtils.isSlideToBottom(rv_friendrecyclerview);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastVisibleItem = -1;
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                }
                int totalItemCount = mAdapter.getDta().size();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isBottom && !isRefreshing && lastVisibleItem >= totalItemCount) {
                    EventBus.getDefault().post(new EventBusEvent("NEED_LOAD_MORE", "FRIEND_FRAGMENT", isFirstPage));
                }
            }
        });

        // Either play view opens the video details; the user area opens that friend's page by user
        // id.
        mAdapter.setOnItemOnClickListener(new PlayerAdapter.OnItemOnClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int id = view.getId();
                switch (id) {
                    case R.id.iv_play:
                    case R.id.iv_player:
                        toVideoInfo(position);
                        break;
                    case R.id.ll_player:
                        if (null == mAdapter) {
                            return;
                        }
                        PlayerMessage friendUser = mAdapter.getDta().get(position);
                        Bundle bundle = new Bundle();
                        bundle.putString("fid", friendUser.getId());
                        OpenActivityUtil.openActivity(mActivity, bundle, OtherActivity.class);
                        break;
                }
            }

            // Saves the row's vid, position and owner, then opens the comment popup under the
            // remark if there is one, otherwise under the name. The dismiss listener can only be
            // set after showComment, which shows CommentUtil.mPopWindow.
            @Override
            public void onCommentClick(View view, int position) {
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                commentPosition = position;
                ownerID = playerMessage.getId();
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                String remark = playerMessage.getRemark();
                String name;
                if (TextUtils.isEmpty(remark)) {
                    name = playerMessage.getName();
                } else {
                    name = remark;
                }
                CommentUtil.showComment(mActivity, FriendFragment.this, name, vid, mCommentInterface, ownerID, R.layout.fragment_track_layout, 1);
                CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1.0f;
                        mActivity.getWindow().setAttributes(lp);

                    }
                });
                // Dim the window while the comment popup is shown
                lp.alpha = 0.5f;
                mActivity.getWindow().setAttributes(lp);
            }

            // Only sends the request. The row changes when the like event comes back to
            // onServiceEvent.
            @Override
            public void onLikeClick(View view, int position) {
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                String vid = playerMessage.getVid();
                likeVideo(vid);
            }

            @Override
            public void onShareClick(View view, int position) {
                // Ignores a click within 1000 ms of the last share or menu click. For example, a
                // share at t=5000 blocks a menu click at t=5400. A clock that went back past
                // lastClick does not block.
                if (System.currentTimeMillis() > lastClick && System.currentTimeMillis() - lastClick < 1000) {
                    return;
                }
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                share(playerMessage);
                lastClick = System.currentTimeMillis();
            }

            @Override
            public void onMenuClick(View view, int position) {
                if (System.currentTimeMillis() > lastClick && System.currentTimeMillis() - lastClick < 1000) {
                    return;
                }
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                ownerID = playerMessage.getId();
                String remark = playerMessage.getRemark();
                if (!TextUtils.isEmpty(remark)) {
                    showPop(remark);
                } else {
                    showPop(playerMessage.getName());
                }
                lastClick = System.currentTimeMillis();
            }

            // Steps the page back before loadMore adds one again, so the same page is asked for.
            // For example, a failed page 3 goes to 2 and is then asked for as 3 again.
            @Override
            public void onLoadFailedClick() {
                page = (page - 1);
                loadMore();
            }
        });

        sr_friendswpierefresh.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {
            // A refresh hides the full-screen loading view so the pull indicator and the list stay
            // visible.
            @Override
            public void onRefresh() {
                if (!isAdded()) return;
                hideLoadingView();
                refreshData();
            }

            // Skipped while isFirstPage is set. The first call only records its time and loads.
            // Each later call measures the time since the call before it, even if that one was
            // skipped. For example, calls at t, t+300 and t+900 load at t and t+900, and skip
            // t+300.
            @Override
            public void onLoading() {
                if (!isAdded()) return;
                if (isFirstPage) {
                    return;
                }
                // Ignore load-more triggers that come less than 500 ms apart
                if (startLoadingTime == 0L) {
                    startLoadingTime = System.currentTimeMillis();
                } else {
                    endLoadTime = System.currentTimeMillis();
                    long distanceTime = endLoadTime - startLoadingTime;
                    startLoadingTime = endLoadTime;
                    if (distanceTime < 500) {
                        return;
                    }
                }
                loadMore();
            }

            @Override
            public void onRefreshPulStateChange(float percent, int state) {
                // States 1, 2 and 3 set the pull, release and refreshing texts; any other state
                // leaves the text as it is.
                switch (state) {
                    case 1:
                        sr_friendswpierefresh.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2:
                        sr_friendswpierefresh.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3:
                        sr_friendswpierefresh.setRefreshViewText(getString(R.string.refreshing));
                        break;
                }

            }

            @Override
            public void onLoadmorePullStateChange(float percent, int state) {

            }
        });
    }


    /**
     * Builds a bottom sheet with four items and gray icons. The shield-user title ends with "@"
     * and the name passed in. Actions act on the vid and ownerID fields set by the last menu
     * click.
     */
    private void showPop(String displayName) {
        BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(mActivity);
        MenuInflater menuInflater = new MenuInflater(mActivity);
        menuInflater.inflate(R.menu.player_bottom_menu, bottomSheetMenu);
        MenuItem shieldContent = bottomSheetMenu.findItem(R.id.shield_content);
        shieldContent.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem shieldUser = bottomSheetMenu.findItem(R.id.shield_user);
        String shieldUserDesc = getString(R.string.shield_user) + " @" + displayName;
        shieldUser.setTitle(shieldUserDesc);
        shieldUser.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_user_times)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem report = bottomSheetMenu.findItem(R.id.report);
        report.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_commenting)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem cancel = bottomSheetMenu.findItem(R.id.cancel);
        cancel.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o)).color(ContextCompat.getColor(mActivity, R.color.gray)));
        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        List<MenuItem> itemList = new ArrayList<>();
        itemList.add(shieldContent);
        itemList.add(shieldUser);
        itemList.add(report);
        itemList.add(cancel);
        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onSheetShown: -----------");
                }
            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object object) {
                int id = menuItem.getItemId();
                switch (id) {
                    // Shielding a video or a user first asks for confirmation; the request is sent
                    // only from the dialog's confirm button.
                    case R.id.shield_content:
                        showDialog(null, getString(R.string.shield_content_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shieldContent();
                                if (null != dialog) {
                                    dialog.dismiss();
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null != dialog) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        break;
                    case R.id.shield_user:
                        showDialog(null, getString(R.string.shield_user_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ownerID is read when the dialog is confirmed, not when the menu
                                // was opened.
                                shieldUser(ownerID);
                                if (null != dialog) {
                                    dialog.dismiss();
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null != dialog) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        break;
                    // The report screen gets the current vid, with isVideo true.
                    case R.id.report:
                        Bundle bundle = new Bundle();
                        bundle.putString("id", vid);
                        bundle.putBoolean("isVideo", true);
                        OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                        break;
                    case R.id.cancel:
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int dismissEvent) {

            }
        }).setMenuItems(itemList);
        builder.show();
    }

    /**
     * Sends the vid field last set by a row click, kept in a local so the success callback removes
     * the same item even after another row was clicked. On success the item is removed locally.
     * Other screens are told through an event name this fragment does not subscribe to, so it is
     * not handled twice here.
     */
    private void shieldContent() {
        HashMap<String, String> params = new HashMap<>();
        final String currentVid = vid;
        params.put("vid", currentVid);
        if (LogUtils.DEBUG){
            Log.e(TAG, "shieldContent: vid = " + vid);
        }
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldVideo(params).compose(this.<ResBean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                ToastUtil.show(e.getDisplayMessage());
            }

            @Override
            public void onNext(ResBean resBean) {
                ToastUtil.show(getString(R.string.shieldVideoSuccess));
                refreshAfterShieldVideoSuccess(currentVid);
                EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.player.refresh", currentVid));
            }
        });
    }

    /**
     * On success, removes the user's items from this list through shieldRefresh, then posts an
     * event under a name this fragment does not subscribe to, for other screens. An error only
     * shows a toast.
     */
    private void shieldUser(final String userID) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", userID);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldUser(params).compose(this.<ResBean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                ToastUtil.show(e.getDisplayMessage());
            }

            @Override
            public void onNext(ResBean resBean) {
                ToastUtil.show(R.string.shiled_success);
                shieldRefresh(userID);
                EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.user.player.refresh", userID));
            }
        });
    }

    /**
     * The list is not changed here. A successful like posts LIKE_VIDEO_NEED_REFRESH, which
     * onServiceEvent turns into the toggle, and an error only shows a toast.
     */
    private void likeVideo(final String videoID) {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", videoID);
        instance.likeVideo(params).compose(this.<LikeResBean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<LikeResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                ToastUtil.show(e.getDisplayMessage());
            }

            @Override
            public void onNext(LikeResBean likeResBean) {
                EventBus.getDefault().post(new EventBusEvent("LIKE_VIDEO_NEED_REFRESH", videoID));
            }
        });
    }

    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean userData) {

        }
    };

    /**
     * Closes the comment popup and sets the window alpha back to 1, so the activity is not left
     * dimmed when the fragment stops with the popup open.
     */
    @Override
    public void onStop() {
        super.onStop();
        CommentUtil.hideComment();
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        attributes.alpha = 1.f;
        mActivity.getWindow().setAttributes(attributes);
    }

    /**
     * Two fixed cate_id values get a title made from the nickname plus a fixed string, and a
     * description built from the address or a no-address text. Any other category uses title, or
     * video_name when title is null, and keeps the description.
     */
    private void share(PlayerMessage playerMessage) {
        long cate_id = playerMessage.getCateID();
        String nickname = playerMessage.getName();
        String address = playerMessage.getAddress();
        String title = playerMessage.getTitle();
        String title2 = playerMessage.getVideo_name();
        String description = playerMessage.getDescription();
        String url = playerMessage.getShareUrl();
        String imgUrl = playerMessage.getCover();
        String realTitle;
        if (cate_id == 340574292L) {
            realTitle = nickname + getString(R.string.combinename);
            description = TextUtils.isEmpty(address) ? (getString(R.string.danger_address) + getString(R.string.no_warning_address)) : (getString(R.string.danger_address) + address) + getString(R.string.please_rescue);
        } else if (cate_id == 54619980L) {
            realTitle = nickname + getString(R.string.one_key_title);
            description = TextUtils.isEmpty(address) ? getString(R.string.no_oneKey_address) : (getString(R.string.normal_address) + address);
        } else {
            realTitle = title == null ? title2 : title;
        }
        ShareUtil.initShareAction(mActivity, realTitle, description, url, imgUrl, false);
    }

}

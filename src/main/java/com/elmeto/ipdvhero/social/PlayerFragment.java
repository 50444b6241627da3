/*
 * Shows a paged feed of other players' videos in a pull-to-refresh RecyclerView and keeps that
 * list in step with actions taken here and on other screens. Pages of 10 come from
 * HttpPackaging.getPlayerVideoes, are turned into PlayerMessage rows by createData and merged into
 * the adapter's list by dealData, which replaces changed rows, drops duplicates and sorts newest
 * first. The flags isRefershing and isLoadingMore, set by loadData, refreshData and loadMore
 * before each request, decide how getPlayerVideos shows progress and handles the reply. EventBus
 * events, some posted by this class itself after like, shield or friend requests, patch or remove
 * rows in place. The fields vid and ownerID hold the last tapped row for the bottom menu and the
 * request methods.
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
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.PlayerVidsResBean;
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
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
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
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Uses mActivity, mRootView, findViewById, showDialog, dialog and bindToLifecycle from
 * BaseFragment; every network call is composed with bindToLifecycle and observed on the Android
 * main thread, so the callbacks below touch views and the adapter list directly.
 */
public class PlayerFragment extends BaseFragment {
    private static final String TAG = "PlayerFragment";
    private MyRefreshLayout sr_playerswpierefresh;
    private RecyclerView rv_playerrecyclerview;
    private PlayerAdapter mAdapter;
    /**
     * Backing list handed to the adapter when it is built in initView; the rest of the class reads
     * and edits rows through mAdapter.getDta().
     */
    private List<PlayerMessage> showList = new ArrayList<>();
    private Context mContext;
    private BottomSheet.Builder builder;
    private BottomSheetMenu menu;
    private String ownerID;
    private MyLoadingView myLoadingView;
    /**
     * Scratch list that shieldRefresh and cancelShieldRefresh clear and rebuild on each call
     * before writing it to preferences.
     */
    private List<PlayerMessage> shieldPlayer = new ArrayList<>();
    /**
     * Together with isRefershing this says which kind of request is in flight: both false means a
     * plain first-page load, and getPlayerVideos and its callbacks branch on the pair.
     */
    private boolean isLoadingMore = false;
    private boolean isRefershing = false;
    /**
     * Set true by showAlertMessage and cleared by each server response; while true, onLoading
     * ignores load-more pulls, and its value rides along on the NEED_LOAD_MORE event.
     */
    private boolean isFirstPage = false;
    /**
     * Time of the last accepted or rejected load-more trigger, used by onLoading to drop triggers
     * that arrive less than 500 ms apart.
     */
    private long startLoadingTime = 0;
    private long endLoadTime = 0;
    /**
     * Stays 0 until the first load, so initView loads only once; loadData sets it to 1 and
     * loadMore raises it before each request.
     */
    private int page = 0;
    /**
     * Static, so the id of the user in the latest friend request outlives this instance;
     * refreshItemsAfterFriendRequest needs it when the friend push event arrives.
     */
    private static String refreshID;

    /**
     * No-op callback passed to CommentUtil.showComment; comment counts change through the
     * COMMENT_VIDEO_NEED_REFRESH events instead.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean bean) {
        }
    };
    /**
     * Video id of the row last tapped for comment, like, share or menu; likeVideo, shieldContent
     * and the report menu item read it later.
     */
    private String vid;
    /**
     * Shared by the share and menu taps, so a tap on either one blocks both for one second.
     */
    private long lastClick;


    /**
     * Dispatches on the event string and casts the extra per case: a String for most, a
     * List<String> for the journal delete and an Integer for the friend push, so an extra of
     * another type throws ClassCastException here. Events this class posts itself, such as
     * LIKE_VIDEO_NEED_REFRESH from likeVideo, also arrive here because the fragment is registered.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {
            case "com.elmeto.ipdvhero.videoinfo.video.noexist":
                String noExistVid = (String) event.getExtra();
                refreshForVideoNotExist(noExistVid);
                break;
            case "LIKE_VIDEO_NEED_REFRESH":
                String likedVid = (String) event.getExtra();
                refreshVideoIlike(likedVid);
                break;
            case "COMMENT_VIDEO_NEED_REFRESH":
                String commentVid = (String) event.getExtra();
                refreshVideoComment(commentVid, true);
                break;
            case "DELETE_COMMENT_VIDEO_NEED_REFRESH":
                String deleteCommentVid = (String) event.getExtra();
                refreshVideoComment(deleteCommentVid, false);
                break;
            case "REMARK_NEED_REFRESH":
                String userId = (String) event.getExtra();
                String remark = (String) event.getmArg();
                remarkRefresh(userId, remark);
                break;
            // All three event names lead to the same local removal of the shielded user's rows.
            case "com.elmeto.ipdvhero.shield.user.player.refresh":
            case "SHIELD_NEED_REFRESH":
            case "com.elmeto.ipdvhero.shield.user.track.post":
                String shieldID = (String) event.getExtra();
                shieldRefresh(shieldID);
                break;
            case "CANCEL_SHIELD_NEED_REFRESH":
                String cancelShieldID = (String) event.getExtra();
                cancelShieldRefresh(cancelShieldID);
                break;
            case "JOURNAL_DELETE_PLAYER_REFRESH":
                List<String> delList = (List<String>) event.getExtra();
                refreshAfterJournalDelVid(delList);
                break;
            case "VIDEOINFOFRAGMENT_DEL_MY_VIDEO_REFRESH":
                String delVid = (String) event.getExtra();
                refreshAfterVidInfoDelVid(delVid);
                break;
            case "HEAD_PHOTO_UPLOAD_SUCCESS":
                // Reads the signed-in user's record from the local user store to get the freshly
                // uploaded head photo address.
                String iconAdr = UserLoad.getInstance().getmUserDao().queryUser(PreferencesUtil.getUserId())
                        .getHeadPhotoAdr();
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onServiceEvent: url = " + iconAdr);
                }
                List<PlayerMessage> dta = mAdapter.getDta();
                // Only rows posted by the signed-in user get the new icon; every other row keeps
                // its icon.
                for (PlayerMessage playerMessage : dta) {
                    String id = playerMessage.getId();
                    if (id.equals(PreferencesUtil.getUserId())) {
                        playerMessage.setIcon(iconAdr);
                    }
                }
                mAdapter.notifyDataSetChanged();
                break;

            case "com.elmeto.ipdvhero.jpush.friend.receive":
                int statusFlag = (Integer) event.getExtra();
                refreshItemsAfterFriendRequest(statusFlag);
                break;
            case "com.elmeto.ipdvhero.shield.video.player.refresh":
                String shieldVid = (String) event.getExtra();
                refreshAfterShieldVideoSuccess(shieldVid);
                break;
        }
    }

    /**
     * Does nothing until addFriend has stored a user id in refreshID. For each row by that user, a
     * flag of 1 marks the poster as a friend and any other value clears it, which also controls
     * whether showPop offers the add-friend item.
     */
    private void refreshItemsAfterFriendRequest(int statusFlag) {
        if (TextUtils.isEmpty(refreshID)) {
            return;
        }
        List<PlayerMessage> dta = mAdapter.getDta();
        for (PlayerMessage playerMessage : dta) {
            String id = playerMessage.getId();
            if (id.equals(refreshID)) {
                playerMessage.setFriend(statusFlag == 1);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The loop has no break, so when several rows share the video id the last one is removed and
     * the others stay. The empty-list message is shown only when a row was actually removed.
     */
    private void refreshAfterVidInfoDelVid(String delVid) {
        List<PlayerMessage> dta = mAdapter.getDta();
        PlayerMessage removeItem = null;
        for (PlayerMessage item : dta) {
            String curVid = item.getVid();
            if (delVid.equals(curVid)) {
                removeItem = item;
            }
        }
        if (removeItem != null) {
            dta.remove(removeItem);
            // Re-sorts newest first. The comparator returns -1 when o1 is later, so later times
            // come first; a ParseException stops parsing at that point, leaving the unparsed
            // values at 0 so they compare as oldest or equal.
            final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Collections.sort(dta, new Comparator<PlayerMessage>() {
                @Override
                public int compare(PlayerMessage o1, PlayerMessage o2) {
                    String o1Time = o1.getTime();
                    String o2Time = o2.getTime();
                    long o1Long = 0;
                    long o2Long = 0;

                    try {
                        o1Long = dff.parse(o1Time).getTime();
                        o2Long = dff.parse(o2Time).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (o1Long > o2Long) {
                        return -1;
                    } else if (o1Long < o2Long) {
                        return 1;
                    }
                    return 0;
                }
            });
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getDta().size() == 0) {
                showAlertMessage(getString(R.string.no_more_data));
            }
        }
    }

    /**
     * Collects every row whose video id is in delList and removes them in one removeAll; the inner
     * break only stops scanning delList once a row has matched.
     */
    private void refreshAfterJournalDelVid(List<String> delList) {
        List<PlayerMessage> dta = mAdapter.getDta();
        List<PlayerMessage> removeList = new ArrayList<>();
        for (PlayerMessage currentItem : dta) {
            String curVid = currentItem.getVid();
            for (String delItem : delList) {
                if (delItem.equals(curVid)) {
                    removeList.add(currentItem);
                    break;
                }
            }
        }
        if (removeList.size() != 0) {
            dta.removeAll(removeList);
            final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Collections.sort(dta, new Comparator<PlayerMessage>() {
                @Override
                public int compare(PlayerMessage o1, PlayerMessage o2) {
                    String o1Time = o1.getTime();
                    String o2Time = o2.getTime();
                    long o1Long = 0;
                    long o2Long = 0;

                    try {
                        o1Long = dff.parse(o1Time).getTime();
                        o2Long = dff.parse(o2Time).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (o1Long > o2Long) {
                        return -1;
                    } else if (o1Long < o2Long) {
                        return 1;
                    }
                    return 0;
                }
            });
            mAdapter.notifyDataSetChanged();
        }
        // Runs even when nothing was removed, so an already empty list shows the no-more-data text
        // again.
        if (mAdapter.getDta().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Splits the stored blocked list. Rows of the un-blocked user are added back to the visible
     * list and the rest are saved back as the new stored list. For example, stored rows by users
     * u1 and u2 with u1 cancelled give u1's row back on screen and a stored list holding only u2's
     * row. With no stored list, an empty list is saved.
     */
    private void cancelShieldRefresh(String cancelShieldID) {
        List<PlayerMessage> blackBeanList = PreferencesUtil.getBlackBeanList();
        List<PlayerMessage> dta = mAdapter.getDta();
        shieldPlayer.clear();
        if (blackBeanList != null) {
            for (PlayerMessage overItem : blackBeanList) {
                if (overItem.getId().equals(cancelShieldID)) {
                    dta.add(overItem);
                } else {
                    shieldPlayer.add(overItem);
                }
            }
        }
        PreferencesUtil.setBlackBeanList(shieldPlayer);
        final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Re-added rows were appended at the end, so the sort is needed to put them back in time
        // order, newest first.
        Collections.sort(dta, new Comparator<PlayerMessage>() {
            @Override
            public int compare(PlayerMessage o1, PlayerMessage o2) {
                String o1Time = o1.getTime();
                String o2Time = o2.getTime();
                long o1Long = 0;
                long o2Long = 0;

                try {
                    o1Long = dff.parse(o1Time).getTime();
                    o2Long = dff.parse(o2Time).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (o1Long > o2Long) {
                    return -1;
                } else if (o1Long < o2Long) {
                    return 1;
                }
                return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the new remark on every row by that user; the menu and the video screen prefer a
     * non-empty remark over the name.
     */
    private void remarkRefresh(String userId, String remark) {
        List<PlayerMessage> dta = mAdapter.getDta();
        for (PlayerMessage item : dta) {
            String id = item.getId();
            if (id.equals(userId)) {
                item.setRemark(remark);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * shieldPlayer starts from the stored list, builds up across calls and is written to
     * preferences as a whole, so each save replaces the stored list. Every item by the shielded
     * user is removed from the list.
     */
    private void shieldRefresh(String shieldID) {
        // Rows by the shielded user are found in the current list and appended to the stored ones.
        List<PlayerMessage> dta = mAdapter.getDta();
        List<PlayerMessage> blackBeanList = PreferencesUtil.getBlackBeanList();
        shieldPlayer.clear();
        if (blackBeanList != null) {
            shieldPlayer.addAll(blackBeanList);
        }
        for (PlayerMessage overItem : dta) {
            if (overItem.getId().equals(shieldID)) {
                shieldPlayer.add(overItem);
            }
        }
        if (shieldPlayer.size() != 0) {
            // removeAll matches against the whole shieldPlayer list, so rows equal to older stored
            // entries are also taken out, not only the new ones.
            dta.removeAll(shieldPlayer);
        }
        PreferencesUtil.setBlackBeanList(shieldPlayer);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getDta().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Changes only the first row with that video id: an added comment raises the count by one, a
     * deleted one lowers it but never below 0 (3 becomes 2, 0 stays 0).
     */
    private void refreshVideoComment(String commentVid, boolean isAdd) {
        List<PlayerMessage> dta = mAdapter.getDta();
        if (dta != null) {
            for (PlayerMessage item : dta) {
                String vid = item.getVid();
                if (vid.equals(commentVid)) {
                    if (isAdd) {
                        int comments = item.getComments();
                        item.setComments(comments + 1);
                    } else {
                        int comments = item.getComments();
                        item.setComments(comments - 1 < 0 ? 0 : comments - 1);
                    }
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the like state of the first row with that video id and moves the count with it: ilike
     * false with 4 likes becomes ilike true with 5; ilike true with 4 becomes false with 3.
     */
    private void refreshVideoIlike(String likedVid) {
        List<PlayerMessage> dta = mAdapter.getDta();
        if (dta != null) {
            for (PlayerMessage item : dta) {
                String vid = item.getVid();
                if (vid.equals(likedVid)) {
                    boolean ilike = item.isIlike();
                    if (!ilike) {
                        int likes = item.getLikes();
                        item.setLikes(likes + 1);
                    } else {
                        int likes = item.getLikes();
                        item.setLikes(likes - 1);
                    }
                    item.setIlike(!ilike);
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early when the adapter has not been created yet. Removes only the first row with the
     * missing video id, then shows the no-more-data text if the list is now empty.
     */
    private void refreshForVideoNotExist(String noExistVid) {
        if (mAdapter == null) {
            return;
        }
        List<PlayerMessage> dta = mAdapter.getDta();
        PlayerMessage removeItem = null;
        for (PlayerMessage playerMessage : dta) {
            String vid = playerMessage.getVid();
            if (vid.equals(noExistVid)) {
                removeItem = playerMessage;
                break;
            }
        }
        if (removeItem != null) {
            dta.remove(removeItem);
            mAdapter.notifyDataSetChanged();
        }
        if (mAdapter.getDta().size() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
        }
    }

    /**
     * Merges a freshly built page into the shown list. A row whose new copy has identical fields
     * is kept as is, a row whose copy differs is replaced in place, new items whose video id is
     * already shown are dropped, and the remaining new items are appended before the whole list is
     * sorted newest first.
     */
    private void dealData(List<PlayerMessage> list) {
        if (mAdapter == null) {
            return;
        }
        List<PlayerMessage> dta = mAdapter.getDta();
        List<PlayerMessage> rmList = new ArrayList<>();
        HashMap<Integer, PlayerMessage> map = new HashMap<>();

        // First pass: each shown row is matched against the first new item with the same video id;
        // the break means later duplicates in the new page are handled by the second pass.
        for (PlayerMessage oldItem : dta) {
            String oldVid = oldItem.getVid();
            int oldLikes = oldItem.getLikes();
            int oldComments = oldItem.getComments();
            String oldName = oldItem.getName();
            String oldIcon = oldItem.getIcon();
            String oldTitle = oldItem.getTitle();
            String oldRemark = oldItem.getRemark();
            for (PlayerMessage newItem : list) {
                String newVid = newItem.getVid();
                if (oldVid.equals(newVid)) {
                    boolean result = false;
                    // Likes, comments, name, icon and title must all match; icons are compared
                    // without their query part because createData gives each load a different
                    // random suffix.
                    result = oldLikes == newItem.getLikes()
                            && oldComments == newItem.getComments()
                            && oldName.equals(newItem.getName())
                            && stripQuery(oldIcon).equals(stripQuery(newItem.getIcon()))
                            && oldTitle.equals(newItem.getTitle());
                    // The remark is compared only when the shown row has one, so a remark present
                    // only on the new item does not by itself cause a replacement.
                    if (!TextUtils.isEmpty(oldRemark) && result) {
                        result = oldRemark.equals(newItem.getRemark());
                    }
                    if (result) {
                        rmList.add(newItem);
                    } else {
                        // Key is the shown row's index, used below to swap the new item into that
                        // position.
                        map.put(dta.indexOf(oldItem), newItem);
                    }
                    break;
                }
            }
        }
        // Applies replacements and removes each used new item from the page. Example: shown [A(vid
        // 1, 3 likes), B(vid 2)], page [A'(vid 1, 4 likes), C(vid 3)]: likes differ, so the map is
        // {0: A'}, the list becomes [A', B] and the page shrinks to [C].
        if (map.size() != 0) {
            Set<Map.Entry<Integer, PlayerMessage>> set = map.entrySet();
            for (Map.Entry<Integer, PlayerMessage> itemEntry : set) {
                Integer oldIndex = itemEntry.getKey();
                PlayerMessage newItem = itemEntry.getValue();
                dta.set(oldIndex, newItem);
                list.remove(newItem);
            }
        }
        if (rmList.size() != 0) {
            list.removeAll(rmList);
        }
        rmList.clear();
        // Second pass drops any new item whose video id is now on screen, including items that
        // equalled a shown row and extra copies within the page.
        for (PlayerMessage oldItem : dta) {
            String oldVid = oldItem.getVid();
            for (PlayerMessage newItem : list) {
                String newVid = newItem.getVid();
                if (oldVid.equals(newVid)) {
                    rmList.add(newItem);
                }
            }
        }
        if (rmList.size() != 0) {
            list.removeAll(rmList);
        }
        // What is left is new to the list; appending and sorting puts everything in time order,
        // newest first.
        dta.addAll(list);
        final SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Collections.sort(dta, new Comparator<PlayerMessage>() {
            @Override
            public int compare(PlayerMessage o1, PlayerMessage o2) {
                String o1Time = o1.getTime();
                String o2Time = o2.getTime();
                long o1Long = 0;
                long o2Long = 0;
                try {
                    o1Long = dff.parse(o1Time).getTime();
                    o2Long = dff.parse(o2Time).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (o1Long > o2Long) {
                    return -1;
                } else if (o1Long < o2Long) {
                    return 1;
                }
                return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the text before the first question mark, or the whole text when there is none:
     * "head.png?417" gives "head.png".
     */
    private static String stripQuery(String url) {
        int index = url.indexOf("?");
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Full-screen progress: the refresh layout is hidden while the loading view shows the message.
     */
    private void showLoading(String message) {
        sr_playerswpierefresh.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(message);
    }

    private void hideMyLoadingView() {
        sr_playerswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    /**
     * Unlike showLoading, keeps the refresh layout visible under the text so pull-to-refresh still
     * works. Setting isFirstPage blocks load-more until the next response, and the adapter's load
     * state is set to -1.
     */
    private void showAlertMessage(String message) {
        sr_playerswpierefresh.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(message);
        isFirstPage = true;
        mAdapter.setLoadState(-1);
    }

    /**
     * Fetches one page and lets the flags decide how the reply is applied. It must be called after
     * loadData, refreshData or loadMore have set page and the flags, since the callbacks read
     * those same fields when the reply arrives.
     */
    private void getPlayerVideos() {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        // The full-screen spinner appears only for the initial load of page 1; refreshes and
        // load-more rely on the refresh layout's own indicators.
        if (page == 1 && !isRefershing && !isLoadingMore) {
            showLoading(getString(R.string.loading));
        } else {
            hideMyLoadingView();
        }
        HashMap<String, Object> params = new HashMap<>();
        // A refresh always asks for page 1 but leaves the page field alone, so a later loadMore
        // continues from the last page loaded.
        if (isRefershing) {
            params.put("page", 1);
        } else {
            params.put("page", page);
        }
        // The onNext load-more branch compares against this same size of 10 to decide whether more
        // pages remain.
        params.put("page-size", 10);
        instance.getPlayerVideoes(params)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<PlayerVidsResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        // On failure, a refresh shows the timeout text only when nothing is on
                        // screen, a first load always shows it, and a failed load-more sets the
                        // adapter's load state to 2 while keeping the rows already shown.
                        isFirstPage = false;
                        hideMyLoadingView();
                        int oldDataSize = mAdapter.getDta().size();
                        if (isRefershing && !isLoadingMore && oldDataSize == 0) {
                            showAlertMessage(getString(R.string.net_connect_overtime));
                        }
                        if (!isRefershing && !isLoadingMore) {
                            showAlertMessage(getString(R.string.net_connect_overtime));
                        }
                        if (!isRefershing && isLoadingMore) {
                            mAdapter.setLoadState(2);
                        }
                        // Both indicators are stopped whichever gesture started the request, and
                        // the flags are reset so the next gesture starts from a plain state.
                        if (sr_playerswpierefresh != null) {
                            sr_playerswpierefresh.finishRefresh();
                            sr_playerswpierefresh.finishLoadmore();
                        }
                        isLoadingMore = false;
                        isRefershing = false;
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(PlayerVidsResBean bean) {
                        // Returns before touching flags when the adapter was never created.
                        if (mAdapter == null) {
                            return;
                        }
                        isFirstPage = false;
                        hideMyLoadingView();
                        List<PlayerVidsResBean.VideoInfo> resList = bean.data;
                        int oldDataSize = mAdapter.getDta().size();
                        // First load: an empty page shows the no-more-data text; otherwise rows
                        // are merged.
                        if (!isLoadingMore && !isRefershing) {
                            List<PlayerMessage> list = createData(resList);
                            if (list.size() == 0) {
                                showAlertMessage(getString(R.string.no_more_data));
                            } else {
                                dealData(list);
                            }
                        }
                        // Refresh: an empty reply keeps the rows already shown and shows the text
                        // only when the list was already empty.
                        if (isRefershing && !isLoadingMore) {
                            List<PlayerMessage> list = createData(resList);
                            if (list.size() == 0) {
                                if (oldDataSize == 0) {
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            } else {
                                dealData(list);
                            }
                        }
                        // Load-more: a page smaller than the requested 10 is merged and then marks
                        // the end with load state 1. For example, 7 items are added and the state
                        // becomes 1; 10 items are added and the state is left alone.
                        if (!isRefershing && isLoadingMore) {
                            List<PlayerMessage> list = createData(resList);
                            int newDatasSize = list.size();
                            if (newDatasSize == 0) {
                                mAdapter.setLoadState(1);
                            } else {
                                if (newDatasSize < 10) {
                                    dealData(list);
                                    mAdapter.setLoadState(1);
                                } else {
                                    dealData(list);
                                }
                            }
                        }
                        if (sr_playerswpierefresh != null) {
                            sr_playerswpierefresh.finishRefresh();
                            sr_playerswpierefresh.finishLoadmore();
                        }
                        // Resetting both flags here lets onLoading and onRefresh start a new
                        // request of either kind.
                        isRefershing = false;
                        isLoadingMore = false;
                    }
                });
    }

    /**
     * Builds rows from the server page, skipping items that have no cover or whose title, video id
     * or user id is null, so the returned list can be shorter than the page.
     */
    private List<PlayerMessage> createData(List<PlayerVidsResBean.VideoInfo> resList) {
        List<PlayerMessage> list = new ArrayList<>();
        for (PlayerVidsResBean.VideoInfo item : resList) {
            String cover = item.cover;
            if (TextUtils.isEmpty(cover)) {
                continue;
            }
            PlayerMessage playerMessage = new PlayerMessage();
            PlayerVidsResBean.VideoInfo.User user = item.user;
            String name = user.name;
            String video_name = item.name;
            String description = item.description;
            String title = item.title;
            boolean ilike = item.ilike;
            long cateId = item.cate_id;
            String shareUrl = item.shareUrl;
            long created = item.created;
            String vid = item.vid;
            String icon_url = user.icon_url;
            // Adds a random 0–999 query suffix, e.g. "…/head.png?417". dealData ignores any such
            // suffix when it compares icons.
            Random random = new Random();
            int i = random.nextInt(1000);
            icon_url = icon_url + "?" + i;
            String id = user.id;
            // This check comes after the icon suffix is added, so skipped items never reach the
            // list; the user object is dereferenced before it, which assumes every item carries
            // one.
            if (title == null || vid == null || id == null) {
                continue;
            }
            String remark = user.remark;
            int sex = user.sex;
            // A sex value of 0 gives the male string and every other value the female string.
            String sexStr = getString(sex == 0 ? R.string.male : R.string.female);
            int comments = item.comments;
            int likes = item.likes;
            String address = item.address;
            boolean isFriend = user.friend;

            int product = item.product;
            if (LogUtils.DEBUG) {
                Log.e(TAG, "createData: product = " + product);
            }

            playerMessage.setVideo_name(video_name);
            playerMessage.setFriend(isFriend);
            playerMessage.setShareUrl(shareUrl);
            playerMessage.setName(name);
            playerMessage.setIlike(ilike);
            playerMessage.setCateID(cateId);
            playerMessage.setDescription(description);
            // The display time is set only when created is non-zero; the sort comparators later
            // parse this text.
            if (created != 0) {
                playerMessage.setTime(TimeUtils.time(created));
            }

            playerMessage.setRemark(remark);
            playerMessage.setTitle(title);
            playerMessage.setVid(vid);
            playerMessage.setCover(cover);
            playerMessage.setIcon(icon_url);
            playerMessage.setId(id);
            playerMessage.setSex(sexStr);
            playerMessage.setComments(comments);
            playerMessage.setLikes(likes);
            // A missing address becomes an empty string, which share treats as no address.
            playerMessage.setAddress(address == null ? "" : address);
            list.add(playerMessage);
        }
        return list;
    }

    /**
     * Starts a plain first-page load: page 1 with both flags cleared, so getPlayerVideos shows the
     * full-screen spinner.
     */
    private void loadData() {
        isRefershing = false;
        isLoadingMore = false;
        page = 1;
        getPlayerVideos();
    }

    /**
     * Requests page 1 again without touching page; dealData then updates changed rows and adds new
     * ones rather than clearing the list.
     */
    private void refreshData() {
        isRefershing = true;
        isLoadingMore = false;
        getPlayerVideos();
    }

    /**
     * The page is raised before the request, so a failed load leaves it one ahead;
     * onLoadFailedClick steps it back before retrying.
     */
    private void loadMore() {
        page++;
        isRefershing = false;
        isLoadingMore = true;
        getPlayerVideos();
    }


    @Override
    protected void initView() {
        // EventBus throws when the same subscriber registers twice, so registration happens only
        // when not already registered; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        sr_playerswpierefresh = (MyRefreshLayout) findViewById(R.id.sr_playerswpierefresh);
        rv_playerrecyclerview = (RecyclerView) findViewById(R.id.rv_playerrecyclerview);
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        // Configures the refresh layout's footer and tags it with the name that also marks the
        // NEED_LOAD_MORE events posted from the scroll listener.
        sr_playerswpierefresh.initFootView(false);
        sr_playerswpierefresh.initClassName("PLAY_FRAGMENT");
        mContext = MainApplication.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_playerrecyclerview.setLayoutManager(layoutManager);
        rv_playerrecyclerview.setHasFixedSize(true);
        mAdapter = new PlayerAdapter(mContext, showList);
        rv_playerrecyclerview.setAdapter(mAdapter);
        SensitivewordFilter.getInstance(mActivity.getApplicationContext());
        hideMyLoadingView();

        // Since loadData sets page to 1, a later initView call on the same instance does not
        // reload.
        if (page == 0) {
            loadData();
        }
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_player;
    }

    @Override
    protected void setListener() {
        // Posts NEED_LOAD_MORE only when scrolling has stopped, the list cannot scroll further
        // down and the last visible position is at or beyond the number of data rows, meaning a
        // row after the last video is on screen.
        rv_playerrecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // check whether the list has reached the bottom
                boolean canScrollVertically = rv_playerrecyclerview.canScrollVertically(1);
                boolean slideToBottom = ViewUtils.isSlideToBottom(rv_playerrecyclerview);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastVisibleItemPosition = -1;
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                    lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                }
                int adapterItemCount = mAdapter.getDta().size();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && slideToBottom && !canScrollVertically && lastVisibleItemPosition >= adapterItemCount) {
                    // The event carries the tag set by initClassName and the current isFirstPage.
                    EventBusEvent event = new EventBusEvent("NEED_LOAD_MORE", "PLAY_FRAGMENT", isFirstPage);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mAdapter.setOnItemOnClickListener(new PlayerAdapter.OnItemOnClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Taps on the video image or play button open VideoInfoActivity with the whole
                // row, its video id and, when set, its remark; a tap on the poster area opens
                // OtherActivity with the poster's user id.
                List<PlayerMessage> dta = mAdapter.getDta();
                switch (v.getId()) {
                    case R.id.iv_player:
                    case R.id.iv_play:
                        PlayerMessage message = dta.get(position);
                        String vid = message.getVid();
                        String remark = message.getRemark();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fuser", message);
                        bundle.putString("vid", vid);
                        if (!TextUtils.isEmpty(remark)) {
                            bundle.putString("remark", remark);
                        }
                        OpenActivityUtil.openActivity(mActivity, bundle, VideoInfoActivity.class);
                        break;
                    case R.id.ll_player:
                        message = dta.get(position);
                        bundle = new Bundle();
                        bundle.putString("fid", message.getId());
                        OpenActivityUtil.openActivity(mActivity, bundle, OtherActivity.class);
                        break;
                }
            }

            @Override
            public void onCommentClick(View v, int position) {
                // Records the row as the current target, opens the comment popup and dims the
                // window to half opacity. CommentUtil.mPopWindow is read right after showComment,
                // so the listener that restores full opacity on dismiss attaches to the popup just
                // shown.
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                ownerID = playerMessage.getId();
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                CommentUtil.showComment(mActivity, PlayerFragment.this, playerMessage.getName(), vid, mCommentInterface, ownerID, R.layout.fragment_track_layout, 1);
                CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1f;
                        mActivity.getWindow().setAttributes(lp);
                    }
                });
                lp.alpha = 0.5f;
                mActivity.getWindow().setAttributes(lp);
            }

            @Override
            public void onLikeClick(View v, int position) {
                // likeVideo reads the vid field, so it must be set before the call.
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                likeVideo(position);
            }

            @Override
            public void onShareClick(View v, int position) {
                // Drops a tap that comes less than 1000 ms after the last accepted share or menu
                // tap. lastClick starts at 0, so the first tap always passes; a clock earlier than
                // lastClick skips the check.
                if (System.currentTimeMillis() > lastClick) {
                    if (System.currentTimeMillis() - lastClick < 1_000) {
                        return;
                    }
                }
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                share(playerMessage);
                lastClick = System.currentTimeMillis();
            }

            @Override
            public void onMenuClick(View v, int position) {
                if (System.currentTimeMillis() > lastClick) {
                    if (System.currentTimeMillis() - lastClick < 1_000) {
                        return;
                    }
                }
                PlayerMessage playerMessage = mAdapter.getDta().get(position);
                vid = playerMessage.getVid();
                ownerID = playerMessage.getId();
                boolean friend = playerMessage.isFriend();
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onMenuClick: position = " + position + " vid = " + vid);
                }
                String remark = playerMessage.getRemark();
                // The menu titles use the remark when one is set and the poster's name otherwise.
                if (!TextUtils.isEmpty(remark)) {
                    showPop(friend, remark);
                } else {
                    showPop(friend, playerMessage.getName());
                }
                lastClick = System.currentTimeMillis();
            }

            @Override
            public void onLoadFailedClick() {
                // Steps the page back before loadMore raises it again, so the same page is
                // retried: a failed page 3 becomes 2 and loadMore requests 3.
                page -= 1;
                loadMore();
            }
        });

        sr_playerswpierefresh.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {
            @Override
            public void onRefresh() {
                // getString needs an attached fragment, so callbacks that arrive after detach are
                // ignored here and in onLoading.
                if (!isAdded()) {
                    return;
                }
                isRefershing = true;
                hideMyLoadingView();
                refreshData();
            }

            @Override
            public void onLoading() {
                if (!isAdded()) {
                    return;
                }
                // While the alert text is shown, load-more pulls are ignored.
                if (isFirstPage) {
                    return;
                }
                // ignore load-more triggers fired within 500 ms of the previous one
                if (startLoadingTime == 0) {
                    startLoadingTime = System.currentTimeMillis();
                } else {
                    endLoadTime = System.currentTimeMillis();
                    long time = endLoadTime - startLoadingTime;
                    startLoadingTime = endLoadTime;
                    if (time < 500) {
                        return;
                    }
                }
                // The adapter's load state is set to 0 before loading only when no refresh is
                // running.
                if (!isRefershing) {
                    mAdapter.setLoadState(0);
                }
                loadMore();
            }

            @Override
            public void onRefreshPulStateChange(float v, int pullState) {
                // Pull states 1, 2 and 3 show the pull, release and refreshing texts; any other
                // state leaves the text unchanged.
                switch (pullState) {
                    case 1:
                        sr_playerswpierefresh.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2:
                        sr_playerswpierefresh.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3:
                        sr_playerswpierefresh.setRefreshViewText(getString(R.string.refreshing));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoadmorePullStateChange(float v, int pullState) {

            }
        });

    }

    /**
     * Closes any open comment popup and restores full window opacity, so the activity is not left
     * dimmed when the popup's dismiss listener does not run.
     */
    @Override
    public void onStop() {
        super.onStop();
        CommentUtil.hideComment();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1f;
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * The menu and the builder are created on first use and reused. The listener reads ownerID and
     * vid when an item is selected, so those fields must hold the tapped row, which onMenuClick
     * sets before calling here.
     */
    private void showPop(boolean isFriend, String name) {
        if (menu == null) {
            menu = new BottomSheetMenu(mActivity);
            MenuInflater inflater = new MenuInflater(mActivity);
            inflater.inflate(R.menu.player_bottom_menu, menu);
        }

        if (builder == null) {
            builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
            builder.setListener(new BottomSheetListener() {
                        @Override
                        public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "onSheetShown: -----------");
                            }
                        }

                        @Override
                        public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                            switch (menuItem.getItemId()) {
                                // addFriend uses ownerID and also stores it in refreshID for the
                                // later friend push.
                                case R.id.friend:
                                    addFriend();
                                    break;
                                case R.id.shield_user:
                                    // Shielding a user goes through a confirm dialog; only the
                                    // positive button calls shieldUser, and both buttons dismiss
                                    // the dialog.
                                    showDialog(null, getString(R.string.shield_user_message), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            shieldUser(ownerID);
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
                                // The report screen receives the current video id and a flag
                                // marking it as a video report.
                                case R.id.report:
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", vid);
                                    bundle.putBoolean("isVideo", true);
                                    OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                                    break;
                                case R.id.shield_content:
                                    // Shielding one video also waits for confirmation;
                                    // shieldContent then uses the current vid.
                                    showDialog(null, getString(R.string.shield_content_message), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            shieldContent();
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
                        }

                        @Override
                        public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

                        }
                    }).object(this);
        }

        // Icons and titles are rebuilt on every call because the same menu items are reused for
        // different posters.
        MenuItem shieldMessg = menu.findItem(R.id.shield_content);
        IconicsDrawable shieldMessgIcon = new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash))
                .color(ContextCompat.getColor(mActivity, R.color.gray));
        shieldMessg.setIcon(shieldMessgIcon);
        MenuItem shieldUser = menu.findItem(R.id.shield_user);
        shieldUser.setTitle(getString(R.string.shield_user) + " @" + name);
        IconicsDrawable shieldUserIcon = new IconicsDrawable(mActivity, getString(R.string.faw_user_times))
                .color(ContextCompat.getColor(mActivity, R.color.gray));
        shieldUser.setIcon(shieldUserIcon);
        MenuItem report = menu.findItem(R.id.report);
        IconicsDrawable reportIcon = new IconicsDrawable(mActivity, getString(R.string.faw_commenting))
                .color(ContextCompat.getColor(mActivity, R.color.gray));
        report.setIcon(reportIcon);
        MenuItem cancel = menu.findItem(R.id.cancel);
        IconicsDrawable cancelIcon = new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o))
                .color(ContextCompat.getColor(mActivity, R.color.gray));
        cancel.setIcon(cancelIcon);
        List<MenuItem> itemList = new ArrayList<>();
        // The add-friend item is offered only when the poster is not already a friend, and it
        // comes first; the other four items always follow in the same order.
        if (!isFriend) {
            MenuItem addFriend = menu.findItem(R.id.friend);
            addFriend.setTitle(getString(R.string.add_friend) + " @" + name);
            IconicsDrawable addFriendIcon = new IconicsDrawable(mActivity, getString(R.string.faw_user_plus))
                    .color(ContextCompat.getColor(mActivity, R.color.gray));
            addFriend.setIcon(addFriendIcon);
            itemList.add(addFriend);
        }

        itemList.add(shieldMessg);
        itemList.add(shieldUser);
        itemList.add(report);
        itemList.add(cancel);

        builder.setMenuItems(itemList);
        builder.show();
    }


    /**
     * Always returns false; nothing in this fragment handles the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Builds the share text from the row. For the two category ids checked below, the title is the
     * poster's name plus a fixed string and the description is built from the address, with
     * separate text when the address is empty. Any other category keeps the row's title and
     * description, using the video name only when the title is null.
     */
    private void share(PlayerMessage playerMessage) {
        long cateId = playerMessage.getCateID();
        String shareName = playerMessage.getName();
        String shareAddress = playerMessage.getAddress();
        String shareTitle = playerMessage.getTitle();
        String video_name = playerMessage.getVideo_name();
        String shareDes = playerMessage.getDescription();
        String shareUrl = playerMessage.getShareUrl();
        String shareCoverUrl = playerMessage.getCover();
        if (cateId == 340574292L) {//安全预警分类
            shareTitle = shareName + getString(R.string.combinename);
            if (TextUtils.isEmpty(shareAddress)) {
                shareDes = getString(R.string.danger_address) + getString(R.string.no_warning_address);
            } else {
                shareDes = getString(R.string.danger_address) + shareAddress + getString(R.string.please_rescue);
            }
        } else if (cateId == 54619980L) {//一键自拍的分类
            shareTitle = shareName + getString(R.string.one_key_title);
            if (TextUtils.isEmpty(shareAddress)) {
                shareDes = getString(R.string.no_oneKey_address);
            } else {
                shareDes = getString(R.string.normal_address) + shareAddress;
            }
        } else {//其它视频分类
            if (shareTitle == null) {
                shareTitle = video_name;
            }
        }
        ShareUtil.initShareAction(mActivity, shareTitle, shareDes, shareUrl, shareCoverUrl, false);
    }

    /**
     * The video id is copied into likeVid so the success event names the video that was liked even
     * if vid changes before the reply. Success posts LIKE_VIDEO_NEED_REFRESH, which this fragment
     * receives and handles with refreshVideoIlike, so the row is not changed when the request
     * fails.
     */
    private void likeVideo(final int position) {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, String> params = new HashMap<>();
        final String likeVid = vid;
        params.put("vid", likeVid);
        instance.likeVideo(params)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LikeResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(LikeResBean bean) {
                        EventBus.getDefault().post(new EventBusEvent("LIKE_VIDEO_NEED_REFRESH", likeVid));
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the root view out of its parent container when the view is destroyed.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            parent.removeView(mRootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView; ShareUtil.release is also called here.
        EventBus.getDefault().unregister(this);
        ShareUtil.release();
    }

    /**
     * refreshID is set before the request is sent, and a successful reply only shows a toast; the
     * row's friend flag changes later, when the friend push event arrives.
     */
    private void addFriend() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("fuid", ownerID);
        refreshID = ownerID;
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .addFriend(param)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean bean) {
                        ToastUtil.show(getString(R.string.requestfriendsuc));
                    }
                });
    }

    private void shieldContent() {
        HashMap<String, String> params = new HashMap<>();
        // Copies the current vid so the callback removes the video that was shielded, even if
        // another row is tapped before the reply.
        final String currentVid = vid;
        params.put("vid", currentVid);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "shieldContent: vid = " + vid);
        }
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .shieldVideo(params)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean bean) {
                        ToastUtil.show(getString(R.string.shieldVideoSuccess));
                        // Removes the row locally, then posts the video id so other screens can
                        // drop it too.
                        refreshAfterShieldVideoSuccess(currentVid);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.friend.refresh", currentVid));
                    }
                });
    }

    /**
     * Used both after a local shield and for the player video shield event. Returns when the list
     * is empty or the video is not shown. The index is taken before removal so notifyItemRemoved
     * can animate that single row instead of rebinding the whole list.
     */
    private void refreshAfterShieldVideoSuccess(String shieldVid) {
        List<PlayerMessage> dta = mAdapter.getDta();
        if (dta == null || dta.size() == 0) {
            return;
        }
        int itemIndex = -1;
        PlayerMessage playerMessage = null;
        for (PlayerMessage currentItem : dta) {
            String curVid = currentItem.getVid();
            if (curVid.equals(shieldVid)) {
                itemIndex = dta.indexOf(currentItem);
                playerMessage = currentItem;
                break;
            }
        }
        if (playerMessage == null || itemIndex == -1) {
            return;
        }
        dta.remove(playerMessage);
        mAdapter.notifyItemRemoved(itemIndex);
    }

    /**
     * userID is captured as a final parameter, so the success callback shields the user chosen in
     * the dialog even if ownerID changes meanwhile. On success, the user's rows are removed and
     * stored through shieldRefresh, and the id is posted for other screens.
     */
    private void shieldUser(final String userID) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", userID);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .shieldUser(params)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean bean) {
                        ToastUtil.show(R.string.shiled_success);
                        shieldRefresh(userID);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.user.friend.refresh", userID));
                    }
                });
    }
}

/*
 * Shows one video's detail screen: it fetches the video's info by vid, picks a playable file,
 * sizes and starts the embedded player, and lists the video's comments in pages with
 * pull-to-refresh and load-more. initView reads vid from the launching intent and sends
 * getVideoInfo and the first comment request; a successful info response sets isGetVidUrlFinish,
 * which the thread started in onResume polls before sending READY_TO_PLAY to handleMessage. When
 * the player asks for a refresh, isRefreshVideo is set and getVideoInfo runs again, and this time
 * onNext starts playback itself. Fields filled from the info response (userID, cateID, userName,
 * title, vid) feed the like, share, edit, delete and bottom-sheet actions. EventBus events both
 * drive this screen and tell other screens what changed.
 */
package com.elmeto.ipdvhero.me;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.bean.VidCommsResBean;
import com.elmeto.ipdvhero.retrofit.bean.VidInfoResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.social.OtherActivity;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ShareUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.EditTextWithDel;
import com.elmeto.ipdvhero.view.ImageCircleView;
import com.elmeto.ipdvhero.view.MyCustomGSYPlayer;
import com.elmeto.ipdvhero.view.MyGSYPlayer;
import com.elmeto.ipdvhero.view.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 视频详情Fragment
 */

public class VideoInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag, used only for the product log written when LogUtils.DEBUG is on.
     */
    private static final String TAG = "VideoInfoFragment";
    /**
     * Author name and the comment and like counters; both counters show "99+" above 99 and "0" for
     * zero or less.
     */
    private TextView tv_user_name, tv_play_video_comment_count, tv_play_video_like_count;
    private IconicsImageView play_video_like;
    /**
     * Video title from the info response, replaced by the edit dialog; where it is null, the
     * player and share titles fall back to video_name.
     */
    private String title;
    /**
     * Creation time formatted by TimeUtils.time; editVideo sends its first 10 characters as
     * "timeKey".
     */
    private String tvDate;
    private TextView tv_play_video_date;
    /**
     * Optional "remark" from the launching bundle, used as the author's display name unless the
     * info response carries its own remark.
     */
    private String remarkInit;
    private ImageCircleView icv_head_play_video;
    /**
     * Address from the info response; initData shows it with the R.string.normal_address prefix
     * and makes sure it ends with R.string.near.
     */
    private String videoAddress;
    /**
     * A new PopupWindow is built on each showDownMenu call around the same popView.
     */
    private PopupWindow mDownMenuPopupWindow;
    private CommonTitleBar mTitleBar;
    /**
     * Outer scroll view; reaching its bottom triggers loadMore through the listener set in
     * setListener.
     */
    private ObservableScrollView scroll_part;
    /**
     * Adapter over showList, so any change to showList must be followed by a notify call.
     */
    private CommentAdapter mAdapter;
    /**
     * User table access; onServiceEvent looks up the logged-in user here to decide who may delete
     * a comment.
     */
    private UserDao mUserDao;

    /**
     * 页码
     */
    private int page = 1;

    /**
     * 每次加载数据条数
     */
    private final int pageSize = 10;

    /**
     * 是否正在加载更多评论
     */
    private boolean isLoadingMore = false;

    /**
     * 是否处于正在加载数据中
     */
    private boolean isLoading = false;

    /**
     * 是否Refreshing ,判断是不是刷新
     */
    private boolean isRefershing = false;
    /**
     * Privacy flag: set from the info response's privateC, changed by the edit dialog's radio
     * group, and sent in the edit request and broadcast.
     */
    private boolean isVideoPrivacy = false;

    /**
     * 卡片主人是否是自己的好友
     */
    private boolean friend;
    /**
     * 评论列表
     */
    private List<CommentEntity> list = new ArrayList<>();
    /**
     * 处理后的展示commentList
     */
    private List<CommentEntity> showList = new ArrayList<>();
    /**
     * Comment count as reported by the server, then kept up to date locally: +1 in
     * refereshComment, -1 in refreshCommentList.
     */
    private int comments;
    /**
     * Picks the heart: true gives the filled red icon, false the outlined gray one.
     */
    private boolean isILike = false;
    /**
     * Like count; after a like toggle it takes the server's value, not a local +1 or -1.
     */
    private int likes;
    //评论父布局
    private RelativeLayout rl_comment;
    /**
     * Bottom action areas; rl_menu is hidden when the viewer is the video's author.
     */
    private RelativeLayout rl_share;
    private RelativeLayout rl_like;
    private RelativeLayout rl_menu;
    /**
     * Shows the description; it is made INVISIBLE rather than GONE when empty, so its space in the
     * layout stays.
     */
    private TextView tv_comment;
    /**
     * Address line; its color depends on cateID and it is GONE when there is no address.
     */
    private TextView addressTxt;
    /**
     * 视频播放布局
     */
    private FrameLayout play_part;
    /**
     * 视频播放器
     */
    private MyCustomGSYPlayer gsyVideoPlayer;
    /**
     * 视频播放处理类
     */
    private MyGSYPlayer myGSYPlayer;
    /**
     * 下拉刷新的评论视图
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 点击【编辑】编辑视图
     */
    private View popView, edit_pop_view;
    /**
     * Application context from MainApplication, used for resources and broadcasts; dialogs and
     * popups use mActivity instead.
     */
    private Context mContext;
    private PopupWindow mEditPopWindow;

    /**
     * Created on first use and reused for every delete spinner.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Registered in onResume and unregistered in onStop.
     */
    private RotationObserver mRotationObserver;
    /**
     * Inflated once in showDeleteCommentPop; its button's tag carries the showList position of the
     * comment to delete.
     */
    private View delete_comment_view;
    private Button delete_comment_btn;
    /**
     * Rebuilt on each showDeleteCommentPop call and dismissed by the delete button in onClick.
     */
    private PopupWindow mDeleteCommentPopWindow;
    /**
     * Input fields of the edit dialog; they are found again on each showEditPop call because the
     * view is inflated anew.
     */
    private EditTextWithDel et_title_video, et_description_video;
    /**
     * The edit dialog refuses to confirm until one of its buttons is checked.
     */
    private RadioGroup radio_group;
    /**
     * "completed" from the info response; zero is treated as a missing video, and deleteMyVideo
     * subtracts it from System.currentTimeMillis, so it is handled as epoch milliseconds.
     */
    private long timeCreated;
    private String description;
    /**
     * Cover image handed to ShareUtil as the share picture.
     */
    private String cover;
    /**
     * First 10 characters of the bundle's "date", returned as "key" in the delete result so the
     * caller can locate the entry.
     */
    private String dateKey;
    /**
     * Link from the info response passed to ShareUtil.
     */
    private String shareUrl;
    /**
     * Author icon URL; initData appends a random query before loading it.
     */
    private String user_icon;
    private String userName;
    /**
     * Icon string and color for the heart, set by initData and likeVideo and applied by freshLike.
     */
    private String likeStr;
    private int likeColor;
    /**
     * Category from the info response; it chooses the titles, share text, address color, whether
     * editing is offered and whether the 24-hour delete limit applies.
     */
    private long cateID;
    /**
     * Size of the chosen file; setVideoAreaSize keeps the player's height in this aspect ratio.
     */
    private int videoWidth, videoHeight;


    /**
     * Video id from the launching bundle; every request on this screen is keyed by it.
     */
    private String vid;

    /**
     * Author id from the info response; it stays null until that response arrives, so judgeUserID
     * and the profile, friend and shield actions need it first.
     */
    private String userID;

    /**
     * Video name, the last fallback for the title; the first-load play path needs it non-null.
     */
    private String video_name = null;

    /**
     * URL of the chosen file; stays null when no file with an accepted definition was found.
     */
    private String vidUrl = null;

    private UserLoad userLoad;
    /**
     * Written on the main thread by getVideoInfo's onNext and read by the polling thread from
     * onResume; volatile makes the write visible to that thread.
     */
    private volatile boolean isGetVidUrlFinish = false;

    /**
     * Polling thread from onResume; onPause interrupts it and clears the reference.
     */
    private Thread mWaitUrlThread;

    /**
     * Comment list; nested scrolling is off so it scrolls with scroll_part instead of on its own.
     */
    private RecyclerView rv_play_video_comment;

    /**
     * 重写此方法的原因是更新视频用的
     *
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        // Only READY_TO_PLAY is handled here; that is the message onResume's polling thread sends
        // once the info has loaded.
        if (msg.what == READY_TO_PLAY) {
            // First-load path: plays only when both name and URL are known and
            // PhoneUntil.isForeground reports VideoInfoActivity in front, so playback does not
            // start behind another screen.
            if (!isRefreshVideo) {
                boolean isForeground = PhoneUntil.isForeground(mContext, "com.elmeto.ipdvhero.me.VideoInfoActivity");
                if ((video_name != null) && (vidUrl != null)) {
                    //更新播放界面的高度
                    setVideoAreaSize();
                    // The player may still be null, and playback also waits for the foreground
                    // check.
                    if (null != myGSYPlayer && isForeground) {
                        String title = null;
                        // Title rule shared with the refresh path: two fixed category ids give
                        // userName, a space and R.string.combinename, a third gives userName and
                        // R.string.one_key_title, any other uses title or else video_name.
                        if (cateID == 340574292L || cateID == 1L) {
                            title = userName + " " + mContext.getString(R.string.combinename);
                        } else if (cateID == 54619980L) {
                            title = userName + " " + mContext.getString(R.string.one_key_title);
                        } else {
                            title = (this.title == null) ? video_name : this.title;
                        }
                        myGSYPlayer.startPlay(title, vidUrl);
                    }
                }
            } else {
                // Refresh path: no foreground check; if no URL was picked it returns without
                // playing and isRefreshVideo stays true.
                if (vidUrl == null) {
                    return;
                }
                if (null != myGSYPlayer) {
                    String title = null;
                    if (cateID == 340574292L || cateID == 1L) {
                        title = userName + " " + mContext.getString(R.string.combinename);
                    } else if (cateID == 54619980L) {
                        title = userName + " " + mContext.getString(R.string.one_key_title);
                    } else {
                        title = (this.title == null) ? video_name : this.title;
                    }
                    myGSYPlayer.startPlay(title, vidUrl);
                }
                // Cleared so the next READY_TO_PLAY takes the first-load path again.
                isRefreshVideo = false;
            }

        }
    }

    private void showDeleteLoading() {
        // Built on first use with the activity; style, title and touch behavior are set again on
        // every show.
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.video_deleteing));
        // Touching outside does not cancel it, so the spinner stays until the delete request ends.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideDeleteLoading() {
        // Does nothing when the dialog was never built or is already hidden.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 更新删除评论功能
     *
     * @param commentEntity
     */
    private void refreshCommentList(CommentEntity commentEntity) {
        // The count drops before it is shown, with the same clamp as elsewhere: 100 becomes 99 and
        // shows "99"; 0 becomes -1 and shows "0".
        comments = comments - 1;
        if (null != tv_play_video_comment_count) {
            if (comments > 99) {
                tv_play_video_comment_count.setText("99+");
            } else if (comments <= 0) {
                tv_play_video_comment_count.setText("0");
            } else {
                tv_play_video_comment_count.setText("" + comments);
            }
        }

        // List.remove(Object) drops the first element equal to the entity; only showList changes,
        // list keeps its copy.
        showList.remove(commentEntity);
        // The whole list is redrawn rather than one removed row.
        mAdapter.notifyDataSetChanged();
    }

    /*
    处理喜欢的按钮
     */
    private void freshLike() {
        // Applies the current likeStr and likeColor, then the like count with the "99+" / "0"
        // clamp; each view is checked for null first.
        if (null != play_video_like) {
            play_video_like.setIcon(likeStr);
            play_video_like.setColor(likeColor);
        }
        if (null != tv_play_video_like_count) {
            if (likes > 99) {
                tv_play_video_like_count.setText("99+");
            } else if (likes <= 0) {
                tv_play_video_like_count.setText("0");
            } else {
                tv_play_video_like_count.setText("" + likes);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting makes the polling thread's sleep throw, and the thread returns without
        // sending READY_TO_PLAY; onResume starts a fresh one.
        if (null != mWaitUrlThread) {
            mWaitUrlThread.interrupt();
            mWaitUrlThread = null;
        }
    }

    /**
     * 处理加载到的评论数据，区分下拉刷新与加载更多
     * @param data
     */
    private void dealData(List<CommentEntity> data) {
        // temps collects the entries to hand to the adapter on a refresh.
        List<CommentEntity> temps = new ArrayList<>();
        // First load (list empty): the whole batch is new, whatever the mode.
        if (list.size() == 0) {
            list.addAll(data);
            temps.addAll(data);
        } else {
            // Load-more: append to the full list; the adapter gets the whole batch with the
            // current page below.
            if (!isRefershing) {
                list.addAll(data);
            } else {
                // Refresh: a fetched comment counts as already shown if its id matches one of the
                // first sign items of list, where sign is the smaller of 10 and showList's size.
                // With 4 rows shown, only list[0..4) is searched.
                List<CommentEntity> tempList;
                int sign = 10;
                if (this.showList.size() < 10) {
                    sign = this.showList.size();
                }
                tempList = this.list.subList(0, sign);
                // Ids are compared as ints; each fetched comment that matches none of those items
                // goes into temps in server order.
                for (CommentEntity commentEntity : data) {
                    boolean isExist = false;
                    CommentEntity myCommentEntity = null;
                    //倒序查找
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        myCommentEntity = tempList.get(i);
                        if (myCommentEntity.getCommentID() == commentEntity.getCommentID()) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        temps.add(commentEntity);
                    }

                }
                // The new comments are put in front of list, keeping their server order.
                list.addAll(0, temps);
            }
        }
        // A refresh gives the adapter only the new comments, while load-more gives it the full
        // batch with the page number.
        if (isRefershing) {
            mAdapter.refreshData(temps);
        } else {
            mAdapter.addData(data, page);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignores keyCode and event and returns whatever the player's backToProtvideo returns.
        return myGSYPlayer.backToProtvideo();
    }

    @Override
    protected void initView() {
        // greenrobot EventBus throws if a subscriber registers twice, so registration runs only
        // when not already done.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // new Handler() binds to the calling thread's looper, here the main thread, so onChange
        // runs there.
        mRotationObserver = new RotationObserver(new Handler());
        // Application context, not the activity; it outlives the screen.
        mContext = MainApplication.getContext();
        icv_head_play_video = (ImageCircleView) findViewById(R.id.icv_head_play_video);
        scroll_part = (ObservableScrollView) findViewById(R.id.scroll_part);
        addressTxt = (TextView) findViewById(R.id.addressPart);
        userLoad = UserLoad.getInstance();
        mUserDao = userLoad.getmUserDao();
        rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
        rl_like = (RelativeLayout) findViewById(R.id.rl_like);
        rl_share = (RelativeLayout) findViewById(R.id.rl_share);
        rl_menu = (RelativeLayout) findViewById(R.id.rl_menu);
        tv_play_video_comment_count = (TextView) findViewById(R.id.comment_count);
        tv_play_video_like_count = (TextView) findViewById(R.id.like_count);
        play_video_like = (IconicsImageView) findViewById(R.id.play_video_like);
        tv_user_name = (TextView) findViewById(R.id.tv_play_video_name);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_play_video_date = (TextView) findViewById(R.id.tv_play_video_date);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_video_swpierefresh);
        //设置回归顶部ImageView
        ImageView goToFirst = (ImageView) findViewById(R.id.goto_first);
        // Hands the go-to-top image to the scroll view, which uses it to jump back up.
        scroll_part.setImgeViewOnClickGoToFirst(goToFirst);
        play_part = (FrameLayout) findViewById(R.id.play_view);
        gsyVideoPlayer = (MyCustomGSYPlayer) findViewById(R.id.ijkplayer);
        // Must follow the play_part and gsyVideoPlayer lookups, since initVideoView posts sizing
        // on play_part and hands gsyVideoPlayer to the player wrapper.
        initVideoView();
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_play_video);
        rv_play_video_comment = (RecyclerView) findViewById(R.id.rv_play_video_comment);
        //获取传过来的vid
        Bundle bundle = mActivity.getIntent().getBundleExtra("bundle");
        vid = bundle.getString("vid");
        String key = bundle.getString("date");
        if (bundle.containsKey("remark")) {
            remarkInit = bundle.getString("remark");
        }
        // The "date" value is cut to its first 10 characters, so a present value needs at least 10
        // of them.
        if (key != null) {
            dateKey = key.substring(0, 10);
        } else {
            dateKey = null;
        }
        //调用接口获取Video的信息
        getVideoInfo();
        // The adapter and this fragment share showList; refereshComment and refreshCommentList
        // edit it directly and then notify.
        mAdapter = new CommentAdapter(mContext, showList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_play_video_comment.setLayoutManager(linearLayoutManager);
        // Fixed size and no nested scrolling: the outer scroll view handles all scrolling and the
        // list only grows.
        rv_play_video_comment.setHasFixedSize(true);
        rv_play_video_comment.setNestedScrollingEnabled(false);
        rv_play_video_comment.setAdapter(mAdapter);
        // dealData's first-load branch depends on list being empty before the first page arrives.
        list.clear();
        loadCommentData();
    }

    /**
     * 判断当前用户是否为视频的作者
     *
     * @return
     */
    private boolean judgeUserID() {
        // userID is set by the info response, so this must not run before it; equals is called on
        // userID, not on the stored id.
        String selfID = PreferencesUtil.getUserId();
        if (userID.equals(selfID)) {
            return true;
        }
        return false;
    }

    private void showEditView(boolean isOwner) {
        // Only the author gets the title bar's right button; its clicks go to this fragment's
        // onClick.
        if (isOwner) {
            mTitleBar.setRightButtonImg(R.drawable.add);//修改
            mTitleBar.setRightBtnOnclickListener(this);
        }
    }

    private void initData() {
        // No icon URL: show the bundled default head image.
        if (TextUtils.isEmpty(user_icon)) {
            Bitmap bt = BitmapFactory.decodeResource(getResources(), R.drawable.def_head);
            icv_head_play_video.setImageBitmap(bt);
        } else {
            // A random int, possibly negative, is added as a query so the URL changes on each
            // load; Picasso caches by URL, so the image is fetched again rather than taken from
            // cache.
            Random random = new Random();
            int i = random.nextInt();
            this.user_icon = this.user_icon + "?" + i;
            Picasso.with(getContext()).load(this.user_icon).error(R.drawable.def_head).into(icv_head_play_video);
        }
        // Like state picks the icon and color; freshLike reuses the same fields later.
        if (isILike) {
            likeStr = getString(R.string.faw_heart);
            likeColor = ContextCompat.getColor(mContext, R.color.md_red_700);
        } else {
            likeStr = getString(R.string.faw_heart_o);
            likeColor = ContextCompat.getColor(mContext, R.color.gray);
        }
        play_video_like.setIcon(likeStr);
        play_video_like.setColor(likeColor);

        /**
         * 评论数目设置
         */
        if (comments > 99) {
            tv_play_video_comment_count.setText("99+");
        } else if (comments <= 0) {
            tv_play_video_comment_count.setText("0");
        } else {
            tv_play_video_comment_count.setText("" + comments);
        }
        /**
         * 喜欢数目设置
         */
        if (likes > 99) {
            tv_play_video_like_count.setText("99+");
        } else if (likes <= 0) {
            tv_play_video_like_count.setText("0");
        } else {
            tv_play_video_like_count.setText("" + likes);
        }
        // The display name was chosen in getVideoInfo: server remark, else launch remark, else
        // server name.
        tv_user_name.setText(userName);
        // Toolbar title: the first fixed category id gives userName plus R.string.combinename with
        // no space, the second gives userName plus R.string.one_key_title, anything else shows
        // title, which may be null.
        String toolBarText = null;
        if (cateID == 340574292L) {
            toolBarText = userName + getString(R.string.combinename);
        } else if (cateID == 54619980L) {
            toolBarText = userName + getString(R.string.one_key_title);
        } else {
            toolBarText = title;
        }
        mTitleBar.setTitleTxt(toolBarText);
        // Empty or null description hides the text while keeping its space.
        if (TextUtils.isEmpty(description)) {
            tv_comment.setVisibility(View.INVISIBLE);
        } else {
            tv_comment.setVisibility(View.VISIBLE);
            tv_comment.setText(description);
        }
        tv_play_video_date.setText(tvDate);
        // Address text is dark red for the first fixed category id and black otherwise.
        if (cateID == 340574292L) {
            addressTxt.setTextColor(ContextCompat.getColor(mContext, R.color.md_red_900));
        } else {
            addressTxt.setTextColor(ContextCompat.getColor(mContext, R.color.md_black_1000));
        }
        // Address shown with the R.string.normal_address prefix; R.string.near is added only if
        // the address doesn't already end with it, so it never appears twice.
        if (TextUtils.isEmpty(videoAddress)) {
            addressTxt.setVisibility(View.GONE);
        } else {
            addressTxt.setVisibility(View.VISIBLE);
            if (videoAddress.endsWith(getString(R.string.near))) {
                addressTxt.setText(getString(R.string.normal_address) + videoAddress);
            } else {
                addressTxt.setText(getString(R.string.normal_address) + videoAddress + getString(R.string.near));
            }
        }
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent eventBusEvent) {
        // Events are matched by their string name; unknown names are ignored.
        switch (eventBusEvent.getEvent()) {
            case "com.elmeto.ipdvhero.myrelativelayout.click.x":
                // Long-press or click on a comment row posted by MyRelativeLayout; nothing to do
                // when no comments are shown.
                if (showList.size() <= 0) {
                    return;
                }
                // Any exception (a wrong extra type, a bad position, no stored user) is caught and
                // ignored, so the popup simply doesn't show.
                try {
                    MyRelativeLayout.ClickBean clickBean = (MyRelativeLayout.ClickBean) eventBusEvent.getExtra();
                    int position = clickBean.getPosition();
                    View view = clickBean.getView();
                    CommentEntity commentEntity = showList.get(position);
                    String commentUserID = commentEntity.getCommenterID();
                    // Delete is offered to the video's author or to the comment's own author.
                    User user = mUserDao.queryUser(PreferencesUtil.getUserId());
                    if (judgeUserID() || commentUserID.equals(user.getId())) {
                        //删除评论
                        showDeleteCommentPop(position, view);
                    }
                } catch (Exception e) {
                }
                break;
            case "com.elmeto.ipdvhero.jpush.friend.receive":
                // Friend state pushed from elsewhere; the extra is cast to int and 1 means friend,
                // which decides whether showMenu offers "add friend".
                if ((int) eventBusEvent.getExtra() == 1) {
                    friend = true;
                } else {
                    friend = false;
                }
                break;
            // Missing-video event, also posted from getVideoInfo's error paths; the local vid is
            // the event's extra, not the field.
            case "com.elmeto.ipdvhero.videoinfo.video.noexist":
                String vid = (String) eventBusEvent.getExtra();
                // Broadcast so other screens can drop the missing vid, then a toast and the screen
                // closes.
                Intent intent = new Intent("com.video.picture.not.exist");
                intent.putExtra("vid", vid);
                mActivity.sendBroadcast(intent);
                ToastUtil.show(getString(R.string.video_not_exist));
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    private void getVideoInfo() {
        // Each request uses the token-type client; observeOn makes all callbacks below run on the
        // main thread.
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("vid", vid);
        httpPackaging.getVideoInfo(paramMap)
                .compose(this.<VidInfoResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<VidInfoResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        // Server error code 9 is treated as a missing video, which sends the close
                        // event.
                        if (ex.getCode() == 9) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videoinfo.video.noexist", vid));
                        }
                        // On any error the player is told to show its refresh state, whose
                        // listener later sets isRefreshVideo.
                        if (null != myGSYPlayer) {
                            myGSYPlayer.setRefresh();
                        }
                    }

                    @Override
                    public void onNext(VidInfoResBean vidInfoResBean) {
                        // No data: post the missing-video event and close.
                        if (vidInfoResBean.data == null) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videoinfo.video.noexist", vid));
                            mActivity.finish();
                            return;
                        }
                        isILike = vidInfoResBean.data.ilike;
                        // Name order: launch remark replaces the server name, and a non-empty
                        // server remark replaces both. E.g. name "A", launch remark "B", server
                        // remark "C" gives "C".
                        if (TextUtils.isEmpty(remarkInit)) {
                            userName = vidInfoResBean.data.user.name;
                        } else {
                            userName = remarkInit;
                        }
                        String remark = vidInfoResBean.data.user.remark;
                        if (!TextUtils.isEmpty(remark)) {
                            userName = remark;
                        }
                        user_icon = vidInfoResBean.data.user.iconUrl;
                        userID = vidInfoResBean.data.user.id;
                        shareUrl = vidInfoResBean.data.shareUrl;
                        cover = vidInfoResBean.data.cover;
                        // Friend flag from the response; onServiceEvent can change it later.
                        friend = vidInfoResBean.data.user.friend;
                        // Files with an ErrorCode go into errorFiles; among the rest, those with
                        // Format "m3u8" go into m3u8Files. Both groups are then removed from
                        // files.
                        List<VidInfoResBean.InfoData.File> m3u8Files = new ArrayList<>();
                        List<VidInfoResBean.InfoData.File> errorFiles = new ArrayList<>();
                        List<VidInfoResBean.InfoData.File> files = vidInfoResBean.data.files;
                        // No file list at all counts as a missing video.
                        if (files == null) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videoinfo.video.noexist", vid));
                            mActivity.finish();
                            return;
                        }
                        for (VidInfoResBean.InfoData.File file : files) {
                            if (file.ErrorCode != null) {
                                //如果ErrorCode不为null
                                errorFiles.add(file);
                            } else {
                                if (file.Format.equals("m3u8")) {
                                    m3u8Files.add(file);
                                }
                            }
                        }
                        //删除不能使用的
                        files.removeAll(errorFiles);
                        //删除m3u8类型的
                        files.removeAll(m3u8Files);
                        //按宽度升序排序
                        Collections.sort(files, new Comparator<VidInfoResBean.InfoData.File>() {
                            // Sort ascending by Width, so the searches below find the narrowest
                            // match first.
                            @Override
                            public int compare(VidInfoResBean.InfoData.File file1, VidInfoResBean.InfoData.File file2) {
                                // Returns 1 when file1 is wider, else -1.
                                if (file1.Width > file2.Width) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }
                        });
                        // Nothing playable left after filtering: treated as a missing video.
                        if (files.size() == 0) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videoinfo.video.noexist", vid));
                            mActivity.finish();
                            return;
                        }
                        // Definition "OD" is searched first, then "LD"; within each, the narrowest
                        // file wins. E.g. LD 640 and OD 1280 picks the 1280 OD file; with only LD
                        // 640 and LD 1280, the 640 one.
                        VidInfoResBean.InfoData.File file = null;
                        //有OD取OD
                        for (VidInfoResBean.InfoData.File tempFile : files) {
                            if (tempFile.Definition.equals("OD")) {
                                file = tempFile;
                                break;
                            }
                        }
                        //没OD有LD取LD
                        if (file == null) {
                            for (VidInfoResBean.InfoData.File tempFile : files) {
                                if (tempFile.Definition.equals("LD")) {
                                    file = tempFile;
                                    break;
                                }
                            }
                        }
                        // If neither definition exists, vidUrl and the size keep their earlier
                        // values.
                        if (null != file) {
                            vidUrl = file.FileUrl;
                            videoWidth = file.Width;
                            videoHeight = file.Height;
                        }
                        // Counters and metadata that initData, onClick and the delete and share
                        // logic read later.
                        likes = vidInfoResBean.data.likes;
                        comments = vidInfoResBean.data.comments;
                        description = vidInfoResBean.data.description;
                        isVideoPrivacy = vidInfoResBean.data.privateC;
                        video_name = vidInfoResBean.data.name;
                        timeCreated = vidInfoResBean.data.completed;
                        cateID = vidInfoResBean.data.cateID;
                        videoAddress = vidInfoResBean.data.address;
                        int product = vidInfoResBean.data.product;
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: product = " + product);
                        }
                        // Zero creation time counts as missing; returning here leaves the screen
                        // unfilled until the event closes it.
                        if (timeCreated == 0) {
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videoinfo.video.noexist", vid));
                            return;
                        }
                        tvDate = TimeUtils.time(timeCreated);

                        title = vidInfoResBean.data.title;
                        // initData needs every field above; showEditView and the menu visibility
                        // need userID.
                        initData();
                        showEditView(judgeUserID());
                        // The more-menu (add friend, shield, report) is hidden on the viewer's own
                        // video.
                        if (userID.equals(PreferencesUtil.getUserId())) {
                            rl_menu.setVisibility(View.GONE);
                        } else {
                            rl_menu.setVisibility(View.VISIBLE);
                        }
                        // Refresh: play right away with the same title rule as handleMessage, then
                        // clear the flag.
                        if (isRefreshVideo) {
                            if (vidUrl == null) {
                                return;
                            }
                            if (null != myGSYPlayer) {
                                String title = null;
                                if (cateID == 340574292L || cateID == 1L) {
                                    title = userName + " " + mContext.getString(R.string.combinename);
                                } else if (cateID == 54619980L) {
                                    title = userName + " " + mContext.getString(R.string.one_key_title);
                                } else {
                                    title = (VideoInfoFragment.this.title == null) ? video_name : VideoInfoFragment.this.title;
                                }
                                myGSYPlayer.startPlay(title, vidUrl);
                            }
                            isRefreshVideo = false;
                        } else {
                            // First load: the polling thread from onResume sees this and sends
                            // READY_TO_PLAY.
                            isGetVidUrlFinish = true;
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 加载评论数据
     */
    private void loadCommentData() {
        // A refresh always asks for page 1; load-more asks for the already advanced page; 10 per
        // page.
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("vid", vid);
        if (isRefershing) {
            paramMap.put("page", 1);
        } else {
            paramMap.put("page", page);
        }
        paramMap.put("page-size", pageSize);
        httpPackaging.getVideoCommentList(paramMap)
                .compose(this.<VidCommsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<VidCommsResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        // Failure: stop the spinner, undo loadMore's page++, and clear every
                        // loading flag so new loads can start.
                        if (null != swipeRefreshLayout) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (isLoadingMore) {
                            page--;
                        }
                        isRefershing = false;
                        isLoading = false;
                        isLoadingMore = false;
                    }

                    @Override
                    public void onNext(VidCommsResBean vidCommsResBean) {
                        // Each CommentMsg becomes a CommentEntity with a formatted date and a head
                        // URL ending in "?" and a random 0–999 number, so Picasso doesn't serve a
                        // cached image.
                        List<CommentEntity> temp = new ArrayList<>();
                        List<VidCommsResBean.CommentMsg> commentMsgs = vidCommsResBean.data;
                        // Empty page: stop the spinner; for load-more the adapter's state goes to
                        // 1, where loadMore set it to 0 before the request.
                        if (commentMsgs.size() == 0) {
                            if (null != swipeRefreshLayout) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (isLoadingMore) {
                                mAdapter.setLoadState(1);
                            }
                        } else {
                            for (VidCommsResBean.CommentMsg commentMsg : commentMsgs) {
                                CommentEntity commentEntity = new CommentEntity();
                                String head = commentMsg.iconUrl;
                                String name = commentMsg.name;
                                String comment = commentMsg.comment;
                                String date = TimeUtils.time(commentMsg.time);
                                int id = commentMsg.id;
                                String commenterID = commentMsg.uid;
                                commentEntity.setComment(comment);
                                commentEntity.setDate(date);
                                int randomMax = 1000;
                                Random random = new Random();
                                int i = random.nextInt(randomMax);
                                commentEntity.setHeadPath(head + "?" + i);
                                commentEntity.setName(name);
                                commentEntity.setCommentID(id);
                                commentEntity.setCommenterID(commenterID);
                                temp.add(commentEntity);
                            }
                            // dealData decides what the adapter receives based on isRefershing and
                            // list.
                            dealData(temp);
                            if (null != swipeRefreshLayout) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                        // All three loading flags are cleared after every successful response,
                        // empty or not. onError clears them as well.
                        isRefershing = false;
                        isLoading = false;
                        isLoadingMore = false;
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Given to CommentUtil.showComment; when a comment is posted, it builds an entity from the
     * response and inserts it through refereshComment.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean bean) {
            CommentResBean.CommentInfo commentInfo = bean.data;
            CommentEntity commentEntity = new CommentEntity();
            commentEntity.setCommenterID(commentInfo.uid);
            commentEntity.setComment(commentInfo.comment);
            commentEntity.setCommentID(commentInfo.id);
            commentEntity.setName(commentInfo.name);
            // Same random 0–999 query on the head URL as in loadCommentData.
            int randomMax = 1000;
            Random random = new Random();
            int i = random.nextInt(randomMax);
            commentEntity.setHeadPath(commentInfo.iconUrl + "?" + i);
            commentEntity.setDate(TimeUtils.time(commentInfo.time));
            refereshComment(commentEntity);
        }
    };

    /**
     * 点赞或取消赞
     */
    private void likeVideo() {
        // The server toggles the like; the response's ilike and likes fully replace the local
        // state.
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("vid", vid);
        httpPackaging.likeVideo(paramMap)
                .compose(this.<LikeResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LikeResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(LikeResBean likeResBean) {
                        if (!likeResBean.data.ilike) {
                            likeStr = getString(R.string.faw_heart_o);
                            likeColor = ContextCompat.getColor(mContext, R.color.gray);
                            isILike = false;
                        } else {
                            likeStr = getString(R.string.faw_heart);
                            likeColor = ContextCompat.getColor(mContext, R.color.md_red_700);
                            isILike = true;
                        }
                        likes = likeResBean.data.likes;
                        // Tells other screens that this vid's like state changed.
                        EventBus.getDefault().post(new EventBusEvent("LIKE_VIDEO_NEED_REFRESH", vid));
                        freshLike();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 删除功能
     * 具体逻辑是云盘只有发布的视频需要在24小时后才能删除，其他的都不要判断可以直接删除
     */
    private void deleteMyVideo() {
        // canDel is false only for the first fixed category id within 86400000 ms (24 hours) of
        // timeCreated; developers pass anyway. E.g. 3 hours after creation in that category, a
        // non-developer gets the no-permission toast.
        boolean canDel = true, isDev = false;

        //24小时判断
        if (cateID == 340574292L && System.currentTimeMillis() - timeCreated < 86400000L) {
            canDel = false;
        }
        //调试人员判断
        if (PreferencesUtil.isDeveloper()) {
            isDev = true;
        }
        if (!canDel && (!isDev)) {
            ToastUtil.show(R.string.del_vid_not_permission);
            return;
        }
        // Spinner first; both request outcomes hide it.
        showDeleteLoading();
        List<String> myVidsList = new ArrayList<>();
        // A null vid sends an empty "vids" list.
        if (null != vid) {
            myVidsList.add(vid);
        }
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("vids", myVidsList);
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.deleteVideos(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        // Failure leaves the screen open and only hides the spinner.
                        ToastUtil.show(ex.getDisplayMessage());
                        //删除异常不刷新页面
                        hideDeleteLoading();
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // Success: remove local message rows for the vid, notify other screens,
                        // return result code 3000 with "delete_vid" and, if known, "key", then
                        // close.
                        hideDeleteLoading();
                        userLoad.getmMessageInfoDao().deletedByObjectID(vid);
                        EventBus.getDefault().post(new EventBusEvent("VIDEOINFOFRAGMENT_DEL_MY_VIDEO_REFRESH", vid));
                        Intent intent = new Intent();
                        if (!TextUtils.isEmpty(dateKey)) {
                            intent.putExtra("key", dateKey);
                        }
                        intent.putExtra("delete_vid", vid);
                        mActivity.setResult(3000, intent);
                        mActivity.finish();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 编辑我的视频
     */
    private void editVideo(final String title, final String description, boolean isPrivicy) {
        // Body shape: {"vid": vid, "info": {"private", "title", "description"}}.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("vid", vid);
        HashMap<String, Object> temp = new HashMap<>();
        temp.put("private", isPrivicy);
        temp.put("title", title);
        temp.put("description", description);
        paramMap.put("info", temp);
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.updateVideoInfo(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                        // Dismisses the edit popup on error too, when it exists.
                        if (mEditPopWindow != null && mEditPopWindow.isShowing()) {
                            mEditPopWindow.dismiss();
                        }
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        if (mEditPopWindow != null && mEditPopWindow.isShowing()) {
                            mEditPopWindow.dismiss();
                        }
                        // Shows the fields, which showEditPop already set before calling, not the
                        // parameters.
                        mTitleBar.setTitleTxt(VideoInfoFragment.this.title);
                        if (VideoInfoFragment.this.description == null || VideoInfoFragment.this.description.equals("")) {
                            tv_comment.setVisibility(View.INVISIBLE);
                        } else {
                            tv_comment.setVisibility(View.VISIBLE);
                            tv_comment.setText(VideoInfoFragment.this.description);
                        }
                        // Only the author's edit is broadcast, with the first 10 characters of
                        // tvDate as "timeKey" and the privacy flag.
                        if (judgeUserID()) {
                            String tvTime = tvDate.substring(0, 10);
                            Intent intent = new Intent();
                            intent.setAction(ConstantPool.ACTIONS_VIDEOINFO_JOURNALFRAG);
                            Bundle bundle = new Bundle();
                            bundle.putString("vid", vid);
                            bundle.putString("title", VideoInfoFragment.this.title);
                            bundle.putString("description", VideoInfoFragment.this.description);
                            bundle.putString("timeKey", tvTime);
                            bundle.putBoolean("private", isVideoPrivacy);
                            intent.putExtra("bundlevalue", bundle);
                            mContext.sendBroadcast(intent);
                        }
                        ToastUtil.show(getString(R.string.update_vidoe_success));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void deleteComment(final CommentEntity commentEntity) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // Comment deletion is keyed by comment id alone.
        paramMap.put("cid", commentEntity.getCommentID());
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.deleteVideoComment(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // Local list and count change only after the server accepts; other screens
                        // are told through the event.
                        refreshCommentList(commentEntity);
                        EventBus.getDefault().post(new EventBusEvent("DELETE_COMMENT_VIDEO_NEED_REFRESH", vid));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Set by the player's refresh listener; getVideoInfo's onNext and handleMessage read it to
     * choose direct playback, and clear it after playing.
     */
    private boolean isRefreshVideo = false;

    private void initVideoView() {
        myGSYPlayer = new MyGSYPlayer();
        // A refresh from the player runs getVideoInfo again with isRefreshVideo set.
        myGSYPlayer.registerListener(new MyGSYPlayer.RefreshListener() {
            @Override
            public void onRefreshVideo() {
                isRefreshVideo = true;
                refreshVideo();
            }
        });
        // Starts at 4:3 until the real video size is known.
        initVideoAreaSize();
        myGSYPlayer.initPlayer(mActivity, gsyVideoPlayer);
    }

    private void refreshVideo() {
        getVideoInfo();
    }

    /**
     * 视频地址获取完成后发出的播放消息
     */
    private final int READY_TO_PLAY = 2;

    /**
     * 视频播放框的大小：宽度MATCH_PARENT，高度=框宽*视频高/视频宽
     */
    private void setVideoAreaSize() {
        // Posted so the width is read after layout; height = width * videoHeight / videoWidth in
        // integer math. E.g. width 1080 and a 1280x720 file give 1080*720/1280 = 607.
        play_part.post(new Runnable() {
            @Override
            public void run() {
                int width = play_part.getWidth();
                int height = width * videoHeight / videoWidth;
                ViewGroup.LayoutParams params = play_part.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = height;
                play_part.setLayoutParams(params);
            }
        });
    }

    private void initVideoAreaSize() {
        // 4:3 placeholder height: width 1080 gives 810.
        play_part.post(new Runnable() {
            @Override
            public void run() {
                int width = play_part.getWidth();
                int h = width * 3 / 4;
                int height = h;
                ViewGroup.LayoutParams params = play_part.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = height;
                play_part.setLayoutParams(params);
            }
        });
    }

    /**
     * Swaps the display's width and height for the player box: a 1080x1920 portrait display gives
     * a 1920 wide, 1080 tall box.
     */
    private void setVideoAreaSizeLandScap() {
        play_part.post(new Runnable() {
            @Override
            public void run() {
                WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                int widthS = manager.getDefaultDisplay().getWidth();
                int heightS = manager.getDefaultDisplay().getHeight();
                ViewGroup.LayoutParams params = play_part.getLayoutParams();
                int width = heightS;
                int height = widthS;
                params.width = width;
                params.height = height;
                play_part.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Forwarded so the player wrapper can handle rotation itself.
        myGSYPlayer.onConfigurationChanged(newConfiguration);
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // A load-more in flight blocks a refresh; isLoading is set only by loadMore, so two
        // refreshes can overlap.
        if (isLoading) {

            return;
        }
        // isRefershing makes loadCommentData ask for page 1 and dealData merge at the front.
        isRefershing = true;
        loadCommentData();
    }

    private void loadMore() {
        // Flags are set before the request; both response paths clear them.
        isLoadingMore = true;
        isLoading = true;
        // The page counter advances before the request is sent. onError steps it back.
        page++;
        loadCommentData();
    }

    @Override
    protected void setListener() {
        // Disabled again here, as in initView.
        rv_play_video_comment.setNestedScrollingEnabled(false);
        scroll_part.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // canScrollVertically(-1) is true when not at the top, (1) when not at the bottom.
                boolean canPullDown = scroll_part.canScrollVertically(-1);
                boolean canScroll = scroll_part.canScrollVertically(1);
                // Only acts when the content is taller than the view, so a short list never
                // triggers load-more.
                if (canPullDown || canScroll) {
                    //滑到底部时加载更多
                    if (!canScroll) {
                        // At the bottom, nothing starts while a refresh or another load is
                        // running.
                        if (isRefershing) {

                            return;
                        }
                        if (isLoading) {

                            return;
                        }
                        // Adapter shows loading state 0 before the next page is asked for.
                        mAdapter.setLoadState(0);
                        loadMore();
                    }

                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Spinner on explicitly, then a refresh that may be skipped if a load-more is
                // running.
                swipeRefreshLayout.setRefreshing(true);
                //凡是调用刷新接口就不用再管用户的上拉加载更多了
                refreshData();
            }
        });
        // Tapping a commenter's head opens OtherActivity with that commenter's id as "fid".
        mAdapter.setOnItemOnClickListener(new CommentAdapter.OnItemOnClickListener() {
            @Override
            public void onHeadViewClick(View view, int position) {
                Bundle bundle = new Bundle();
                String userID = showList.get(position).getCommenterID();
                bundle.putString("fid", userID);
                OpenActivityUtil.openActivity(mActivity, bundle, OtherActivity.class);
            }

            @Override
            public void onCommentPartClick(MyRelativeLayout view, int position) {
            }
        });
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Player closed before finish so playback stops with the screen.
                myGSYPlayer.close();
                mActivity.finish();
            }
        });
        // All these clicks are handled in onClick by view id.
        icv_head_play_video.setOnClickListener(this);
        rl_comment.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_like.setOnClickListener(this);
        rl_menu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Author's head opens OtherActivity for the author.
            case R.id.icv_head_play_video:
                Bundle bundle = new Bundle();
                bundle.putString("fid", userID);
                OpenActivityUtil.openActivity(mActivity, bundle, OtherActivity.class);
                break;
            case R.id.btn_edit:
                // Edit from the drop-down: hide the drop-down, then open the edit dialog.
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
                showEditPop();
                break;
            case R.id.btn_delete:
                // Reached only from the drop-down, so the window exists here.
                if (mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
                showDeleteDialog();
                break;
            // Title bar right area opens the owner's drop-down menu.
            case R.id.title_right_area:
                showDownMenu();
                break;
            case R.id.btn_comment_delete:
                // Network checked first; the position comes from the tag set in
                // showDeleteCommentPop.
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                int position = (int) v.getTag();
                CommentEntity commentEntity = showList.get(position);
                // Request is sent and the popup closes right away; the row goes only after the
                // server agrees.
                deleteComment(commentEntity);
                if (mDeleteCommentPopWindow.isShowing()) {
                    mDeleteCommentPopWindow.dismiss();
                }
                break;
            case R.id.rl_comment:
                // Window attributes are kept so the dismiss listener can restore them; the window
                // dims to 0.5 while the comment popup shows.
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();

                CommentUtil.showComment(mActivity, this, userName, vid, mCommentInterface
                        , userID, R.layout.fragment_track_layout, 1);

                // Needs CommentUtil.mPopWindow to exist once showComment returns; dismissal
                // restores full alpha, and onStop does the same.
                CommentUtil.mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1.0f;
                        mActivity.getWindow().setAttributes(lp);
                    }
                });
                lp.alpha = 0.5f;
                mActivity.getWindow().setAttributes(lp);
                break;
            // Like and share both require a network first.
            case R.id.rl_like:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                likeVideo();
                break;
            case R.id.rl_share:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                String sharetitle = null;
                String shareDescription = null;
                // Share text by category: the first fixed id gives a danger message with the
                // address (or the no-address string), the second gives the address or
                // R.string.no_oneKey_address, others use title or name and the description.
                if (cateID == 340574292L) {
                    sharetitle = userName + getString(R.string.combinename);
                    if (TextUtils.isEmpty(videoAddress)) {
                        shareDescription = getString(R.string.danger_address) + getString(R.string.no_warning_address);
                    } else {
                        shareDescription = getString(R.string.danger_address) + videoAddress + getString(R.string.please_rescue);
                    }
                } else if (cateID == 54619980L) {
                    sharetitle = userName + getString(R.string.one_key_title);
                    if (TextUtils.isEmpty(videoAddress)) {
                        shareDescription = getString(R.string.no_oneKey_address);
                    } else {
                        shareDescription = getString(R.string.normal_address) + videoAddress;
                    }
                } else {
                    sharetitle = (title == null) ? video_name : title;
                    shareDescription = description;
                }
                ShareUtil.initShareAction(mActivity, sharetitle, shareDescription, shareUrl, cover, false);
                break;
            case R.id.rl_menu:
                // Bottom-sheet menu, only reachable when rl_menu is visible, that is, on another
                // user's video.
                showMenu();
                break;
            default:
                break;
        }
    }

    private void showMenu() {
        // Inflates player_bottom_menu into a BottomSheetMenu and gives each item a gray icon.
        BottomSheetMenu menu = new BottomSheetMenu(mActivity);
        MenuInflater mi = new MenuInflater(mActivity);
        mi.inflate(R.menu.player_bottom_menu, menu);
        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        MenuItem shieldVideo = menu.findItem(R.id.shield_content);
        shieldVideo.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_eye_slash))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem shieldUser = menu.findItem(R.id.shield_user);
        // Shield and add-friend items carry " @" and the author's display name.
        shieldUser.setTitle(getString(R.string.shield_user) + " @" + userName);
        shieldUser.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_user_times))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem giveReport = menu.findItem(R.id.report);
        giveReport.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_commenting))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));
        MenuItem cancel = menu.findItem(R.id.cancel);
        cancel.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));
        List<MenuItem> itemMenu = new ArrayList<>();
        // Add friend appears only when friend is false; the rest always follow in the order shield
        // video, shield user, report, cancel.
        if (!friend) {
            MenuItem addfriend = menu.findItem(R.id.friend);
            addfriend.setTitle(getString(R.string.add_friend) + " @" + userName);
            addfriend.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_user_plus))
                    .color(ContextCompat.getColor(mActivity, R.color.gray)));
            itemMenu.add(addfriend);
        }
        itemMenu.add(shieldVideo);
        itemMenu.add(shieldUser);
        itemMenu.add(giveReport);
        itemMenu.add(cancel);
        builder.setMenuItems(itemMenu);
        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object) {
            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object object) {
                // Cancel has no case and just closes the sheet.
                switch (menuItem.getItemId()) {
                    case R.id.friend:
                        addFriend();
                        break;
                    case R.id.shield_content:
                        shieldContent();
                        break;
                    case R.id.shield_user:
                        shieldUser();
                        break;
                    case R.id.report:
                        Bundle bundle = new Bundle();
                        // Report screen gets the vid as "id" and isVideo true.
                        bundle.putString("id", vid);
                        bundle.putBoolean("isVideo", true);
                        OpenActivityUtil.openActivity(mActivity, bundle, ReportActivity.class);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int i) {

            }
        }).object(this).show();
    }

    private void addFriend() {
        HashMap<String, Object> paramMap = new HashMap<>();
        // Friend request to the author; on success only a toast shows, and friend changes later
        // through the push event in onServiceEvent.
        paramMap.put("fuid", userID);
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.addFriend(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());

                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(getString(R.string.requestfriendsuc));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void shieldContent() {
        // Shield this video, tell the friend and player lists to refresh, then close the screen.
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("vid", vid);
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.shieldVideo(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(getString(R.string.shieldVideoSuccess));
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.friend.refresh", vid));
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.video.player.refresh", vid));
                        mActivity.finish();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void shieldUser() {
        HashMap<String, Object> paramMap = new HashMap<>();
        // Shield the author; two refresh events are sent but this screen stays open.
        paramMap.put("uid", userID);
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        httpPackaging.shieldUser(paramMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.shiled_success);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.user.friend.refresh", userID));
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.shield.user.player.refresh", userID));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void showDeleteDialog() {
        // The dialog is shown first; setContentView on its window replaces the default body, and
        // the method quietly returns if any expected view is missing.
        AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity).create();
        mAlertDialog.show();
        if (mAlertDialog.getWindow() == null) {
            return;
        }
        mAlertDialog.getWindow().setContentView(R.layout.pop_user);
        TextView tv_msg = (TextView) mAlertDialog.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) mAlertDialog.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) mAlertDialog.findViewById(R.id.btn_sure);
        if (tv_msg == null || btn_cancle == null || btn_sure == null) {
            return;
        }
        tv_msg.setText(getString(R.string.ok_delete));
        final AlertDialog finalMAlertDialog = mAlertDialog;
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also closes the drop-down the dialog came from.
                if (mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
                finalMAlertDialog.dismiss();
            }
        });
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteMyVideo may still refuse on the 24-hour rule.
                deleteMyVideo();
                finalMAlertDialog.dismiss();
            }
        });

    }


    /**
     * 刷新评论列表
     *
     * @param commentEntity
     */
    private void refereshComment(CommentEntity commentEntity) {
        // Duplicate check by comment id in showList; a new comment goes in front of both lists and
        // raises the count. E.g. ids [5,4] plus id 6 gives [6,5,4]; a second 6 is ignored.
        int id = commentEntity.getCommentID();
        boolean isContain = false;
        if (showList.size() != 0) {
            for (CommentEntity entity : showList) {
                if (id == entity.getCommentID()) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                showList.add(0, commentEntity);
                list.add(0, commentEntity);
                comments++;
            }
        } else {
            // Empty list: just add, no duplicate search needed.
            showList.add(commentEntity);
            list.add(commentEntity);
            comments++;
        }
        if (comments > 99) {
            tv_play_video_comment_count.setText("99+");
        } else if (comments <= 0) {
            tv_play_video_comment_count.setText("0");
        } else {
            tv_play_video_comment_count.setText("" + comments);
        }
        // Whole-list redraw after any insert.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 给标题部位弹出一个编辑的pop
     */
    private void showDownMenu() {
        // popView is inflated once, so whether the edit button shows is decided by cateID on the
        // first call only.
        if (null == popView) {
            popView = LayoutInflater.from(getActivity()).inflate(R.layout.video_info_pop_layout, null);
            Button editBtn = (Button) popView.findViewById(R.id.btn_edit);
            Button deleteBtn = (Button) popView.findViewById(R.id.btn_delete);
            //分享的视频不允许编辑
            if (cateID == 340574292L) {
                editBtn.setVisibility(View.GONE);
            } else {
                editBtn.setVisibility(View.VISIBLE);
            }
            editBtn.setOnClickListener(this);
            deleteBtn.setOnClickListener(this);
        }
        // Focusable and touchable outside: a tap elsewhere or back closes it.
        mDownMenuPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDownMenuPopupWindow.setAnimationStyle(R.style.videoinfo_popup_window_anim);
        mDownMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#500C2C5D")));
        mDownMenuPopupWindow.setFocusable(true);
        mDownMenuPopupWindow.setOutsideTouchable(true);
        // x is the screen width from MainApplication.Width; y is the title bar's laid-out height
        // (getHeight, not the measured one) plus the status bar.
        int right = MainApplication.Width;
        mTitleBar.measure(0, 0);
        int top = mTitleBar.getHeight();
        int statusBarHeight = PhoneUntil.getStatusBarHeight(mContext);
        top = top + statusBarHeight;
        mDownMenuPopupWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, right, top);
    }

    private void showEditPop() {
        // A new view each time, so the fields start empty rather than holding the current title.
        edit_pop_view = LayoutInflater.from(getActivity()).inflate(R.layout.video_info_edit_pop, null);
        et_title_video = (EditTextWithDel) edit_pop_view.findViewById(R.id.et_title_video);
        et_description_video = (EditTextWithDel) edit_pop_view.findViewById(R.id.et_description_video);
        radio_group = (RadioGroup) edit_pop_view.findViewById(R.id.radio_group);
        // The radio choice writes isVideoPrivacy at once, even if the dialog is later cancelled.
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.video_privacy) {
                    isVideoPrivacy = true;
                } else {
                    isVideoPrivacy = false;
                }
            }
        });
        // Buttons get null listeners here and real ones after show(); getButton only works after
        // show(), and a listener set directly on the button keeps the dialog open on invalid
        // input.
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setView(edit_pop_view)
                .setCancelable(false)
                .setTitle(R.string.title_edit_videoinfo)
                .setPositiveButton(R.string.lable_ok, null)
                .setNegativeButton(R.string.lable_cancel, null)
                .create();
        alertDialog.show();
        Button btn_confirm = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btn_cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no radio button is checked.
                if (radio_group.getCheckedRadioButtonId() == -1) {
                    ToastUtil.show(getString(R.string.setting_video_privacy));
                    return;
                }
                String title = et_title_video.getText().toString();
                String description = et_description_video.getText().toString();
                // Empty title is rejected; the description may be empty.
                if (title.equals("")) {
                    ToastUtil.show(getString(R.string.title_not_null));
                    return;
                }
                // Fields are set before the request, and editVideo's success handler shows them.
                VideoInfoFragment.this.title = title;
                VideoInfoFragment.this.description = description;
                editVideo(title, description, isVideoPrivacy);
                alertDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void showDeleteCommentPop(int positon, View twlayout) {
        // Inflated once; measure(0, 0) uses unspecified specs to get the popup's natural size.
        if (null == delete_comment_view) {
            delete_comment_view = LayoutInflater.from(getActivity()).inflate(R.layout.delete_comment_file, null);
            delete_comment_btn = (Button) delete_comment_view.findViewById(R.id.btn_comment_delete);
            delete_comment_btn.setOnClickListener(this);
        }
        delete_comment_view.measure(0, 0);
        int popHeight = delete_comment_view.getMeasuredHeight();
        int popWidth = delete_comment_view.getMeasuredWidth();
        int[] tmp = new int[2];
        // The row's on-screen position; only its y is used.
        twlayout.getLocationOnScreen(tmp);
        int x = MainApplication.Width;
        int y = tmp[1];
        // The tag tells onClick which showList entry to delete.
        delete_comment_btn.setTag(positon);
        mDeleteCommentPopWindow = new PopupWindow(delete_comment_view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mDeleteCommentPopWindow.setFocusable(true);
        mDeleteCommentPopWindow.setOutsideTouchable(true);
        mDeleteCommentPopWindow.setBackgroundDrawable(new ColorDrawable());
        mDeleteCommentPopWindow.setAnimationStyle(R.style.videoinfo_delete_comment_pop_style);
        // x = screen width + popup width; y = row top - popup height, placing it above the row.
        // E.g. row top 800 and popup height 120 give y 680.
        int deleteX = x + popWidth;
        int deleteY = y - popHeight;
        mDeleteCommentPopWindow.showAtLocation(twlayout, Gravity.NO_GRAVITY, deleteX, deleteY);
    }

    /**
     * 等待视频地址获取完成后通知开始播放
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a thread that polls every 1 ms until getVideoInfo's onNext sets
        // isGetVidUrlFinish. It then posts READY_TO_PLAY to the handler. Nothing clears the flag,
        // so after the first successful load a later resume posts the message almost at once. If
        // the info never loads, the thread keeps polling until the screen pauses.
        mWaitUrlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isGetVidUrlFinish) {
                        break;
                    }
                }
                handler.sendMessage(handler.obtainMessage(READY_TO_PLAY));
            }
        });
        mWaitUrlThread.start();
        // Starts the auto-rotate setting observer, paired with stopObserver in onStop.
        mRotationObserver.startObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops playback, the observer and the comment popup, and undoes the 0.5 dimming from the
        // comment click.
        myGSYPlayer.close();
        mRotationObserver.stopObserver();
        CommentUtil.hideComment();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1.0f;
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the player again when the view goes away.
        myGSYPlayer.close();
    }

    /**
     * 关闭popupwindow
     */
    private void closePop() {
        // Each popup still showing is dismissed and its reference cleared.
        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
            mDownMenuPopupWindow.dismiss();
            mDownMenuPopupWindow = null;
        }
        if (mDeleteCommentPopWindow != null && mDeleteCommentPopWindow.isShowing()) {
            mDeleteCommentPopWindow.dismiss();
            mDeleteCommentPopWindow = null;
        }

        if (mEditPopWindow != null && mEditPopWindow.isShowing()) {
            mEditPopWindow.dismiss();
            mEditPopWindow = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Popups closed, EventBus unregistered and the share helper released when the fragment
        // ends.
        closePop();
        EventBus.getDefault().unregister(this);
        ShareUtil.release();
    }


    @Override
    protected int setLayoutResouceId() {
        // Layout inflated for this fragment.
        return R.layout.fragment_play_video;
    }

    /**
     * 监听是否手机是否横屏竖屏的Observer
     */
    private class RotationObserver extends ContentObserver {
        /**
         * Resolver taken from the activity when the observer is built.
         */
        ContentResolver mResolver;

        public RotationObserver(Handler handler) {
            super(handler);
            mResolver = mActivity.getContentResolver();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Adds nothing to the base behavior when the setting changes.
            super.onChange(selfChange);
        }

        public void startObserver() {
            // Watches Settings.System.ACCELEROMETER_ROTATION, the auto-rotate switch; false means
            // changes under that URI's descendants are not reported.
            mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void stopObserver() {
            // Unregisters from the same resolver used in startObserver.
            mResolver.unregisterContentObserver(this);
        }
    }
}

/*
 * Shows one picture's detail screen. It fetches the picture's metadata by the id in the host
 * activity's intent and loads the image scaled to screen width. It then fills the title, author,
 * date, address and the like and comment counters. Comments are paged from the server ten at a
 * time: dealData merges each page into the cache list, while the adapter displays showList.
 * Pull-to-refresh asks for page one again, and reaching the bottom of the scroll area asks for the
 * next page. Likes, new comments, comment deletion, edits and picture deletion each call the HTTP
 * service and patch local counters and views once the server confirms. EventBus is registered in
 * initView and released in onDestroy; it brings comment-row clicks in and sends like, not-found
 * and deletion events out.
 */
package com.elmeto.ipdvhero.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.device.info.PictureDeviceInfoActivity;
import com.elmeto.ipdvhero.retrofit.bean.CommentListResBean;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.InfoResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.social.OtherActivity;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ShareUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.EditTextWithDel;
import com.elmeto.ipdvhero.view.ImageCircleView;
import com.elmeto.ipdvhero.view.MyRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

public class PictureInfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "PictureInfoFragment";

    private View edit_pop_view;
    private EditTextWithDel et_title_video;
    private EditTextWithDel et_description_video;
    private RadioGroup radio_group;
    /**
     * Set by the privacy radio buttons in the edit dialog and sent as "private" by editPicture; it
     * stays false until a button is chosen.
     */
    private boolean isPicPrivace;
    private View delete_comment_view;
    private Button delete_comment_btn;
    /**
     * Recreated on every showDeleteCommentPop call around the reused delete_comment_view; onClick
     * dismisses it once the delete request has started.
     */
    private PopupWindow mDeleteCommentPopWindow;


    /**
     * The comments on screen: this same list object is handed to CommentAdapter in initView, and
     * refereshComment and refreshCommentList edit it in place before calling notifyDataSetChanged.
     * Positions from click events and from the delete button's tag index into it.
     */
    private List<CommentEntity> showList = new ArrayList<>();
    private RelativeLayout rl_share;
    private RelativeLayout rl_like;
    private TextView tv_play_video_comment_count;
    private TextView tv_play_video_like_count;
    private IconicsImageView play_video_like;
    private RelativeLayout rl_comment;
    private ObservableScrollView scroll_part;
    private ImageCircleView icv_head_play_picture;
    private TextView tv_play_picture_name;
    private TextView tv_play_picture_date;
    private TextView tv_comment;
    private ImageView iv_picture;
    private TextView showload;

    private String picUrl;
    private String picTitle;
    private String picID;
    private String picDescription;
    private String address;
    private long timeCreated;
    private String timeString;
    /**
     * Author of the picture, set by getPicInfo; it stays null until that response arrives, which
     * is why the head click checks it before building its bundle.
     */
    private InfoResBean.InfoData.InfoUser userInfo;
    private String picBucket;
    private String picObject;
    private boolean isILike = false;
    /**
     * comments and likes start from the getPicInfo response and are then adjusted locally without
     * asking the server again: one up or down per like toggle, one up per added comment and one
     * down per deleted comment.
     */
    private int comments;
    private int likes;
    /**
     * likeStr and likeColor hold the icon name and color chosen from the like state; freshLike
     * pushes whatever they hold onto the like icon.
     */
    private String likeStr;
    private int likeColor;
    /**
     * isRefresh marks a pull-to-refresh request, isLoading a load-more in flight, and isLoadMore
     * that the current request came from loadMore. Every completion path in loadCommentData resets
     * all three to false.
     */
    private boolean isRefresh = false;
    private boolean isLoading = false;
    private boolean isLoadMore = false;
    /**
     * Next page for non-refresh requests: it starts at 1, loadMore raises it and a failed
     * load-more lowers it again; refresh requests ask for page 1 without touching it.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Value of the "groupName" extra, handed back in the deletion event only when it is non-empty.
     */
    private String timeKey;
    /**
     * Cache of every comment received, merged by dealData: a refresh prepends only unseen comments
     * and other loads append. Locally posted comments are also inserted at its head.
     */
    private List<CommentEntity> list = new ArrayList<>();
    /**
     * True only when the author id from getPicInfo equals the stored user id. It shows the title
     * bar menu and lets the user delete any comment, not just their own.
     */
    private boolean isMe = false;
    private String picSmall;
    private int type;
    private UserLoad userLoad;
    private CommonTitleBar mTitleBar;
    private PopupWindow mDownMenuPopupWindow;
    private View popView;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CommentAdapter mAdapter;
    private RecyclerView rv_play_picture_comment;


    /**
     * Passed to Picasso in getPicInfo. Picasso caches transformed bitmaps under a key that
     * includes key(), so that string must stay stable for cached results to be reused.
     */
    private Transformation transformation = new Transformation() {
        /**
         * 将传进来的图片按原宽高比缩放到屏幕宽度
         */
        @Override
        public Bitmap transform(Bitmap source) {
            //此delta代表屏幕宽度
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int delta = size.x;

            // A zero-width bitmap is returned untouched, so the height-to-width ratio below is
            // never computed with a zero divisor.
            if (source.getWidth() == 0) {
                return source;
            }

            if (source.getWidth() == delta) {
                //如果图片宽度与屏幕相同,直接返回原图
                return source;
            } else {
                /**
                 * 计算缩放比例
                 */
                double aspectRatio = source.getHeight() / (double) source.getWidth();
                int height = (int) (delta * aspectRatio);
                // A zero height, for instance a very wide image whose scaled height truncates
                // below 1, would make createScaledBitmap throw, so the source is kept instead.
                if (height != 0 && delta != 0) {
                    Bitmap result = Bitmap.createScaledBitmap(source, delta, height, false);
                    // Picasso expects a transformation that returns a new bitmap to recycle its
                    // input. Checking identity first avoids recycling the bitmap that is about to
                    // be returned.
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                } else {
                    return source;
                }
            }
        }

        @Override
        public String key() {
            return "square()";
        }
    };

    /**
     * Runs once the image request from getPicInfo finishes. The remaining text is filled only
     * here, so the detail area stays hidden behind the loading text until the image itself has
     * loaded. A failed image shows the failure text even though the metadata arrived.
     */
    private Callback callback = new Callback() {


        @Override
        public void onSuccess() {
            // Picasso may deliver after the fragment is detached, when getString would throw, so
            // both methods return early unless the fragment is still added.
            if(!isAdded()) return;
            showLoadSuccess();
            // A null or empty address hides the row; otherwise the label string is prefixed to it.
            if (TextUtils.isEmpty(address)) {
                tv_address.setVisibility(View.GONE);
            } else {
                tv_address.setText(getString(R.string.video_address) + address);
            }

            tv_play_picture_date.setText(timeString);
            tv_comment.setText(picDescription == null ? "" : picDescription);
            if(isAdded()){
                mTitleBar.setTitleTxt(picTitle == null ? getString(R.string.picturedetail) : picTitle);
            }
            setUserInfo();
        }

        @Override
        public void onError() {
            if(!isAdded()) return;
            showLoadFailed();
        }
    };
    private TextView tv_address;

    /**
     * Called only after the server confirms a deletion. The counter follows the same display rule
     * used elsewhere: 150 shows "99+", 0 or below shows "0", and 42 shows "42".
     */
    private void refreshCommentList(CommentEntity commentEntity) {
        comments--;

        if (tv_play_video_comment_count != null) {
            if (comments > 99) {
                tv_play_video_comment_count.setText("99+");
            } else if (comments <= 0) {
                tv_play_video_comment_count.setText("0");
            } else {
                tv_play_video_comment_count.setText(comments + "");
            }
        }

        // The entity was taken from showList in onClick, so removing it here drops that row before
        // the adapter is notified.
        showList.remove(commentEntity);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the like icon and count from likeStr, likeColor and likes without reading isILike,
     * so callers set those fields first. The null checks cover calls made before the views are
     * bound.
     */
    private void freshLike() {
        if (play_video_like != null) {
            play_video_like.setIcon(likeStr);
            play_video_like.setColor(likeColor);
        }
        if (tv_play_video_like_count != null) {
            if (likes > 99) {
                tv_play_video_like_count.setText("99+");
            } else if (likes <= 0) {
                tv_play_video_like_count.setText("0");
            } else {
                tv_play_video_like_count.setText(likes + "");
            }

        }

    }


    /**
     * Opens the owner menu below the title bar. The menu view is inflated once and reused, but
     * every call wraps it in a new PopupWindow; mDownMenuPopupWindow points at the latest one,
     * which the edit case and deletePicture dismiss.
     */
    private void showDownMenu() {
        if (popView == null) {
            popView = LayoutInflater.from(getActivity()).inflate(R.layout.video_info_pop_layout,null);
            Button btn_delete = (Button) popView.findViewById(R.id.btn_delete);
            Button btn_edit = (Button) popView.findViewById(R.id.btn_edit);
            btn_delete.setOnClickListener(this);
            btn_edit.setOnClickListener(this);
        }


        mDownMenuPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mDownMenuPopupWindow.setAnimationStyle(R.style.videoinfo_popup_window_anim);
        mDownMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#500C2C5D")));
        mDownMenuPopupWindow.setFocusable(true);
        mDownMenuPopupWindow.setOutsideTouchable(true);
        // The vertical offset adds the title bar's height to the status bar height (48 + 24 = 72
        // px, for example), measured from the window's top-left because of the TOP | LEFT gravity.
        final int margin_x = MainApplication.Width;
        mTitleBar.measure(0, 0);
        int barHeight = mTitleBar.getHeight();
        int statusHeight = PhoneUntil.getStatusBarHeight(mContext);
        final int margin_y = barHeight + statusHeight;
        mDownMenuPopupWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, margin_x, margin_y);
    }

    /**
     * Requires userInfo, which holds because this is called only from the image callback, after
     * getPicInfo has stored it. An empty icon URL shows the default head at once; a failed
     * download falls back to the same image.
     */
    private void setUserInfo() {
        if(TextUtils.isEmpty(userInfo.iconUrl)){
            icv_head_play_picture.setImageResource(R.drawable.def_head);
        }else {
            Picasso.with(mActivity).load(userInfo.iconUrl).error(R.drawable.def_head).into(icv_head_play_picture);
        }
        tv_play_picture_name.setText(userInfo.name);
    }

    /**
     * Called only for the picture's owner; the right button then passes clicks to this fragment's
     * onClick, where the title_right_area case opens showDownMenu.
     */
    private void showMePicUI() {
        mTitleBar.setRightButtonImg(R.drawable.add);
        mTitleBar.setRightBtnOnclickListener(this);
    }
    /**
     * showLoading, showLoadFailed and showLoadSuccess switch between the scroll content and the
     * single status text, leaving exactly one of the two visible.
     */
    private void showLoading(){
        scroll_part.setVisibility(View.GONE);
        showload.setVisibility(View.VISIBLE);
        showload.setText(getString(R.string.loading));
    }
    private void showLoadFailed(){
        scroll_part.setVisibility(View.GONE);
        showload.setVisibility(View.VISIBLE);
        showload.setText(getString(R.string.load_fail));
    }
    private void showLoadSuccess() {
        scroll_part.setVisibility(View.VISIBLE);
        showload.setVisibility(View.GONE);
    }
    /**
     * Binds the views, reads the picture id, group name and address from the host intent, and
     * starts the metadata and first comment requests. The intent must carry a Bundle under
     * "bundle"; a missing "id" becomes an empty string sent as pid.
     */
    @Override
    protected void initView() {

        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // initView from failing; onDestroy undoes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        userLoad = UserLoad.getInstance();
        // The application context is used for colors, the adapter and the status bar height, while
        // popups and dialogs are built from the activity.
        mContext = MainApplication.getContext();

        rl_like = (RelativeLayout)findViewById(R.id.rl_like);
        rl_share = (RelativeLayout)findViewById(R.id.rl_share);
        tv_play_video_comment_count = (TextView)findViewById(R.id.comment_count);
        tv_play_video_like_count = (TextView)findViewById(R.id.like_count);
        play_video_like = (IconicsImageView) findViewById(R.id.play_video_like);
        rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
        scroll_part = (ObservableScrollView) findViewById(R.id.scroll_part);
        ImageView goToFirst = (ImageView) findViewById(R.id.goto_first);
        scroll_part.setImgeViewOnClickGoToFirst(goToFirst);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_video_swpierefresh);
        icv_head_play_picture = (ImageCircleView) findViewById(R.id.icv_head_play_picture);
        tv_play_picture_name = (TextView) findViewById(R.id.tv_play_picture_name);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_address = (TextView) findViewById(R.id.tv_address);
        iv_picture = (ImageView) findViewById(R.id.iv_picture);
        showload = (TextView) findViewById(R.id.showload);
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_picture);
        tv_play_picture_date = (TextView) findViewById(R.id.tv_play_picture_date);
        rv_play_picture_comment = (RecyclerView) findViewById(R.id.rv_play_picture_comment);

        /**
         * 图片View的宽设为屏幕宽度
         */
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int delta = size.x;
        // Fixes the image view to the same screen width that the transformation scales bitmaps to.
        ViewGroup.LayoutParams lpImage = iv_picture.getLayoutParams();
        lpImage.width = delta;
        iv_picture.setLayoutParams(lpImage);

        Bundle bundlePicID = mActivity.getIntent().getBundleExtra("bundle");

        picID = bundlePicID.getString("id", "");
        timeKey = bundlePicID.getString("groupName");
        address = bundlePicID.getString("address");

        /**
         * 为了进行判断分页
         */
        list.clear();
        // Both requests start before the adapter exists. Their results are delivered through
        // observeOn on the main thread, which posts them to the looper, so they are handled after
        // initView has created mAdapter.
        getPicInfo();
        loadCommentData();
        mAdapter = new CommentAdapter(mContext, showList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_play_picture_comment.setLayoutManager(linearLayoutManager);
        rv_play_picture_comment.setHasFixedSize(true);
        // Nested scrolling is off, so the list moves with scroll_part instead of on its own; the
        // bottom of scroll_part is what triggers load-more in setListener.
        rv_play_picture_comment.setNestedScrollingEnabled(false);
        rv_play_picture_comment.setAdapter(mAdapter);

    }

    /**
     * Receives click events posted with a MyRelativeLayout.ClickBean for a comment row. The delete
     * popup is offered only when the viewer owns the picture or wrote that comment; other events
     * are ignored.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent eventBusEvent) {
        String event = eventBusEvent.getEvent();
        switch (event) {
            case "com.elmeto.ipdvhero.myrelativelayout.click.x":
                if (showList.size() <= 0) {
                    return;
                }

                // Any failure, such as an extra of another type or a position past the end of
                // showList, is caught and the click is dropped.
                try {
                    MyRelativeLayout.ClickBean clickBean = (MyRelativeLayout.ClickBean) eventBusEvent.getExtra();
                    int position = clickBean.getPosition();
                    View itemView = clickBean.getView();
                    CommentEntity commentEntity = showList.get(position);
                    String id = commentEntity.getCommenterID();
                    // Example: on someone else's picture, a comment whose commenter id equals the
                    // stored user id still gets the popup, but a stranger's comment does not.
                    if (isMe || id.equals(PreferencesUtil.getUserId())) {
                        showDeleteCommentPop(position, itemView);
                    }

                } catch (Exception e) {

                }

                break;

            default:
                break;
        }
    }

    /**
     * @param curr 应该是要删除的位置
     */
    private void showDeleteCommentPop(int curr, View itemView) {
        // The popup is placed from the row's on-screen top edge. With the row at y = 800 and a
        // measured popup height of 120, it opens at y = 680, directly above the row.
        int[] commentAreaPosi = new int[2];
        itemView.getLocationOnScreen(commentAreaPosi);
        if (delete_comment_view == null) {
            delete_comment_view = LayoutInflater.from(getActivity()).inflate(R.layout.delete_comment_file,null);
            delete_comment_btn = (Button) delete_comment_view.findViewById(R.id.btn_comment_delete);
            delete_comment_btn.setOnClickListener(this);
        }
        // measure(0, 0) passes UNSPECIFIED specs, which gives the view's natural size before it is
        // attached; the offsets below need that size.
        delete_comment_view.measure(0,0);
        int height = delete_comment_view.getMeasuredHeight();
        int width = delete_comment_view.getMeasuredWidth();
        int margin_y = commentAreaPosi[1] - height;
        int margin_x = MainApplication.Width + width;
        // The position travels to onClick on the button's tag, and onClick looks the comment up in
        // showList again when the button is pressed.
        delete_comment_btn.setTag(curr);
        mDeleteCommentPopWindow = new PopupWindow(delete_comment_view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mDeleteCommentPopWindow.setFocusable(true);
        mDeleteCommentPopWindow.setOutsideTouchable(true);
        mDeleteCommentPopWindow.setAnimationStyle(R.style.videoinfo_delete_comment_pop_style);
        mDeleteCommentPopWindow.showAtLocation(itemView,Gravity.NO_GRAVITY,margin_x,margin_y);
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_picture;
    }

    /**
     * Skipped while a load-more is in flight. Otherwise loadCommentData asks for page 1, and
     * dealData, seeing isRefresh, merges only unseen comments.
     */
    private void refreshData(){
        if(isLoading) return;
        isRefresh = true;
        loadCommentData();
    }

    /**
     * Marks the request as load-more and in flight, then asks for the next page; onError steps
     * page back again, but an empty page leaves it raised.
     */
    private void loadMore(){
        isLoadMore = true;
        isLoading = true;
        page++;
        loadCommentData();
    }

    /**
     * Fetches the picture's metadata by pid and fills the counters and the like icon right away.
     * It then starts the image load, whose callback fills the remaining text. A response without
     * data, or with an empty URL, is treated as a missing picture.
     */
    private void getPicInfo() {
        showLoading();
        HashMap<String, Object> map = new HashMap<>();
        map.put("pid",picID);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getPicInfo(map)
                .compose(this.<InfoResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<InfoResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        showLoadFailed();
                    }

                    @Override
                    public void onNext(InfoResBean response) {

                        // A missing picture shows a toast, posts the not-exist event carrying
                        // picID and closes the host activity; no field is filled.
                        if (response.data == null) {
                            ToastUtil.show(R.string.picture_not_exist);
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picinfo.picture.noexist",picID));
                            mActivity.finish();
                            return;
                        }
                        picUrl = response.data.url;
                        timeCreated = response.data.time;
                        timeString = TimeUtils.time(timeCreated);
                        userInfo = response.data.user;
                        picTitle = response.data.title;
                        picDescription = response.data.description;
                        picBucket = response.data.bucket;
                        picObject = response.data.object;
                        isILike = response.data.ilike;
                        comments = response.data.comments;
                        likes = response.data.likes;
                        picSmall = response.data.small;
                        type = response.data.type;
                        // Reset before the owner check below, so it reflects only the current
                        // response.
                        isMe = false;
                        int product = response.data.product;
                        if(LogUtils.DEBUG){
                                Log.e(TAG, "onNext: product = " + product );
                        }
                        // The icon mirrors the server's ilike flag: the filled heart in red when
                        // liked, otherwise the outline heart in gray.
                        if (isILike) {
                            likeStr = getString(R.string.faw_heart);
                            likeColor = ContextCompat.getColor(mContext,R.color.md_red_700);
                        } else {
                            likeStr = getString(R.string.faw_heart_o);
                            likeColor = ContextCompat.getColor(mContext,R.color.gray);
                        }
                        play_video_like.setIcon(likeStr);
                        play_video_like.setColor(likeColor);

                        if (comments > 99) {
                            tv_play_video_comment_count.setText("99+");
                        } else if (comments <= 0) {
                            tv_play_video_comment_count.setText("0");
                        } else {
                            tv_play_video_comment_count.setText(comments + "");
                        }

                        if (likes > 99) {
                            tv_play_video_like_count.setText("99+");
                        } else if (likes <= 0) {
                            tv_play_video_like_count.setText("0");
                        } else {
                            tv_play_video_like_count.setText(likes + "");
                        }

                        if(TextUtils.isEmpty(picUrl)){
                            ToastUtil.show(R.string.picture_not_exist);
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picinfo.picture.noexist",picID));
                            mActivity.finish();
                        }else{
                            // Ownership comes from comparing the author id with the stored user
                            // id; only the owner gets the title bar menu.
                            if (userInfo.id.equals(PreferencesUtil.getUserId())) {
                                isMe = true;
                                showMePicUI();
                            }

                            // The bitmap goes through transformation, and callback then ends the
                            // loading state and fills the text.
                            Picasso.with(mActivity).load(picUrl).transform(transformation).into(iv_picture,callback);
                        }

                    }


                });
    }

    /**
     * Sends the title, description and privacy that showEditPop has already stored in the fields.
     * On success the title bar and description show those values; on error only the server message
     * is shown.
     */
    private void editPicture() {

        HashMap<String, Object> map = new HashMap<>();
        map.put("pid",picID);
        map.put("private",isPicPrivace);
        map.put("description",picDescription);
        map.put("title",picTitle);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).updatePicInfo(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean response) {
                        mTitleBar.setTitleTxt(picTitle);
                        tv_comment.setText(picDescription);
                        ToastUtil.show(getString(R.string.save_success));
                    }

                });
    }

    /**
     * Reached only through the confirm dialog opened from the owner menu, so mDownMenuPopupWindow
     * has been created by then.
     */
    private void deletePicture() {

        if (mDownMenuPopupWindow.isShowing()) {
            mDownMenuPopupWindow.dismiss();
        }

        // Developers skip the age rule. For others, pictures of type 3 or type 1 less than
        // 86,400,000 (24 hours in milliseconds) past timeCreated on the millisecond clock are
        // refused, each type with its own message. For example, 3,600,000 elapsed is refused and
        // 90,000,000 is allowed.
        if (!PreferencesUtil.isDeveloper()) {
            if (type == 3 && System.currentTimeMillis() - timeCreated < 24 * 60 * 60 * 1000) {
                ToastUtil.show(R.string.del_pic_not_permission);
                return;
            }

            if (type == 1 && System.currentTimeMillis() - timeCreated < 24 * 60 * 60 * 1000) {
                ToastUtil.show(R.string.del_pic_not_permission_other);
                return;
            }
        }


        // The spinner appears before the request and is hidden on both success and error.
        showDeleteLoading();

        HashMap<String, Object> map = new HashMap<>();
        // The body is {"photos": [ {bucket, object, pid} ]}: a list holding only this picture.
        List<HashMap<String, Object>> photos = new ArrayList<>();

        HashMap<String, Object> mapItem = new HashMap<>();
        mapItem.put("bucket",picBucket);
        mapItem.put("object",picObject);
        mapItem.put("pid",picID);
        photos.add(mapItem);


        map.put("photos",photos);

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).deletePhotos(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                        hideDeleteLoading();
                    }

                    @Override
                    public void onNext(ResBean response) {
                        hideDeleteLoading();
                        // The deletion event carries an Intent with "delete_pid" and, when known,
                        // "groupName". After posting it, the local message records for this id are
                        // deleted and the activity closes.
                        Intent picIntent = new Intent();
                        picIntent.putExtra("delete_pid",picID);
                        if (!TextUtils.isEmpty(timeKey)) {
                            picIntent.putExtra("groupName",timeKey);
                        }
                        userLoad.getmMessageInfoDao().deletedByObjectID(picID);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.pictureinfo.delete.picture",picIntent));
                        mActivity.finish();
                    }


                });
    }

    /**
     * Requests one page of comments: page 1 for a refresh, otherwise the current page, always with
     * page size 10. Each response is turned into CommentEntity objects and merged by dealData.
     */
    private void loadCommentData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("pid",picID);
        if(isRefresh){
            map.put("page",1);
        }else {
            map.put("page", page);
        }
        map.put("page-size",pageSize);

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getPictureCommentList(map)
                .compose(this.<CommentListResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<CommentListResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // The flags are cleared on failure so a later scroll or pull can try
                        // again; a failed load-more steps page back so the same page is retried.
                        if (isLoadMore) {
                            page--;
                        }
                        isRefresh = false;
                        isLoading = false;
                        isLoadMore = false;

                    }

                    @Override
                    public void onNext(CommentListResBean response) {
                        List<CommentEntity> currCommentList = new ArrayList<>();
                        List<CommentListResBean.CommentMsg> datas = response.data;
                        // An empty page ends the request without touching either list; after a
                        // load-more the adapter's load state is set to 1.
                        if (datas.size() == 0) {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (isLoadMore) {
                                mAdapter.setLoadState(1);
                            }
                            isRefresh = false;
                            isLoading = false;
                            isLoadMore = false;
                            return;
                        }
                        for (CommentListResBean.CommentMsg data : datas) {
                            CommentEntity commentEntity = new CommentEntity();
                            String commentIcon = data.iconUrl;
                            String commentId = data.name;
                            String comment = data.comment;
                            String time = TimeUtils.time(data.time);
                            int id = data.id;
                            String commenterID = data.uid;
                            // A random number from 0 to 999 is appended to the icon URL as a
                            // query, so the URL string varies between loads; for example icon.png
                            // becomes icon.png?417.
                            int iconNum = new Random().nextInt(1000);
                            commentEntity.setComment(comment);
                            commentEntity.setDate(time);
                            commentEntity.setHeadPath(commentIcon + "?" + iconNum);
                            commentEntity.setName(commentId);
                            commentEntity.setCommentID(id);
                            commentEntity.setCommenterID(commenterID);
                            currCommentList.add(commentEntity);
                        }
                        dealData(currCommentList);
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        isRefresh = false;
                        isLoading = false;
                        isLoadMore = false;
                    }


                });
    }

    /**
     * The server answers with the new like state, and the local count moves by one in that
     * direction instead of being reloaded. For example, 99 becomes 100 and the counter shows
     * "99+". A refresh event carrying picID is posted on success.
     */
    private void likePicture() {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        HashMap<String, Object> map = new HashMap<>();
        map.put("pid",picID);
        instance.likePicture(map)
                .compose(this.<LikeResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LikeResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                        // On failure isILike is cleared, but likeStr, likeColor and likes are left
                        // as they were, so freshLike redraws the previous icon and count.
                        isILike = false;
                        freshLike();

                    }

                    @Override
                    public void onNext(LikeResBean likeResBean) {
                        if (!likeResBean.data.ilike) {
                            likeStr = getString(R.string.faw_heart_o);
                            likeColor = ContextCompat.getColor(mContext,R.color.gray);
                            likes--;
                            isILike = false;
                        } else {
                            likeStr = getString(R.string.faw_heart);
                            likeColor = ContextCompat.getColor(mContext,R.color.md_red_700);
                            likes++;
                            isILike = true;
                        }
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picture.like.need.refresh",picID));
                        freshLike();
                    }


                });
    }


    /**
     * Deletes by the comment's server id; the row and the counter change only after the server
     * confirms, through refreshCommentList.
     */
    private void deleteComment(final CommentEntity commentEntity) {

        int commentID = commentEntity.getCommentID();
        HashMap<String, Object> map = new HashMap<>();
        map.put("cid",commentID);

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).deletePictureComment(map)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean response) {
                        refreshCommentList(commentEntity);
                    }


                });
    }

    /**
     * Releases the share helper and unregisters from EventBus, balancing the registration made in
     * initView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareUtil.release();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void dealData(List<CommentEntity> list) {
        List<CommentEntity> newComments = new ArrayList<>();

        // The first response fills the cache and is shown whole. After that, non-refresh pages are
        // appended.
        if (this.list.size() != 0) {
            if (isRefresh) {
                // Only the first itemCount cached comments are compared: the size of showList,
                // capped at pageSize. Example: with cache ids [20..11], a refresh returning [21,
                // 20..12] finds only 21 new, and 21 is prepended.
                int itemCount = showList.size() < pageSize ? showList.size() : pageSize;
                // subList is a view backed by this.list, so the prepend waits until the loop ends;
                // a structural change to the list while the view is still being read would
                // invalidate it.
                List<CommentEntity> subList = this.list.subList(0, itemCount);
                for (CommentEntity newItem : list) {
                    boolean isExist = false;
                    // search the cached comments from their end for the same comment
                    for (int index = subList.size() - 1; index >= 0; index--) {
                        if (subList.get(index).getCommentID() == newItem.getCommentID()) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        newComments.add(newItem);
                    }
                }
                this.list.addAll(0, newComments);

            } else {
                this.list.addAll(list);
            }

        } else {
            // First load: everything is cached and counts as new.
            this.list.addAll(list);
            newComments.addAll(list);
        }

        // A refresh hands the adapter only the comments not cached before; a normal load hands it
        // the new page together with the page number.
        if (isRefresh) {
            mAdapter.refreshData(newComments);
        } else {
            mAdapter.addData(list, page);
        }
    }


    /**
     * Wires scrolling, refresh, image, head, title bar and comment-row clicks. It uses mAdapter,
     * so initView must have created the adapter first.
     */
    @Override
    protected void setListener() {
        rv_play_picture_comment.setNestedScrollingEnabled(false);
        scroll_part.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // canScrollVertically(-1) reports content above and (1) content below. Content
                // that fits entirely returns early, so a short list never starts a load-more.
                // Reaching the bottom of a longer one does, unless a refresh or another load is
                // running; the adapter's load state is set to 0 first.
                boolean canScrollTop = scroll_part.canScrollVertically(-1);
                boolean canScrollBottom = scroll_part.canScrollVertically(1);

                if (!(canScrollTop || canScrollBottom)) {
                    return;
                }

                if(canScrollBottom){
                    //no op
                }else{
                    if(isRefresh){
                        return;
                    }
                    if(!isLoading){
                        mAdapter.setLoadState(0);
                        loadMore();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                refreshData();
            }
        });

        iv_picture.setOnClickListener(this);
        icv_head_play_picture.setOnClickListener(this);
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        // Tapping a row's head opens that commenter's profile with their id as "fid"; taps on the
        // comment body do nothing here.
        mAdapter.setOnItemOnClickListener(new CommentAdapter.OnItemOnClickListener() {
            @Override
            public void onHeadViewClick(View view, int position) {
                Bundle bundle = new Bundle();
                bundle.putString("fid",showList.get(position).getCommenterID());
                OpenActivityUtil.openActivity(mActivity,bundle, OtherActivity.class);

            }

            @Override
            public void onCommentPartClick(MyRelativeLayout commentView, int position) {
            }
        });
        rl_comment.setOnClickListener(this);
        rl_like.setOnClickListener(this);
        rl_share.setOnClickListener(this);

    }

    /**
     * Handed to CommentUtil.showComment. It receives the server reply for a newly posted comment
     * and builds a CommentEntity the same way loadCommentData does, including the random query on
     * the icon URL.
     */
    private CommentUtil.UpdateCommentInterface mCommentInterface = new CommentUtil.UpdateCommentInterface() {
        @Override
        public void updateComment(CommentResBean response) {

            CommentResBean.CommentInfo commentInfo = response.data;
            CommentEntity mCommentEntity = new CommentEntity();
            String commenterID = commentInfo.uid;
            String commentName = commentInfo.name;
            String newCommentIconPath = commentInfo.iconUrl;
            String commentTimeStamp = TimeUtils.time(commentInfo.time);
            String newCommentContent = commentInfo.comment;
            int commentID = commentInfo.id;
            int createdTime = new Random().nextInt(1000);
            mCommentEntity.setCommenterID(commenterID);
            mCommentEntity.setComment(newCommentContent);
            mCommentEntity.setCommentID(commentID);
            mCommentEntity.setName(commentName);
            mCommentEntity.setHeadPath(newCommentIconPath + "?" + createdTime);
            mCommentEntity.setDate(commentTimeStamp);
            refereshComment(mCommentEntity);

        }
    };

    /**
     * Inserts the comment at the top of both showList and the cache unless one with the same id is
     * already shown, and raises the counter only when it inserts. For example, 5 becomes 6 for a
     * new id and stays 5 for a duplicate.
     */
    private void refereshComment(CommentEntity commentEntity) {

        int commentID = commentEntity.getCommentID();
        if (showList.size() != 0) {
            Iterator<CommentEntity> iterator = showList.iterator();
            boolean isExist = false;
            while (iterator.hasNext()) {
                int itemId = iterator.next().getCommentID();
                if (commentID == itemId) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                showList.add(0, commentEntity);
                list.add(0, commentEntity);
                comments++;
            }
        } else {
            showList.add(commentEntity);
            list.add(commentEntity);
            comments++;
        }

        if (comments > 99) {
            tv_play_video_comment_count.setText("99+");
        } else if (comments <= 0) {
            tv_play_video_comment_count.setText("0");
        } else {
            tv_play_video_comment_count.setText(comments + "");
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Single handler for every view wired to this fragment, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                showAskDeleteDialog();
                break;

            case R.id.btn_edit:
                if(mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()){
                    mDownMenuPopupWindow.dismiss();
                }
                showEditPop();
                break;

            case R.id.title_right_area:
                showDownMenu();
                break;

            case R.id.rl_comment:
                // The author's remark, when non-empty, is shown instead of the name. Opening the
                // comment popup dims the window to half alpha, and the dismiss listener, or
                // onStop, sets it back to 1. The listener is attached to CommentUtil.mPopWindow
                // after showComment, so it relies on that call having created the popup.
                final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                String temp = TextUtils.isEmpty(userInfo.remark) ? userInfo.name : userInfo.remark;

                CommentUtil.showComment(mActivity,this,temp,picID, mCommentInterface,null, R.layout.fragment_track_layout, 2);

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

            case R.id.btn_comment_delete:
                // The tag holds the showList position stored in showDeleteCommentPop; the popup
                // closes right away while the delete request runs.
                int tagPisition = (int) v.getTag();
                CommentEntity commentEntity = showList.get(tagPisition);
                deleteComment(commentEntity);
                if (mDeleteCommentPopWindow.isShowing()) {
                    mDeleteCommentPopWindow.dismiss();
                }

                break;

            case R.id.rl_like:
                likePicture();
                break;

            case R.id.rl_share:
                ShareUtil.initShareAction(mActivity,picTitle,picDescription,picUrl,picSmall,true);
                break;

            // The viewer gets the URL both as "PICINFOPATH" and as the only entry of the
            // "connection" list.
            case R.id.iv_picture:
                Bundle bundle = new Bundle();
                bundle.putString("PICINFOPATH",picUrl);
                ArrayList<String> list = new ArrayList<String>();
                list.add(picUrl);
                bundle.putStringArrayList("connection",list);
                OpenActivityUtil.openActivity(mActivity, bundle, PictureDeviceInfoActivity.class);
                break;

            case R.id.icv_head_play_picture:
                // Before getPicInfo has answered, userInfo is null and the profile opens with a
                // null bundle.
                Bundle userBundle = null;
                if (userInfo != null) {
                    userBundle = new Bundle();
                    userBundle.putString("fid",userInfo.id);
                }
                OpenActivityUtil.openActivity(mActivity,userBundle,OtherActivity.class);
                break;

            default:
                break;
        }
    }

    /**
     * AlertDialog installs its own content when first shown, so the custom layout goes onto its
     * window only after show(). If any of the three views is missing, the dialog stays open
     * without handlers.
     */
    private void showAskDeleteDialog() {
        final AlertDialog deleteDialog = new AlertDialog.Builder(mActivity).create();
        deleteDialog.show();
        if(deleteDialog.getWindow() == null) return;
        deleteDialog.getWindow().setContentView(R.layout.pop_user);
        TextView tv_msg = (TextView) deleteDialog.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) deleteDialog.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) deleteDialog.findViewById(R.id.btn_sure);
        if (tv_msg != null && btn_cancle != null && btn_sure != null) {
            tv_msg.setText(getString(R.string.ok_delete_pic));
            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });

            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePicture();
                    deleteDialog.dismiss();
                }
            });
        }
    }

    /**
     * Created once and reused. Touches outside cannot close it, so it stays up until
     * hideDeleteLoading.
     */
    private void showDeleteLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.pic_deleteing));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideDeleteLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Hides any open comment popup and restores full window alpha, so the window is not left
     * dimmed.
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
     * Builds a new edit dialog each time. Builder buttons dismiss the dialog on click, so the
     * positive button's listener is replaced after show() (getButton only returns the button once
     * shown); the dialog then stays open while validation fails.
     */
    private void showEditPop() {
        edit_pop_view = LayoutInflater.from(getActivity()).inflate(R.layout.video_info_edit_pop,null);
        et_title_video = (EditTextWithDel) edit_pop_view.findViewById(R.id.et_title_video);
        et_description_video = (EditTextWithDel)edit_pop_view.findViewById(R.id.et_description_video);
        radio_group = (RadioGroup) edit_pop_view.findViewById(R.id.radio_group);

        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.video_privacy){
                    Log.e(TAG, "onCheckedChanged: privacy" );
                    isPicPrivace = true;
                }else{
                    Log.e(TAG, "onCheckedChanged: public");
                    isPicPrivace = false;
                }
            }
        });

        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setView(edit_pop_view)
                .setCancelable(false)
                .setTitle(R.string.title_edit_videoinfo)
                .setPositiveButton(R.string.lable_ok,null)
                .setNegativeButton(R.string.lable_cancel,null)
                .create();
        alertDialog.show();

        Button buton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buton2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Two checks guard the request: a privacy choice (-1 means no radio button is
                // checked) and a non-empty title. The fields are assigned before the title check,
                // so editPicture sends exactly what was typed.
                if (radio_group.getCheckedRadioButtonId() == -1) {
                    ToastUtil.show(getString(R.string.setting_video_privacy));
                    return;
                }

                picTitle = et_title_video.getText().toString();
                picDescription = et_description_video.getText().toString();

                if (picTitle.equals("")) {
                    ToastUtil.show(getString(R.string.title_not_null));
                    return;
                }

                editPicture();
                alertDialog.dismiss();
            }
        });

        buton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Returns false for every key, so nothing is reported as handled here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }


}

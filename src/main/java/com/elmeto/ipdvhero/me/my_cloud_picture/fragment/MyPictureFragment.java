/*
 * Shows the signed-in user's cloud pictures as date groups in a RecyclerView and lets the user
 * select and delete them. Pages of up to 18 entries come from HttpPackaging.getPhotos.
 * createNewData turns each entry into a PictureFile and drops entries with no width or height.
 * dealData merges the pictures into adapter rows, where each header bean is followed by one child
 * bean holding that date's pictures. An EventBus event switches edit mode on and off; in edit mode
 * the selection counters drive a bottom bar, whose delete button sends deletePhotos and then
 * prunes the rows and the local database records. page, isRefresh and isLoadMore are shared
 * between the load methods and decide how each response is handled.
 */
package com.elmeto.ipdvhero.me.my_cloud_picture.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.BelnoVia.bean.MessageInfoDao;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obsalor.AppRedDotUtil;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.me.my_cloud_picture.adapter.MyAdapter;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureGroupBean;
import com.elmeto.ipdvhero.message.MyCommentActivity;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.bean.VideoListResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.elmeto.ipdvhero.view.MyRefreshLayout;
import com.elmeto.ipdvhero.wxapi.MainFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the click listener for the new-message banner and, once the bottom bar is inflated, for
 * its select-all and delete controls. The adapter's data list is the only copy of the displayed
 * pictures, and every method here edits it in place.
 */
public class MyPictureFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MyPictureFragment";

    private MyLoadingView myLoadingView;
    /**
     * Inflated on the first entry into edit mode; after that it is only shown or hidden through
     * its visibility.
     */
    private ViewStub mBttomViewStub;
    private TextView mWarningTextView;
    private MyRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private UserLoad mUserLoad;
    private MyAdapter mAdapter;

    // 删除图片布局
    private TextView mSelectNum, mSelectAll;
    /**
     * Stays null until the bottom ViewStub is inflated, and setBtnDeleteBackground uses it without
     * a null check, so it is only called once edit mode has been entered.
     */
    private Button mDeleteButton;

    /**
     * 0 means the first page has not been requested yet; onPageChanged sets it to 1, loadMore adds
     * one before requesting, and a failed load-more takes that step back.
     */
    private int page = 0;
    /**
     * Together with isLoadMore this picks the branch in the load callbacks: both false means the
     * first full-screen load. Both are cleared at the end of every response.
     */
    private boolean isRefresh = false;
    // Number of entries the server returned for the last page, before filtering.
    private int rawPageSize = 0;
    private boolean isLoadMore = false;
    private boolean isEdit = false;
    // 选中要删除的图片数量
    private int slectedCount = 0;
    /**
     * Decides whether the select-all control selects everything or clears the selection, and which
     * label it shows.
     */
    private boolean isSelectedAll = false;
    /**
     * Created on the first tap of the delete button and filled there with the selected pictures;
     * the delete callbacks read this same list.
     */
    private List<PictureFile> deletePics;

    private TextView warning_text_msg;

    // 上传图片后置为true
    private boolean isNeedRefresh = false;

    /**
     * Set through setMainFragment; onPageChanged and the load callbacks call it without a null
     * check, so it has to be assigned before the first page is loaded.
     */
    private MainFragment mainFragment;

    //记录第一次数据为空
    private boolean isFirstNoMoreData = false;

    public void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    /**
     * Created on first use and then reused for every later delete.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Restyled on every call. It cannot be dismissed by a touch outside it, so it stays up until a
     * delete callback or onDestroyView hides it.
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

    /**
     * Works even if the dialog was never created, which lets onDestroyView call it
     * unconditionally.
     */
    private void hideDeleteLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 删除成功后, 从列表中移除已删除的图片, 空分组连同其标题一并移除, 并同步删除数据库记录;
     */
    private void refreshAfterDeletePics() {
        // With nothing queued, the rows, the database and edit mode are all left as they are.
        if (deletePics.size() == 0) return;
        MessageInfoDao dao = mUserLoad.getmMessageInfoDao();

        // Rows to drop are gathered here and removed after the loop, because removing from the
        // list inside the for-each loop would break the iteration.
        List<PictureGroupBean> dList = new ArrayList<>();
        List<PictureGroupBean> list = mAdapter.getData();

        for (PictureGroupBean groups : list) {
            //判断是不是head
            if (!groups.isHeader) {
                // A child bean's t holds that date's pictures; header beans carry only the header
                // text.
                List<PictureFile> value = (List<PictureFile>) groups.t;
                // Pictures are matched by id, so each queued picture is searched for in every
                // group.
                for (PictureFile p : deletePics) {
                    PictureFile delete = null;
                    boolean isContain = false;
                    for (PictureFile v : value) {
                        if (v.getId().equals(p.getId())) {
                            delete = v;
                            isContain = true;
                            break;
                        }
                    }

                    if (isContain) {
                        value.remove(delete);
                    }
                }

                // 当图片为空时，把当前分组和上一分组移除
                if (value.size() == 0) {
                    // Relies on each child bean sitting directly after its header. For example, in
                    // [H1, C1, H2, C2], when C2 empties, indexOf gives 3, so H2 at index 2 is
                    // queued along with C2.
                    PictureGroupBean lastBean = list.get(list.indexOf(groups) - 1);
                    dList.add(groups);
                    if (!dList.contains(lastBean)) {
                        dList.add(lastBean);
                    }
                }
            }
        }

        // Both the emptied child beans and their headers leave the adapter's list in one call.
        mAdapter.getData().removeAll(dList);

        for (PictureFile pictureFile : deletePics) {
            // Removes the matching local message records by picture id, so they do not outlive the
            // deleted pictures.
            dao.deletedByObjectID(pictureFile.getId());
        }

        // A successful delete ends edit mode, which hides the bottom bar and turns refresh and
        // load-more back on.
        isEdit = false;
        deletePics.clear();
        updateEditView(isEdit);

        // 刷新数据
        mAdapter.notifyDataSetChanged();

        // getOldDataSize counts date groups, so 0 means no picture rows are left. page goes back
        // to 1, the value a first load uses.
        if (getOldDataSize() == 0) {
            showAlertMessage(getString(R.string.no_more_data));
            page = 1;//重置page
        }

        //刷新homefragment删除视频
        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.videos.delete"));
    }

    /**
     * Returns the number of child beans, that is date groups, not pictures: for [H1, C1, H2, C2]
     * it gives 4 − 2 = 2.
     */
    private int getOldDataSize() {
        List<PictureGroupBean> list = mAdapter.getData();
        int oldDataSize = list.size();
        for (PictureGroupBean groups : list) {
            //判断是不是head
            if (groups.isHeader) {
                oldDataSize -= 1;
            }
        }
        return oldDataSize;
    }

    /**
     * After a failed delete the pictures stay in the list and edit mode stays on, but every
     * selection is cleared and the counter, label and button are reset.
     */
    private void refreshAfterDeleteFailed() {
        slectedCount = 0;

        List<PictureGroupBean> list = mAdapter.getData();

        for (PictureGroupBean groups : list) {

            //判断是不是head
            if (!groups.isHeader) {
                List<PictureFile> value = (List<PictureFile>) groups.t;
                for (PictureFile pictureFile : value) {
                    //判断是否被选择
                    if (pictureFile.isSelected()) {
                        pictureFile.setSelected(false);
                    }
                }
            }
        }
        // 刷新数据
        mAdapter.notifyDataSetChanged();

        deletePics.clear();
        // mDeleteButton is present here because this path only starts from the bottom bar's delete
        // button.
        setBtnDeleteBackground(slectedCount);
        mSelectNum.setText(slectedCount + "");

        mSelectAll.setText(getString(R.string.all_selected));
        isSelectedAll = false;

    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.my_picture_fragment_layout;
    }

    /**
     * Runs before setListener, so the adapter and views exist before any listener is attached to
     * them.
     */
    @Override
    protected void initView() {

        // The isRegistered check avoids a second registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        myLoadingView = ((MyLoadingView) findViewById(R.id.my_loading_view));
        mBttomViewStub = (ViewStub) findViewById(R.id.bottom_view_stub);
        mSwipeRefreshLayout = (MyRefreshLayout) findViewById(R.id.srl_other_picture);
        mRecyclerView = (RecyclerView) findViewById(R.id.groupRecyclerView);
        mWarningTextView = (TextView) findViewById(R.id.warning_text);
        // The swipe layout's own load-more is turned off; paging is handled by the adapter's
        // load-more listener set in setListener.
        mSwipeRefreshLayout.setLoadmoreEnable(false);
        mSwipeRefreshLayout.setRefreshEnable(true);

        warning_text_msg = ((TextView) findViewById(R.id.warning_text_msg));
        warning_text_msg.setOnClickListener(this);

        mUserLoad = UserLoad.getInstance();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        //防止刷新闪烁
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        List<PictureGroupBean> mList = new ArrayList<>();
        // The adapter is built on an empty list that dealData and the delete paths then change
        // through getData().
        mAdapter = new MyAdapter(R.layout.my_picture_item_layout, R.layout.my_picture_head_layout, mList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setActivity(mActivity);

        // The upload flag is cleared when the view is built.
        if (isNeedRefresh) {
            isNeedRefresh = false;
        }
    }

    @Override
    protected void setListener() {

        //下拉刷新
        mSwipeRefreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {
            @Override
            public void onRefresh() {
                mWarningTextView.setVisibility(View.GONE);
                // The warning text is hidden first so a previous error does not stay on screen
                // while the new request runs.
                refresh();
            }

            // 暂时不做上拉刷新;
            @Override
            public void onLoading() {

            }

            //下拉头部动态调整文字
            @Override
            public void onRefreshPulStateChange(float v, int pullState) {

                // Only pull states 1, 2 and 3 change the header text; any other value leaves the
                // current text in place.
                switch (pullState) {
                    case 1:
                        mSwipeRefreshLayout.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2:
                        mSwipeRefreshLayout.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3:
                        mSwipeRefreshLayout.setRefreshViewText(getString(R.string.refreshing));
                        break;
                }
            }

            //上拉尾部刷新图标调整
            @Override
            public void onLoadmorePullStateChange(float v, int i) {

            }
        });


        // 图片选中状态变化监听
        mAdapter.registerEditListener(new MyAdapter.EditListener() {
            @Override
            public void onLongClick(PictureFile pictureFiles) {

            }

            // 选中要删除的图片item
            @Override
            public void isClickSelected(boolean selected, String pid) {

                // count totals the pictures in all groups, so the select-all label can flip once
                // every picture is selected.
                int count = 0;
                PictureFile f = null;
                List<PictureGroupBean> list = mAdapter.getData();

                for (PictureGroupBean pictureGroupBean : list) {              //遍历组

                    //判断是不是head
                    if (!pictureGroupBean.isHeader) {
                        List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;//获取值
                        count += value.size();
                        for (PictureFile pictureFile : value) {
                            // There is no break, so if an id appeared twice the last match would
                            // be the one marked.
                            if (pictureFile.getId().equals(pid)) {
                                f = pictureFile;
                            }
                        }
                    }
                }

                // An id that is not in the list changes neither the counter nor the labels.
                if (f != null) {
                    // 设置item选中与否的标志
                    f.setSelected(selected);

                    if (selected) {
                        // 已经选中item的数量
                        slectedCount++;
                    } else {
                        slectedCount--;
                    }

                    // 设置布局中删除按钮背景
                    setBtnDeleteBackground(slectedCount);


                    // With 3 pictures across two groups, selecting the third makes slectedCount 3,
                    // which equals count, so the label switches to cancel-all.
                    if (slectedCount == count) {
                        mSelectAll.setText(getString(R.string.cancel_all_selected));
                        isSelectedAll = true;
                    } else {
                        mSelectAll.setText(getString(R.string.all_selected));
                        isSelectedAll = false;
                    }
                    // 显示已选择的图片数
                    mSelectNum.setText(slectedCount + "");
                }
            }
        });

        // The adapter calls this when the list scrolls to its end while load-more is enabled;
        // refresh and edit mode switch it off.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, mRecyclerView);

        //recyclerview setOnScrollListener
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The adapter is told when scrolling goes idle and when it resumes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.stop();
                } else {
                    mAdapter.slide();
                }
            }
        });


    }

    /**
     * 设置订阅者
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        // Events are told apart only by their string type; types not listed here are ignored.
        String type = event.getEvent();
        switch (type) {

            //删除图片
            case "com.elmeto.ipdvhero.pictureinfo.delete.picture":

                // A single-picture delete sends an Intent carrying the picture id and the header
                // text of its date group.
                Intent intent = (Intent) event.getExtra();
                if (intent == null) return;
                String delete_pid = intent.getStringExtra("delete_pid");
                String groupName = intent.getStringExtra("groupName");

                //删除分组图片
                List<PictureGroupBean> list = mAdapter.getData();

                if (list.size() > 0) {

                    PictureFile thisPictureFile = null;

                    //组
                    PictureGroupBean pictureGroupBeanOld = null, pictureGroupBeanNewOld = null;

                    // thisPictureFile stays set after the match, so later groups also call remove
                    // on it; that changes nothing when they do not contain it.
                    for (PictureGroupBean pictureGroupBean : list) {              //遍历组

                        //判断是不是head
                        if (!pictureGroupBean.isHeader) {
                            List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;//获取值
                            for (PictureFile pictureFile : value) {
                                if (pictureFile.getId().equals(delete_pid)) {
                                    thisPictureFile = pictureFile;
                                }
                            }

                            if (thisPictureFile != null) {
                                value.remove(thisPictureFile);

                                if (value.size() == 0) {
                                    pictureGroupBeanOld = pictureGroupBean;
                                }
                            }
                        }
                    }

                    //如果有需要删除的组
                    if (pictureGroupBeanOld != null) {
                        // The emptied child bean goes first, then the header whose text equals
                        // groupName, so the sender must pass the header string exactly as dealData
                        // built it.
                        list.remove(pictureGroupBeanOld);

                        for (PictureGroupBean p : list) {
                            if (p.isHeader) {
                                if (p.header.equals(groupName)) {
                                    pictureGroupBeanNewOld = p;
                                }
                            }
                        }

                        if (pictureGroupBeanNewOld != null) {
                            list.remove(pictureGroupBeanNewOld);
                        }
                    }
                }

                // An empty list after the removal shows the no-data text in place of the rows.
                if (list.size() == 0) {
                    showAlertMessage(getString(R.string.no_more_data));
                }

                // 刷新数据
                mAdapter.notifyDataSetChanged();

                break;

            // 点击编辑按钮
            case "com.elmeto.ipdvhero.picture.edit.status.click":
                // The extra is cast and unboxed, so it must be a non-null Boolean.
                isEdit = (boolean) event.getExtra();
                if (isEdit) {
                    slectedCount = 0;
                    // mSelectNum is still null before the bottom bar has been inflated;
                    // updateEditView below inflates it in that case.
                    if (mSelectNum != null) {
                        setBtnDeleteBackground(slectedCount);
                        mSelectNum.setText(slectedCount + "");
                    }
                }

                updateEditView(isEdit);
                break;

            // 上传图片成功
            case "com.elmeto.ipdvhero.phonefile.upload.picture":
                // Only records that an upload finished; it does not reload the list here.
                isNeedRefresh = true;
                break;

            case "com.elmeto.ipdvhero.jpush.message.come":
                // The banner may not exist yet if the event arrives before initView.
                if (warning_text_msg == null) return;
                updateMessageView();
                break;
        }
    }

    /**
     * The new-message banner is recalculated each time the fragment becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (warning_text_msg == null) return;
        updateMessageView();
    }

    /**
     * A count of 0 or less hides the banner; any positive count is formatted into the banner text.
     */
    private void updateMessageView() {
        int newMessage = AppRedDotUtil.getInstance().getCommentLikeRedDotCount();
        if (newMessage <= 0) {
            warning_text_msg.setVisibility(View.GONE);
        } else {
            warning_text_msg.setVisibility(View.VISIBLE);
            String info = String.format(getString(R.string.new_message_journal_picture),newMessage);
            warning_text_msg.setText(info);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initView; hiding the delete dialog keeps it from
        // outliving the view.
        EventBus.getDefault().unregister(this);
        hideDeleteLoading();
    }

    /**
     * 没数据的时候显示
     *
     * @param msg
     */
    private void showAlertMessage(String msg) {
        // Leaves the refresh layout visible, whereas showLoading hides it, so a pull-to-refresh is
        // still possible while the message is shown.
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(msg);
    }

    private void showLoading(String msg) {
        mSwipeRefreshLayout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(msg);
    }

    private void hideMyLoadingView() {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    /**
     * 根据选中的图片id, 执行对应的删除图片操作;
     */
    private void deletePicsTask(List<PictureFile> pictureFileList) {
        // The request body has the form {"photos": [{"bucket", "object", "pid"}, ...]}, one map
        // per picture.
        showDeleteLoading();

        HashMap<String, Object> videoMap = new HashMap<>();

        List<Object> photos = new ArrayList<>();
        for (PictureFile pictureFiles : pictureFileList) {
            HashMap<String, Object> phs = new HashMap<>();
            phs.put("bucket", pictureFiles.getPicBucket());
            phs.put("object", pictureFiles.getPicObject());
            phs.put("pid", pictureFiles.getId());
            photos.add(phs);
        }

        videoMap.put("photos", photos);

        // bindToLifecycle ties the subscription to the fragment's lifecycle, and results are
        // delivered on the main thread because both callbacks touch views.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                .deletePhotos(videoMap)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        // On failure the error text is shown and the selection is cleared, but
                        // edit mode and the rows are kept.
                        ToastUtil.show(e.getDisplayMessage());
                        hideDeleteLoading();
                        refreshAfterDeleteFailed();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // On success the dialog closes before the list and database are pruned.
                        hideDeleteLoading();
                        ToastUtil.show(getString(R.string.deletesuccess));
                        refreshAfterDeletePics();
                    }
                });
    }

    /**
     * Edit status is read from PreferencesUtil, not from isEdit. Returning true tells the caller
     * the back press was used to leave edit mode.
     */
    public boolean onBackPressed() {
        if (PreferencesUtil.getMainfragmentEditStatus()) {
            updateEditView(false);
            return true;
        }
        return false;

    }

    /**
     * Called when this page is shown: the edit button follows whether the last load found nothing,
     * and the first page is fetched only while page is still 0.
     */
    public void onPageChanged() {

        if (isFirstNoMoreData) {
            mainFragment.hideEdit();
        } else {
            mainFragment.showEdit();
        }

        if (page == 0) {
            page = 1;
            isLoadMore = false;
            isRefresh = false;
            getMyPictureData();
        }
    }

    /**
     * page moves forward before the request; the error callback moves it back so a retry asks for
     * the same page.
     */
    private void loadMore() {
        page++;
        isLoadMore = true;
        isRefresh = false;
        getMyPictureData();
    }

    /**
     * page is not reset; the request itself asks for page 1. Load-more is switched off until the
     * response arrives so the two loads cannot overlap.
     */
    private void refresh() {
        isRefresh = true;
        isLoadMore = false;
        mAdapter.setEnableLoadMore(false);
        getMyPictureData();
    }

    /**
     * Called from outside to leave edit mode; it does nothing when edit mode is already off.
     */
    public void exitEdit() {
        if (isEdit) {
            isEdit = false;
            updateEditView(isEdit);
            slectedCount = 0;
            setBtnDeleteBackground(slectedCount);
            if (deletePics != null) {
                deletePics.clear();
            }
            mSelectNum.setText(slectedCount + "");
        }
    }

    /**
     * 根据编辑状态更新视图显示
     *
     * @param isEdit
     */
    private void updateEditView(boolean isEdit) {
        // Entering edit mode turns off pull-to-refresh and load-more so the rows cannot change
        // while pictures are being selected.
        if (isEdit) {

            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.setRefreshEnable(false);
            mAdapter.setEnableLoadMore(false);
            try {
                // A ViewStub can be inflated only once; a second inflate throws, and the catch
                // then shows the already inflated bar, because setVisibility on a used stub
                // applies to the view it inflated.
                View view = mBttomViewStub.inflate();
                view.findViewById(R.id.btn_upload).setVisibility(View.GONE);
                mSelectNum = ((TextView) view.findViewById(R.id.tv_select_num));
                mDeleteButton = ((Button) view.findViewById(R.id.btn_delete));
                mSelectAll = ((TextView) view.findViewById(R.id.select_all));
                mDeleteButton.setOnClickListener(this);
                mSelectAll.setOnClickListener(this);
            } catch (Exception e) {
                // ViewStub已经inflate过, 直接显示
                mBttomViewStub.setVisibility(View.VISIBLE);
            } finally {
                mSelectAll.setText(getString(R.string.all_selected));
            }

            //清除图片的选中状态
            List<PictureGroupBean> list = mAdapter.getData();
            for (PictureGroupBean pictureGroupBean : list) {              //遍历组

                //判断是不是head
                if (!pictureGroupBean.isHeader) {
                    List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;//获取值
                    for (PictureFile pictureFile : value) {
                        if (pictureFile.isSelected()) {
                            pictureFile.setSelected(false);
                        }
                    }
                }
            }

        } else {
            // Leaving edit mode hides the bar and turns refresh and paging back on; it does not
            // touch the per-picture selected flags.
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshEnable(true);
            mAdapter.setEnableLoadMore(true);
            isSelectedAll = false;
            mBttomViewStub.setVisibility(View.GONE);
        }

        // setEdit and notifySelectAll let the adapter redraw its items in the new mode.
        if (mAdapter != null) {
            mAdapter.setEdit(isEdit);
            mAdapter.notifySelectAll();
        }

    }

    /**
     * 设置组件删除按钮背景
     */
    private void setBtnDeleteBackground(int count) {
        // Any non-zero count enables the button with the active style; 0 disables it and greys the
        // text.
        if (count != 0) {
            mDeleteButton.setBackgroundResource(R.drawable.button_shape);
            mDeleteButton.setEnabled(true);
            mDeleteButton.setTextColor(Color.WHITE);
        } else {
            mDeleteButton.setBackgroundResource(R.drawable.button_noclickable_shape);
            mDeleteButton.setEnabled(false);
            mDeleteButton.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
        }
    }

    /**
     * 获取我的图片数据
     */
    private void getMyPictureData() {
        HttpPackaging instance = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        // Only the first load replaces the list with the full-screen spinner; refresh and
        // load-more keep the rows visible.
        if (!isRefresh && !isLoadMore) {
            showLoading(getString(R.string.loading));
        }
        HashMap<String, Object> videoMap = new HashMap<>();
        videoMap.put("ownerid", PreferencesUtil.getUserId());
        if (isRefresh) {
            // A refresh always asks for page 1 whatever page holds, so the pages already loaded
            // are not requested again.
            videoMap.put("page", 1);
        } else {
            videoMap.put("page", page);
        }
        // The 18 here must match the 18 dealData compares rawPageSize with to decide whether more
        // pages exist.
        videoMap.put("page-size", 18);
        instance.getPhotos(videoMap)
                .compose(this.<VideoListResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<VideoListResBean>() {
                    @Override
                    protected void onError(ApiException e) {

                        hideMyLoadingView();
                        // A failed first load shows the error text in place of the list and hides
                        // the edit button, since there is nothing to edit.
                        if (!isRefresh && !isLoadMore) {
                            //关闭下拉刷新动画
                            mSwipeRefreshLayout.finishRefresh();
                            showAlertMessage(e.getDisplayMessage());
                            mainFragment.hideEdit();
                        }

                        // A failed refresh keeps the rows already shown and shows the error only
                        // when none are left.
                        if (isRefresh && !isLoadMore) {
                            mSwipeRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(!isEdit);
                            if (getOldDataSize() == 0) {
                                showAlertMessage(e.getDisplayMessage());
                            }
                        }

                        if (!isRefresh && isLoadMore) {
                            // Undoes loadMore's increment, and loadMoreFail lets the adapter offer
                            // a retry of the same page.
                            page--;
                            mAdapter.loadMoreFail();
                        }
                        // Both flags are cleared so the next request starts from a known state.
                        isRefresh = false;
                        isLoadMore = false;

                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(VideoListResBean videoListResBean) {

                        hideMyLoadingView();

                        if (!isRefresh && !isLoadMore) {
                            // First load: an empty page after filtering marks isFirstNoMoreData,
                            // which onPageChanged later uses to hide the edit button.
                            List<PictureFile> mList = createNewData(videoListResBean.data);
                            if (mList.size() == 0) {
                                isFirstNoMoreData = true;
                                showAlertMessage(getString(R.string.no_more_data));
                                mainFragment.hideEdit();
                            } else {
                                dealData(mList);
                                isFirstNoMoreData = false;
                            }
                        }

                        //refresh
                        if (isRefresh && !isLoadMore) {
                            mSwipeRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(!isEdit);
                            List<PictureFile> mList = createNewData(videoListResBean.data);
                            if (mList.size() == 0) {
                                // An empty page 1 keeps any rows still shown and shows the no-data
                                // text only when none are left.
                                if (getOldDataSize() == 0) {
                                    isFirstNoMoreData = true;
                                    showAlertMessage(getString(R.string.no_more_data));
                                } else {
                                    isFirstNoMoreData = false;
                                }
                            } else {
                                dealData(mList);
                                isFirstNoMoreData = false;
                            }
                        }


                        // loadMore
                        if (!isRefresh && isLoadMore) {

                            isFirstNoMoreData = false;

                            // An empty result after filtering ends paging, even if the server sent
                            // a full page whose entries all lacked a size.
                            List<PictureFile> mList = createNewData(videoListResBean.data);
                            if (mList.size() == 0) {
                                mAdapter.loadMoreEnd();
                            } else {
                                dealData(mList);
                            }
                        }

                        isLoadMore = false;
                        isRefresh = false;

                    }
                });
    }

    /**
     * Converts one server page to PictureFile objects and records the unfiltered count in
     * rawPageSize for dealData's end-of-data check.
     */
    private List<PictureFile> createNewData(List<VideoListResBean.VideoInfo> data) {
        List<PictureFile> pictureFileList = new ArrayList<>();
        rawPageSize = data.size();
        for (VideoListResBean.VideoInfo info : data) {

            PictureFile file = new PictureFile();

            String uid = info.uid;
            boolean isPrivate = info.isPrivate;
            String pid = info.pid;
            String url = info.url;
            long time = info.time;
            String small = info.small;
            int comments = info.comments;
            int likes = info.likes;
            boolean ilike = info.ilike;
            int height = info.height;
            int width = info.width;

            // Entries with a zero width or height are skipped, but they still count in
            // rawPageSize.
            if (width == 0 || height == 0) {
                continue;
            }

            String object = info.object;
            String bucket = info.bucket;
            int product = info.product;
            if (LogUtils.DEBUG) Log.e(TAG, "createNewData: product = " + product);

            file.setComments(comments);
            file.setTimeCreated(time);
            file.setHeight(height);
            file.setType(info.type);
            file.setWidth(width);
            file.setId(pid);
            file.setIlike(ilike);
            file.setLikes(likes);
            file.setUid(uid);
            file.setUrl(url);
            // time keeps the formatted string that dealData cuts and parses; timeCreated keeps the
            // raw value that the 24-hour delete rule compares with the current time.
            file.setTime(TimeUtils.time(time));
            file.setSmall(small);
            file.setPrivate(isPrivate);
            file.setPicObject(object);
            file.setPicBucket(bucket);
            pictureFileList.add(file);
        }
        return pictureFileList;
    }

    //分组的数据必须按照降序排列 同组的 数据应该按图片日期的降序排列
    private void dealData(List<PictureFile> pictureFileList) {
        // size counts the pictures after createNewData's filtering. The server page size, before
        // filtering, is compared with 18 below.
        int size = pictureFileList.size();
        // Any picture in the batch makes the edit button available.
        if(size > 0){
            mainFragment.showEdit();
        }

        // Headers are parsed as yyyy-MM-dd and picture times as yyyy-MM-ddHH:mm:ss. If either
        // parse in a comparison fails, any value not yet parsed stays 0, so the pair may compare
        // equal.
        SimpleDateFormat dffGroup = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dffChild = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        for (PictureFile p : pictureFileList) {

            //标题
            String time = p.getTime();
            // Drops the last 8 characters, the HH:mm:ss part, so an 18-character time string in
            // yyyy-MM-ddHH:mm:ss form becomes its 10-character yyyy-MM-dd header.
            String groupHeader = time.substring(0, time.length() - 8);
            String id = p.getId();

            //获取当前组数据
            List<PictureGroupBean> list = mAdapter.getData();
            // An empty list gets a header at 0 and its child at 1, announced as two inserted rows.
            if (list.size() == 0) {                             //初始化第一条数据
                PictureGroupBean groupBean = new PictureGroupBean(true, groupHeader);
                list.add(groupBean);
                List<PictureFile> mList = new ArrayList<>();        //子条目
                mList.add(p);
                PictureGroupBean childGroupBean = new PictureGroupBean(mList);
                list.add(childGroupBean);
                mAdapter.notifyItemRangeInserted(0, 2);
            } else {
                // Headers and the final row are checked. A final child row borrows the header
                // before it, which was already compared one step earlier, so that row matters only
                // for reaching the no-match branch.
                for (int i = 0 ; i < list.size() ; i++) {       //遍历组
                    PictureGroupBean pictureGroupBean = list.get(i);

                    //检查标题条目以及最后一条
                    if (pictureGroupBean.isHeader || i == list.size() - 1) {
                        //判断时间相等
                        String oldHeader = pictureGroupBean.header;
                        //子条目没有标题, 取上一条的标题
                        if (oldHeader == null) {
                            oldHeader = list.get(list.indexOf(pictureGroupBean) - 1).header;
                        }

                        if (oldHeader.equals(groupHeader)) {

                            //同一分组, 直接加入该组
                            int index = list.indexOf(pictureGroupBean);
                            // A header's pictures are always in the bean right after it.
                            List<PictureFile> mList = (List<PictureFile>) list.get(index + 1).t;//获取值

                            //防止重复插入
                            boolean isHava = false;
                            for (PictureFile pictureFile : mList) {
                                if (pictureFile.getId().equals(id)) {
                                    isHava = true;
                                    break;
                                }
                            }

                            // A picture already in its group is neither added nor announced again,
                            // which keeps a refresh from duplicating rows.
                            if (!isHava) {
                                mList.add(p);

                            // 组内图片按时间降序排列
                            Collections.sort(mList, new Comparator<PictureFile>() {
                                @Override
                                public int compare(PictureFile s1, PictureFile s2) {
                                    String time1 = s1.getTime();
                                    String time2 = s2.getTime();

                                    long result1 = 0;
                                    long result2 = 0;
                                    try {
                                        result1 = dffChild.parse(time1).getTime();
                                        result2 = dffChild.parse(time2).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (result1 > result2) {
                                        return -1;
                                    } else if (result1 < result2) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                            // Only the child row changes, since the header text is the same.
                            mAdapter.notifyItemChanged(index + 1);
                            }
                            break;
                        } else {
                            // Reaching the last row with no match means this date has no group
                            // yet, so a new one is made.
                            if (i == list.size() - 1) {             //全部数据遍历完都没有相同head  新建head

                                PictureGroupBean pictureGroupBeanNew = new PictureGroupBean(true, groupHeader);
                                // The new header is appended alone and the list is re-sorted
                                // newest first. Child beans have no header, so the comparator
                                // borrows the header of the bean just before them.
                                list.add(pictureGroupBeanNew);
                                //重新刷新数据
                                Collections.sort(list, new Comparator<PictureGroupBean>() {
                                    // 分组按日期降序排列
                                    @Override
                                    public int compare(PictureGroupBean s1, PictureGroupBean s2) {
                                        String time1 = s1.header;
                                        if (time1 == null) {
                                            int index1 = list.indexOf(s1);
                                            time1 = list.get(index1 - 1).header;
                                        }
                                        String time2 = s2.header;
                                        if (time2 == null) {
                                            int index2 = list.indexOf(s2);
                                            time2 = list.get(index2 - 1).header;
                                        }

                                        long result1 = 0;
                                        long result2 = 0;
                                        try {
                                            result1 = dffGroup.parse(time1).getTime();
                                            result2 = dffGroup.parse(time2).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (result1 > result2) {
                                            return -1;
                                        } else if (result1 < result2) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });

                                // After the sort the header's position is looked up, and its child
                                // is placed right after it to keep the header-then-child layout.
                                int indexNew = list.indexOf(pictureGroupBeanNew);

                                List<PictureFile> mList = new ArrayList<>();        //子条目
                                mList.add(p);
                                PictureGroupBean childGroupBeanNew = new PictureGroupBean(mList);
                                list.add(indexNew + 1, childGroupBeanNew);
                                //刷新当前插入的位置
                                mAdapter.notifyItemRangeInserted(indexNew, 2);

                                // A refresh can add a newer date above the current rows, so the
                                // list scrolls back to the top.
                                if (isRefresh) {
                                    mRecyclerView.scrollToPosition(0);
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }

        // With 12 raw entries the page is short and loading ends; with 18 raw entries of which 3
        // lacked a size, 15 are shown and paging continues because rawPageSize is still 18.
        if (pictureFileList.size() == 0 && page != 1) {
            mAdapter.loadMoreEnd();
        } else {
            if (rawPageSize < 18) {
                // loadMoreEnd's flag is isRefresh, so after a refresh the end footer is hidden.
                mAdapter.loadMoreEnd(isRefresh);
            } else {
                mAdapter.loadMoreComplete();
            }
        }


        // Refresh and load-more are switched back on after data arrives, unless in edit mode.
        if (!isEdit) {
            mSwipeRefreshLayout.setEnabled(true);
            mAdapter.setEnableLoadMore(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 警告 : 跳转到信息页面
            case R.id.warning_text_msg:
                // The banner is hidden on tap before the comment screen opens.
                if (warning_text_msg == null) return;
                warning_text_msg.setVisibility(View.GONE);
                OpenActivityUtil.openActivity(mActivity, MyCommentActivity.class);
                break;

            // 全选的点击事件
            case R.id.select_all:
                if (mAdapter == null) return;

                int count = 0;
                // Select-all marks every picture and sets the counter to the total; the second
                // branch clears every mark and sets it to 0.
                if (!isSelectedAll) {

                    List<PictureGroupBean> pList = mAdapter.getData();
                    for (PictureGroupBean pictureGroupBean : pList) {              //遍历组
                        //判断是不是head
                        if (!pictureGroupBean.isHeader) {
                            List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;
                            count += value.size();
                            for (PictureFile pictureFile : value) {
                                pictureFile.setSelected(true);
                            }
                        }
                    }
                    slectedCount = count;
                    mDeleteButton.setEnabled(true);
                    mSelectAll.setText(getString(R.string.cancel_all_selected));
                    isSelectedAll = true;

                } else {
                    List<PictureGroupBean> pList = mAdapter.getData();
                    for (PictureGroupBean pictureGroupBean : pList) {              //遍历组

                        //判断是不是head
                        if (!pictureGroupBean.isHeader) {
                            List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;
                            for (PictureFile pictureFile : value) {
                                pictureFile.setSelected(false);
                            }
                        }
                    }

                    slectedCount = 0;
                    mDeleteButton.setEnabled(false);
                    mSelectAll.setText(getString(R.string.all_selected));
                    isSelectedAll = false;
                }
                // notifySelectAll redraws the items after their flags change; the button style and
                // counter text then follow slectedCount.
                mAdapter.notifySelectAll();
                setBtnDeleteBackground(slectedCount);
                mSelectNum.setText(slectedCount + "");
                break;

            // 删除布局中删除按钮点击事件的操作
            case R.id.btn_delete:

                // The list is built on first use and emptied on every tap, so each confirmation
                // starts from the current selection.
                if (deletePics == null) {
                    deletePics = new ArrayList<>();
                }
                deletePics.clear();
                // The button is only disabled here, so a tap with nothing selected opens no
                // dialog.
                if (slectedCount == 0) {
                    mDeleteButton.setEnabled(false);
                    return;
                }
                List<PictureFile> limitPicture = new ArrayList<>();
                // Developers are exempt from the 24-hour delete limit checked below.
                boolean dev = PreferencesUtil.isDeveloper();
                // The dialog is shown first and then given the custom pop_user layout, whose views
                // are looked up right after.
                final AlertDialog builder = new AlertDialog.Builder(mActivity).create();
                builder.show();
                if (builder.getWindow() == null) return;
                builder.getWindow().setContentView(R.layout.pop_user);
                final TextView textView = (TextView) builder.findViewById(R.id.tv_msg);
                Button cancle = (Button) builder.findViewById(R.id.btn_cancle);
                Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
                if (textView == null || cancle == null || btn_sure == null) return;

                boolean isLimit = false;
                List<PictureGroupBean> pList = mAdapter.getData();
                for (PictureGroupBean pictureGroupBean : pList) {              //遍历组

                    //判断是不是head
                    if (!pictureGroupBean.isHeader) {
                        List<PictureFile> value = (List<PictureFile>) pictureGroupBean.t;//获取值
                        for (PictureFile pictureFile : value) {

                            //判断是否被选择
                            if (pictureFile.isSelected()) {

                                // 类型为1且创建不足24小时的图片, 非开发者不能删除
                                boolean dVid = (pictureFile.getType() == 1) && (System.currentTimeMillis() - pictureFile.getTimeCreated() < 24 * 60 * 60 * 1000);
                                if (dVid && !dev) {
                                    limitPicture.add(pictureFile);
                                    isLimit = true;
                                }
                                // Blocked pictures are still added here; they are removed from
                                // deletePics only when the user confirms.
                                deletePics.add(pictureFile);
                            }
                        }
                    }
                }

                if (isLimit) {
                    // If every selected picture is blocked, a toast replaces the dialog; otherwise
                    // the dialog asks whether to delete only the allowed ones.
                    if (deletePics.size() == limitPicture.size()) {
                        ToastUtil.show(R.string.del_pic_not_permission_all);
                        builder.dismiss();
                    } else {
                        textView.setText(getString(R.string.del_pic_not_permission_other));
                        btn_sure.setText(getString(R.string.del_vid_btn_not_permission));
                    }

                } else {
                    // The count shown is slectedCount, and no picture is blocked in this branch.
                    textView.setText(getString(R.string.ok_delete_pic_nums) + " " + slectedCount + " " + getString(R.string.items));
                    btn_sure.setText(getString(R.string.delete));
                }
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });

                // A final copy is needed because the inner click listener cannot read the local
                // isLimit.
                final boolean dLimit = isLimit;
                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dLimit) {
                            // For example, with 5 selected and 2 blocked, 3 pictures are sent for
                            // deletion.
                            deletePics.removeAll(limitPicture);
                        }
                        // The counter and button are reset before the request;
                        // refreshAfterDeleteFailed resets them again if the request fails.
                        slectedCount = 0;
                        mSelectNum.setText(slectedCount + "");
                        setBtnDeleteBackground(slectedCount);
                        if (mAdapter.getData().size() == 0) {
                            mBttomViewStub.setVisibility(View.GONE);
                        }
                        // 删除选中图片的操作
                        deletePicsTask(deletePics);
                        builder.dismiss();
                    }
                });
                break;
        }
    }
}

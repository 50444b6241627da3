/*
 * Lists the video and picture files saved under the app's download folders on the phone. It lets
 * the user open, delete or upload them, and shows upload progress reported by a bound upload
 * service. A scan pairs each media file with a thumbnail file, builds entity and path lists sorted
 * the same way, marks entries already uploaded from a file-info DAO, and hands them to an
 * expandable adapter whose group 0 is video and group 1 is picture. A long press enters an edit
 * mode with a bottom bar for select all, batch delete and batch upload; leaving it restores the
 * pager, tabs and pull-to-refresh. Service callbacks are matched to visible rows by title and
 * applied through handler, and the service binding and EventBus registration made in initView are
 * released in onDestroy.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BelnoVia.bean.FileInfo;
import com.BelnoVia.bean.FileInfoDao;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.device.info.PictureDeviceInfoActivity;
import com.elmeto.ipdvhero.device.info.VideoDeviceInfoActivity;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.NoScrollViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as click listener for the three bottom-bar controls wired in showEditView, and as the
 * upload state listener that onServiceConnected registers with the service.
 */
public class PhoneFileFragment extends BaseFragment implements View.OnClickListener, MyUploadService.MyUploadStateListener {

    private static final String TAG = "PhoneFileFragment";
    /**
     * Static, so it is shared by every instance of this fragment; uploadState removes the entry
     * keyed "group_child" for a row whose upload failed or succeeded.
     */
    private static HashMap<String, View> tempViewStorage = new HashMap<>();
    private PinnedHeaderExpandableListView mPinnedHeaderExpandableListView;
    private SwipeRefreshLayout sr_scan_sdcard;
    private ViewStub mBottomViewStub;
    private PinnedHeaderPhoneExpandableAdapter mAdapter;
    /**
     * Group titles in adapter order, filled in initView with video first and picture second; every
     * groupPosition 0 and 1 test in this class relies on that order.
     */
    private ArrayList<String> group;
    /**
     * Backing list handed to the adapter at construction; the scans add their children through
     * mAdapter.addChild rather than writing here.
     */
    private ArrayList<ArrayList<ScanPhoneEntity>> mListArrayList;
    /**
     * Entities of the picture and video groups. picList.get(i) pairs with picUrls.get(i) and
     * videoList.get(i) with videoUrls.get(i); scans, deletes, row clicks, selectAll and playVedio
     * all index both lists by the same child position.
     */
    private ArrayList<ScanPhoneEntity> picList;
    private ArrayList<ScanPhoneEntity> videoList;
    /**
     * True while the bottom edit bar is shown; row clicks then toggle selection instead of opening
     * a viewer, and back presses leave edit mode instead of closing the screen.
     */
    private boolean isEdit = false;
    private TextView selectedCountTV;
    private Button selected_delete_btn, selected_upload_btn;
    private TextView select_all;
    private boolean isAllSelected = false;
    /**
     * Count shown in the bottom bar; single clicks add or subtract one, selectAll sets it to
     * totalSize or 0, and deleteTask and handleMessage reset it to 0.
     */
    private int selectedCount = 0;
    /**
     * Selected entities per group, read for the delete dialog counts, by deleteTask, and by the
     * already-uploaded check before a batch upload.
     */
    private ArrayList<ScanPhoneEntity> selectedVideoList;
    private ArrayList<ScanPhoneEntity> selectedPicList;
    /**
     * Created again in deleteVidsOrPics if they are null, alongside the selection lists.
     */
    private ArrayList<ScanDeviceEntity> videoDelSuccessUrls;
    private ArrayList<ScanDeviceEntity> picDelSuccessUrls;
    private ArrayList<ScanDeviceEntity> picDelFailedUrls;
    private ArrayList<ScanDeviceEntity> videoDelFailedUrls;
    /**
     * Number of selectable rows, summed in onItemLongClick from the groups whose click status is
     * 1; when click selection reaches this count the select-all label flips to cancel-all.
     */
    private int totalSize;
    private UserLoad userLoad;
    private int videoDeleteSuccessCount = 0;
    private int picDeleteSuccessCount = 0;
    private UploadManager uploadManager;
    private Resources mResources;
    private MyUploadService myUploadService;
    /**
     * Group and child positions of selected rows, added and removed in step with mUploadStack by
     * addChooseObjs and removeChooseObjs.
     */
    private ArrayList<UploadObj> mUploadObjs;
    /**
     * Row holders recorded for click selections, found and removed by group and child position on
     * deselect.
     */
    private ArrayList<HolderContainer> containers;
    /**
     * Position found by the title search in uploadState; both are reset to -1 before each search,
     * so a title that is not listed leaves them at -1.
     */
    private int grp = -1, chp = -1;
    /**
     * Selections queued for a batch upload in click order. A null videoName marks a picture, which
     * judgePicOrVid uses to tell the batch type, and showNormalView empties the list when edit
     * mode ends.
     */
    private ArrayList<UploadStorer> mUploadStack;

    private FileInfoDao mFileInfoDao;
    private AlertDialog builder;
    /**
     * Starts true so the first service callbacks are applied. uploadState drops every callback
     * while it is false, and it turns false once the service reports no transfer left after a
     * pause, failure, retry, success or cancel.
     */
    private boolean isUploading = true;
    /**
     * Message code sent by uploadVideoesPics and checked in handleMessage to reset the selection
     * after a batch has been handed to the service.
     */
    private final int UPLOAD_PIC_VID_CLICK = 3;

    /**
     * Full file paths in the same order as videoList and picList; rows keep only the thumbnail
     * path, so these lists supply the path of the media file itself.
     */
    private ArrayList<String> videoUrls;
    private ArrayList<String> picUrls;
    /**
     * Folder prefixes with a trailing separator, set by the scans and rebuilt in deleteTask if no
     * scan has run yet. getPath inserts no separator, so a root "/r/" and a folder "video" give
     * "/r/video/".
     */
    private String pathThumPic;
    private String pathThumVideo;

    /**
     * Group and child of the last row opened outside edit mode.
     */
    private int groupPos;
    private int childPos;
    /**
     * Set by the host through setViewPager and setTabLayout. The pager is dereferenced without a
     * check in clearFunctionsForEdit and recoverFunctions, so setViewPager must run before a long
     * press enters edit mode; a null tab layout is skipped.
     */
    private NoScrollViewPager mScrollViewPager;
    private TabLayout mTabLayout;

    public void setTabLayout(TabLayout mTabLayout) {
        this.mTabLayout = mTabLayout;
    }

    /**
     * Reacts to the UPLOAD_PIC_VID_CLICK message sent after every queued selection has been handed
     * to the service. The count, selection lists and row flags are reset here, and showNormalView
     * then empties mUploadStack and leaves edit mode. msg.obj carries the batch type but is not
     * read here.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == UPLOAD_PIC_VID_CLICK) {

            selectedCount = 0;
            selectedCountTV.setText(selectedCount + "");

            selectedPicList.clear();
            selectedVideoList.clear();

            for (ArrayList<ScanPhoneEntity> scanSDcardEntities : mAdapter.getData()) {
                for (ScanPhoneEntity scanSDcardEntity : scanSDcardEntities) {
                    if (scanSDcardEntity.isSelected()) {
                        scanSDcardEntity.setSelected(false);
                    }
                }
            }
            showNormalView();
        }
    }

    /**
     * Shown only while isUploading is true. Both buttons finish the host activity. The one
     * relabelled pause first puts the service in its pause state and pauses every transfer;
     * onServiceConnected resumes them the next time the service is bound. The one relabelled
     * continue leaves transfers running.
     */
    private void showWhetherPause() {
        if (isUploading) {
            final AlertDialog builder = new AlertDialog.Builder(mActivity).create();
            builder.show();
            // Without a window the custom layout cannot be set, so the method returns with a bare
            // dialog on screen and no buttons wired.
            if (builder.getWindow() == null) {
                return;
            }
            builder.getWindow().setContentView(R.layout.pop_user);
            TextView title = (TextView) builder.findViewById(R.id.tv_msg);
            Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
            btn_cancle.setText(mActivity.getString(R.string.label_pause));
            Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
            btn_sure.setText(mActivity.getString(R.string.label_continue));
            if (title != null && btn_cancle != null && btn_sure != null) {
                title.setText(getString(R.string.is_uploading));
                btn_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myUploadService != null) {
                            myUploadService.setPauseState(true);
                            myUploadService.pauseAll();
                        }
                        builder.dismiss();
                        mActivity.finish();
                    }
                });
                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        mActivity.finish();
                    }
                });
            }
        }
    }

    public void setViewPager(NoScrollViewPager mScrollViewPager) {
        this.mScrollViewPager = mScrollViewPager;
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_file_phone;
    }

    @Override
    protected void initView() {
        // The isRegistered check stops a second initView call from registering this subscriber
        // twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Binding completes asynchronously: myUploadService stays null until onServiceConnected
        // runs, which is why every upload path checks it first.
        bindService();

        userLoad = UserLoad.getInstance();
        mFileInfoDao = userLoad.getmFileInfoDao();
        group = new ArrayList<>();

        uploadManager = UploadManager.getInstance();
        uploadManager.initUploadManager();

        mResources = mActivity.getResources();
        // Video is added first and picture second, fixing group index 0 as video and 1 as picture
        // for the adapter and for every position check below.
        group.add(mResources.getString(R.string.video));
        group.add(mResources.getString(R.string.picture));

        mListArrayList = new ArrayList<>();
        picList = new ArrayList<>();
        videoList = new ArrayList<>();
        picUrls = new ArrayList<>();
        videoUrls = new ArrayList<>();

        mPinnedHeaderExpandableListView = (PinnedHeaderExpandableListView) findViewById(R.id.expandable_scan_phone);
        sr_scan_sdcard = (SwipeRefreshLayout) findViewById(R.id.sr_scan_phone);
        mBottomViewStub = (ViewStub) findViewById(R.id.bottom_view_stub);
        selectedPicList = new ArrayList<>();
        selectedVideoList = new ArrayList<>();
        mUploadObjs = new ArrayList<>();
        containers = new ArrayList<>();
        videoDelSuccessUrls = new ArrayList<>();
        picDelSuccessUrls = new ArrayList<>();
        picDelFailedUrls = new ArrayList<>();
        videoDelFailedUrls = new ArrayList<>();

        mUploadStack = new ArrayList<>();
        mAdapter = new PinnedHeaderPhoneExpandableAdapter(mActivity, group, mListArrayList, mPinnedHeaderExpandableListView);
        // Inflated with the list as parent but not attached, so the header gets the list's layout
        // params while setHeaderView decides where it is placed.
        View head = mActivity.getLayoutInflater().inflate(R.layout.group_head, mPinnedHeaderExpandableListView, false);
        mPinnedHeaderExpandableListView.setHeaderView(head);
        mPinnedHeaderExpandableListView.setAdapter(mAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rescans both folders from scratch. The four lists are emptied first because
        // the scans only append to them.
        picList.clear();
        videoList.clear();
        videoUrls.clear();
        picUrls.clear();
        getThumVideo();
        getThumPic();
    }

    private void bindService() {
        Intent intent = new Intent(mActivity, MyUploadService.class);
        mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent eventBusEvent) {

    }


    @Override
    public void uploadState(final String url, final ScanPhoneEntity entity, final double progress, MyUploadService.UploadState state) {
        // While isUploading is false no state change reaches the rows or entities.
        if (!isUploading) return;
        final View convertView;
        final PinnedHeaderPhoneExpandableAdapter.ViewHolder viewHolder;

        // Finds the entity by title across both groups and keeps the first match. For example, a
        // title found at the third video row gives grp 0, chp 2 and the view key "0_2".
        ArrayList<ArrayList<ScanPhoneEntity>> data = mAdapter.getData();
        String title = entity.getTitle();
        grp = -1;
        chp = -1;
        loop:
        for (ArrayList<ScanPhoneEntity> data1 : data) {
            for (ScanPhoneEntity phoneEntity : data1) {
                if (title.equals(phoneEntity.getTitle())) {
                    grp = data.indexOf(data1);
                    chp = data1.indexOf(phoneEntity);
                    break loop;
                }
            }
        }
        // Callbacks for entities no longer listed, such as after a rescan or delete, are ignored.
        if (grp == -1 || chp == -1) {
            return;
        }


        String index = grp + "_" + chp;
        HashMap<String, View> viewMap = mAdapter.getViewMap();
        if (viewMap == null) {
            return;
        }
        // Only rows whose views the adapter keeps in its map are updated; with no stored view the
        // callback returns before changing any entity state.
        convertView = viewMap.containsKey(index) ? viewMap.get(index) : null;
        if (convertView == null) {
            return;
        }
        viewHolder = (PinnedHeaderPhoneExpandableAdapter.ViewHolder) convertView.getTag();

        // Every case except UPLOAD_FINISH posts its work to handler, so views are touched on the
        // handler's thread whichever thread the service calls from.
        switch (state) {
            case UPLOAD_START:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Start shows the progress area and resets the entity's count to 0, which
                        // the UPLOADING case checks to switch the row to its uploading look.
                        isUploading = true;
                        viewHolder.ll_progress.setVisibility(View.VISIBLE);
                        viewHolder.bt_upload.setEnabled(true);
                        viewHolder.progress_scan.setProgress(entity.getProgress());
                        entity.setFileState(FileState.UPLOADING);
                        entity.setCount(0);
                    }
                });
                break;
            case UPLOADING:
                Runnable updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A progress tick for a URL the service no longer lists as uploading, such
                        // as just after a cancel, is dropped.
                        if (!myUploadService.getUrlIsUploading(url)) {
                            return;
                        }
                        isUploading = true;
                        int count1 = entity.getCount();
                        // While the count is 0, as UPLOAD_START leaves it, the row shows the
                        // progress area and the cancel icon and the entity is marked UPLOADING.
                        if (count1 == 0) {
                            viewHolder.ll_progress.setVisibility(View.VISIBLE);
                            viewHolder.bt_upload.setImageResource(R.drawable.cancel_download);
                            entity.setFileState(FileState.UPLOADING);
                            entity.setCount(count1);
                        }
                        // The bar and label take progress as reported: 37.456 sets the bar to 37
                        // and the label to "37.46%". The entity's stored progress and percent are
                        // scaled by 100.
                        viewHolder.progress_scan.setProgress(Double.valueOf(progress).intValue());
                        String format = String.format("%.2f", progress);
                        viewHolder.tv_percent.setText(format + "%");
                        entity.setProgress((int) (progress * 100));
                        entity.setPercent(String.format("%.2f", progress * 100) + "%");
                    }
                };
                handler.post(updateRunnable);
                break;
            case UPLOAD_PAUSE:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isUploading goes false only when the service has no transfer left, so
                        // the other rows keep receiving callbacks.
                        if (!myUploadService.getServiceIsUploading()) {
                            isUploading = false;
                        }
                        ToastUtil.show(R.string.pause_download);
                        entity.setFileState(FileState.PAUSE);
                        entity.setProgress(entity.getProgress());
                        entity.setPercent(entity.getPercent());
                        viewHolder.bt_upload.setImageResource(R.drawable.upload);
                    }
                });
                break;
            case UPLOAD_FAILED:
                // A failed upload is removed from the service queue by suffix: ".mp4" URLs in any
                // case as video, anything else as photo. The row then returns to NORMAL at 0%.
                tempViewStorage.remove(index);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!myUploadService.getServiceIsUploading()) {
                            isUploading = false;
                        }
                        if (url.toLowerCase().endsWith(".mp4")) {
                            myUploadService.removeUploadVideo(url);
                        } else {
                            myUploadService.removeUploadPhoto(url);
                        }
                        ToastUtil.show(R.string.upload_failed);
                        entity.setFileState(FileState.NORMAL);
                        entity.setProgress(0);
                        entity.setPercent(0 + "%");
                        viewHolder.ll_progress.setVisibility(View.GONE);
                        viewHolder.bt_upload.setImageResource(R.drawable.upload);
                        // With no transfer left, the queued batch selections are discarded.
                        if (!myUploadService.getServiceIsUploading()) {
                            mUploadStack.clear();
                        }
                    }
                });
                break;
            // Handled like UPLOAD_FAILED apart from the timeout message, and without removing the
            // row's tempViewStorage entry.
            case UPLOAD_RETRY:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!myUploadService.getServiceIsUploading()) {
                            isUploading = false;
                        }
                        if (url.toLowerCase().endsWith(".mp4")) {
                            myUploadService.removeUploadVideo(url);
                        } else {
                            myUploadService.removeUploadPhoto(url);
                        }
                        ToastUtil.show(R.string.upload_net_overtime);
                        entity.setFileState(FileState.NORMAL);
                        entity.setProgress(0);
                        entity.setPercent(0 + "%");
                        viewHolder.ll_progress.setVisibility(View.GONE);
                        viewHolder.bt_upload.setImageResource(R.drawable.upload);
                        if (!myUploadService.getServiceIsUploading()) {
                            mUploadStack.clear();
                        }
                    }
                });
                break;
            case UPLOAD_SUCCESS:
                tempViewStorage.remove(index);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!myUploadService.getServiceIsUploading()) {
                            isUploading = false;
                        }
                        ToastUtil.show(R.string.upload_finish);
                        // Success marks the row as uploaded at 100% and re-enables its button,
                        // which the upload form disabled.
                        viewHolder.bt_upload.setImageResource(R.drawable.downloadfinish);
                        viewHolder.ll_progress.setVisibility(View.GONE);
                        entity.setFileState(FileState.UPLOADED);
                        entity.setProgress(100);
                        entity.setPercent("100.0%");
                        viewHolder.bt_upload.setEnabled(true);

                        // Five seconds later an event naming a picture or video upload is posted
                        // on the default EventBus, chosen by the entity's isPic flag.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (entity.isPic()) {
                                    EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.phonefile.upload.picture"));
                                } else {
                                    EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.phonefile.upload.video"));
                                }
                            }
                        }, 5000);

                        if (!myUploadService.getServiceIsUploading()) {
                            mUploadStack.clear();
                        }

                    }
                });
                break;
            case UPLOAD_FINISH:
                // Runs directly on the calling thread and only empties the batch selections once
                // the service reports no transfer left.
                if (!myUploadService.getServiceIsUploading()) {
                    mUploadStack.clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the press is consumed. In edit mode it resets the count, buttons and
     * select-all label and leaves edit mode; otherwise, with a transfer running, it asks whether
     * to pause. False lets the host handle the press. onBackPressed follows the same rules.
     */
    public boolean onLeftBtnPressed() {
        if (isEdit) {
            selectedCount = 0;
            selectedCountTV.setText(selectedCount + "");
            setBtnDeleteBackground(selectedCount);
            select_all.setText(getString(R.string.all_selected));
            showNormalView();
            return true;
        } else {
            // myUploadService is null before binding completes or after a disconnect; the press is
            // then not consumed.
            if (myUploadService != null && myUploadService.getServiceIsUploading()) {
                showWhetherPause();
                return true;
            }
        }
        return false;
    }

    public boolean onBackPressed() {
        if (isEdit) {
            selectedCount = 0;
            selectedCountTV.setText(selectedCount + "");
            setBtnDeleteBackground(selectedCount);
            select_all.setText(getString(R.string.all_selected));
            showNormalView();
            return true;
        } else {
            if (myUploadService != null && myUploadService.getServiceIsUploading()) {
                showWhetherPause();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The host's refresh flag is cleared only after a rescan runs. If this is called before
        // initView has created the lists, it returns early and the flag stays set for a later
        // call.
        if (isVisibleToUser) {
            if (userLoad == null) {
                userLoad = UserLoad.getInstance();
            }
            boolean needRefreshSDFile = userLoad.getNeedRefreshPhoneFile();
            if (needRefreshSDFile) {
                if (picList == null || videoList == null || videoUrls == null || picUrls == null) {
                    return;
                }
                picList.clear();
                videoList.clear();
                videoUrls.clear();
                picUrls.clear();
                getThumPic();
                getThumVideo();
                mAdapter.notifyDataSetChanged();
                userLoad.setNeedRefreshPhoneFile(false);
            }
        }
    }

    /**
     * On connect the fragment registers itself for upload callbacks. If the service was paused as
     * a whole, as the pause choice in showWhetherPause leaves it, all transfers are resumed and
     * the pause state is cleared. On disconnect the reference is dropped, so the null checks
     * elsewhere skip service calls.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myUploadService = ((MyUploadService.MyBinder) service).getService();
            myUploadService.registerUploadStateListener(PhoneFileFragment.this);
            if (myUploadService.isPauseAll()) {
                myUploadService.resumeAll();
                myUploadService.setPauseState(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myUploadService = null;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service binding and EventBus registration made in initView.
        mActivity.unbindService(conn);
        EventBus.getDefault().unregister(this);
    }


    private void getThumVideo() {

        // Built from the same root and folder that are scanned below, so scanned names can be
        // appended to it to form full paths.
        pathThumVideo = getPath(PathUtil.getDownloadVideo()) + File.separator;

        // The keys of the map returned by ScanThum.getThumPic are used as file names inside the
        // folder. Names ending in "mp4" or "MP4" count as videos; every other name is a thumbnail
        // candidate.
        Iterator<String> iterator2 = ScanThum.getThumPic(new File(PathUtil.getIpdvhero(), PathUtil.getDownloadVideo())).keySet().iterator();
        List<String> vedioList = new ArrayList<>();
        // These locals shadow the picList field, which this method leaves untouched.
        List<String> picList = new ArrayList<>();
        List<String> picListCopy = new ArrayList<>();
        while (iterator2.hasNext()) {
            String vedioPath = iterator2.next();
            if (vedioPath.endsWith("mp4") | vedioPath.endsWith("MP4")) {
                vedioList.add(vedioPath);
            } else {
                picList.add(vedioPath);
            }
        }
        for (int a = 0; a < vedioList.size(); a++) {
            String s1 = vedioList.get(a);

            // Base name without the extension: "clip01.mp4" gives "clip01".
            s1 = s1.substring(0, s1.lastIndexOf("."));

            // Each video takes the first thumbnail whose name starts with its base name and not
            // with a longer video base name, for example "clip01" takes "clip01.jpg". A video with
            // no such thumbnail is never listed and gets no URL.
            for (int i = 0; i < picList.size(); i++) {
                if (picList.get(i).startsWith(s1) && !claimedByLonger(picList.get(i), s1, vedioList)) {
                    ScanPhoneEntity scanPhoneEntity = new ScanPhoneEntity();
                    scanPhoneEntity.setPicPath(pathThumVideo + picList.get(i));
                    scanPhoneEntity.setPic(false);

                    scanPhoneEntity.setTitle(s1);
                    videoList.add(scanPhoneEntity);

                    // The playable path is taken from the scanned name, so the extension keeps
                    // its case.
                    String vn = vedioList.get(a);

                    videoUrls.add(pathThumVideo + vn);
                    // Claimed thumbnails are recorded so the cleanup below keeps them.
                    picListCopy.add(picList.get(i));

                    break;
                }
            }
        }

        // Example: with "a.mp4", "a.jpg" and "b.jpg" in the folder, "a.jpg" is claimed by video
        // "a" and "b.jpg" is deleted from disk during this scan.
        List<String> picListNeedDelete = new ArrayList<>();

        if (!picList.isEmpty()) {
            picListNeedDelete.addAll(picList);
        }

        // thumbnails without a matching video are removed
        if (!picListNeedDelete.isEmpty()) {
            picListNeedDelete.removeAll(picListCopy);
            for (int s = 0; s < picListNeedDelete.size(); s++) {
                new File(pathThumVideo + picListNeedDelete.get(s)).delete();
            }
        }

        // Both lists are sorted in descending order: videoList by title and videoUrls by path
        // without its extension. Every URL is pathThumVideo + title + an extension, so the two
        // orders line up. For
        // example, titles "a1","a2" become "a2","a1", and the URLs ".../a1.mp4",".../a2.mp4"
        // become ".../a2.mp4",".../a1.mp4". The click, upload, delete and play handlers read
        // videoUrls.get(childPosition) for the entity at videoList.get(childPosition), so this
        // pairing must hold.
        Collections.sort(videoList, new MyComparator());
        Collections.sort(videoUrls, new StringComparator());

        // Upload states are looked up after sorting, so the index checkFileState writes back
        // refers to the sorted order.
        checkFileState(true);
        // The adapter receives the list only after sorting and the state lookup.
        mAdapter.addChild(videoList);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "getThumPic: sr_scan_sdcard = " + sr_scan_sdcard);
        }
        // The spinner is stopped here and in getThumPic, so whichever scan runs last ends the
        // refresh.
        if (sr_scan_sdcard != null) {
            sr_scan_sdcard.setRefreshing(false);
        }
    }

    // True when a longer base name from names also prefixes this thumbnail name.
    private boolean claimedByLonger(String thumb, String base, List<String> names) {
        // Example: with videos "a.mp4" and "ab.mp4", thumbnail "ab.jpg" starts with "a" but also
        // with the longer "ab", so video "a" skips it and video "ab" takes it.
        for (String name : names) {
            String other = name.substring(0, name.lastIndexOf("."));
            if (other.length() > base.length() && thumb.startsWith(other)) {
                return true;
            }
        }
        return false;
    }

    private void getThumPic() {

        // Same prefix rule as getThumVideo, built for the picture folder.
        pathThumPic = getPath(PathUtil.getDownloadPicture()) + File.separator;
        if (LogUtils.DEBUG) {
            Log.e(TAG, "initView: path   " + pathThumPic);
        }
        // Names ending in ".jpg" or "JPG" are the pictures; every other name is a thumbnail
        // candidate.
        Iterator<String> iterator = ScanThum.getThumPic(new File(PathUtil.getIpdvhero(), PathUtil.getDownloadPicture())).keySet().iterator();
        List<String> listpic = new ArrayList<>();
        List<String> listJunk = new ArrayList<>();
        List<String> listCopy = new ArrayList<>();
        while (iterator.hasNext()) {
            String picPath = iterator.next();
            if (picPath.endsWith(".jpg") | picPath.endsWith("JPG")) {
                listpic.add(picPath);
            } else {
                listJunk.add(picPath);
            }
        }

        for (int s = 0; s < listpic.size(); s++) {
            String s1 = listpic.get(s);

            // Base name without the extension: "p1.jpg" gives "p1".
            s1 = s1.substring(0, s1.lastIndexOf("."));

            // Each picture is paired with the first non-.jpg file whose name starts with its base
            // name and not with a longer picture base name, for example "p1.jpg" with
            // "p1_thumb.png". A picture without such a file is not listed.
            for (int i = 0; i < listJunk.size(); i++) {
                if (listJunk.get(i).startsWith(s1) && !claimedByLonger(listJunk.get(i), s1, listpic)) {
                    ScanPhoneEntity scanPhoneEntity = new ScanPhoneEntity();
                    scanPhoneEntity.setPicPath(pathThumPic + listJunk.get(i));
                    scanPhoneEntity.setTitle(s1);
                    scanPhoneEntity.setPic(true);
                    picList.add(scanPhoneEntity);

                    String mm = listpic.get(s);

                    picUrls.add(pathThumPic + mm);
                    listCopy.add(listJunk.get(i));

                    break;
                }
            }
        }

        // Example: with "p1.jpg", "p1_thumb.png" and "x.png", the thumbnail "p1_thumb.png" is
        // claimed and "x.png" is deleted from disk.
        List<String> appendToDelete = new ArrayList<>();

        if (!listJunk.isEmpty()) {
            appendToDelete.addAll(listJunk);
        }
        // thumbnails without a matching picture are removed
        if (!appendToDelete.isEmpty()) {
            appendToDelete.removeAll(listCopy);
            for (int k = 0; k < appendToDelete.size(); k++) {
                new File(pathThumPic + appendToDelete.get(k)).delete();
            }
        }

        // Both lists are sorted descending so picUrls.get(i) stays the file of picList.get(i); for
        // example titles "p1","p2" become "p2","p1", and ".../p1.jpg",".../p2.jpg" become
        // ".../p2.jpg",".../p1.jpg".
        Collections.sort(picUrls, new StringComparator());
        Collections.sort(picList, new MyComparator());

        checkFileState(false);

        mAdapter.addChild(picList);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "getThumPic: sr_scan_sdcard = " + sr_scan_sdcard);
        }
        if (sr_scan_sdcard != null) {
            sr_scan_sdcard.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the bottom-bar controls wired in showEditView; other ids fall through with no
        // action.
        switch (v.getId()) {
            case R.id.btn_delete:
                deleteVidsOrPics();
                break;
            case R.id.btn_upload:
                uploadPicsOrVids();
                break;
            case R.id.select_all:
                selectAll();
                break;
        }
    }

    private void uploadPicsOrVids() {
        // Checks run in order: network, bound service, then the batch type from judgePicOrVid. -1
        // means nothing is queued, 0 means videos mixed with pictures and is refused, 1 means
        // videos only and 2 pictures only.
        boolean networkState = ServiceUtil.getNetworkState();
        if (!networkState) {
            ToastUtil.show(getString(R.string.network_exception));
            return;
        }

        if (myUploadService == null) {
            return;
        }
        final int i = judgePicOrVid();

        if (i == -1) {
            ToastUtil.show(R.string.ok_download_null);
            return;
        } else if (i == 0) {
            ToastUtil.show(R.string.dliver_vid_pic);
            return;
        }

        // The service's URL record is cleared before a new batch, and isUploading is set so the
        // coming callbacks are applied.
        myUploadService.clearUploadUrl();
        isUploading = true;
        // If any selected video is already marked UPLOADED, showAlreadyUploadDialog warns first;
        // otherwise the confirm dialog built by setCustomDialog is shown.
        if (i == 1) {
            boolean uploaded = false;
            for (ScanPhoneEntity scanPhoneEntity : selectedVideoList) {
                if (scanPhoneEntity.getFileState() == FileState.UPLOADED) {
                    uploaded = true;
                    break;
                }
            }
            if (uploaded) {
                showAlreadyUploadDialog(true);
            } else {
                setCustomDialog(getString(R.string.sure_upload_vid), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the STS state in error, DeviceService is asked to refresh it, and a
                        // new thread loops on isFirstCheckSTSOver until it returns true before
                        // starting the batch from that thread. That is why uploadVideoesPics posts
                        // its toast and message through handler. Otherwise the batch starts at
                        // once on the click thread.
                        if (userLoad.isGetSTSError()) {
                            DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.UPDATEAUTOERROR, "STS");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (!DeviceService.isFirstCheckSTSOver()) {

                                    }
                                    uploadVideoesPics(true);
                                }
                            }).start();
                        } else {
                            uploadVideoesPics(true);
                        }
                        // builder is the field set by setCustomDialog, so these listeners dismiss
                        // the dialog they belong to.
                        if (builder != null) {
                            builder.dismiss();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (builder != null) {
                            builder.dismiss();
                        }
                    }
                });
            }
        } else {
            // Same flow as the video branch, checked against the selected pictures.
            boolean uploaded = false;
            for (ScanPhoneEntity scanPhoneEntity : selectedPicList) {
                if (scanPhoneEntity.getFileState() == FileState.UPLOADED) {
                    uploaded = true;
                    break;
                }
            }
            if (uploaded) {
                showAlreadyUploadDialog(false);
            } else {
                setCustomDialog(getString(R.string.sure_upload_pic), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userLoad.isGetSTSError()) {
                            DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.UPDATEAUTOERROR, "STS");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (!DeviceService.isFirstCheckSTSOver()) {

                                    }
                                    uploadVideoesPics(false);
                                }
                            }).start();
                        } else {
                            uploadVideoesPics(false);
                        }
                        if (builder != null) {
                            builder.dismiss();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (builder != null) {
                            builder.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Confirm dialog for a batch that includes already-uploaded items. Confirming uploads the
     * batch of the given kind with the same STS wait as uploadPicsOrVids; cancelling only closes
     * it. It uses a local dialog, not the builder field.
     */
    private void showAlreadyUploadDialog(final boolean isVid) {
        final AlertDialog builder = new AlertDialog.Builder(mActivity).create();
        builder.show();
        if (builder.getWindow() == null) {
            return;
        }
        builder.getWindow().setContentView(R.layout.pop_user);
        TextView title = (TextView) builder.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
        if (title != null && btn_cancle != null && btn_sure != null) {
            title.setText(getString(R.string.already_upload));
            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userLoad.isGetSTSError()) {
                        DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.UPDATEAUTOERROR, "STS");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!DeviceService.isFirstCheckSTSOver()) {

                                }
                                uploadVideoesPics(isVid);
                            }
                        }).start();
                    } else {
                        uploadVideoesPics(isVid);
                    }
                    builder.dismiss();
                }
            });
        }
    }

    // pictures are stored without a videoName
    private int judgePicOrVid() {

        // Example: a stack with two video selections and one picture sets both flags and returns
        // 0; an empty stack returns -1.
        boolean vids = false;
        boolean pics = false;

        for (UploadStorer uploadStorer : mUploadStack) {
            if (uploadStorer.videoName == null) {
                pics = true;
            } else {
                vids = true;
            }
        }

        if (vids && pics) {
            return 0;//不允许
        } else if (vids && !pics) {
            return 1;
        } else if (!vids && pics) {
            return 2;
        } else {
            return -1;
        }

    }

    /**
     * Called with true for videos and false for pictures. More than five queued selections are
     * refused with a toast and nothing is sent; six selections, for example, leave the selection
     * and edit mode as they are. Otherwise each storer goes to the service in click order, and the
     * message then resets the selection on the handler's thread.
     */
    private void uploadVideoesPics(boolean isFlag) {
        int size = mUploadStack.size();
        if (size > 5) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, getString(R.string.download_over_num), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        Message message = handler.obtainMessage(UPLOAD_PIC_VID_CLICK);

        for (int i = 0; i < size; i++) {
            UploadStorer uploadStorer = mUploadStack.get(i);
            // The last storer is handled the same way as the others, and message.obj ends up
            // holding isFlag.
            if (i == size - 1) {
                if (isFlag) {
                    message.obj = true;
                    uploadVideoes(uploadStorer);
                } else {
                    message.obj = false;
                    uploadPics(uploadStorer);
                }
            } else {
                if (isFlag) {
                    message.obj = true;
                    uploadVideoes(uploadStorer);
                } else {
                    message.obj = false;
                    uploadPics(uploadStorer);
                }
            }
        }
        handler.sendMessage(message);
    }

    /**
     * Builds a pop_user dialog and stores it in the builder field for the listeners to dismiss. It
     * shows or hides the cancel button by the cancle flag and attaches the given listeners;
     * without a window it returns with a bare dialog shown.
     */
    private void setCustomDialog(String title, boolean cancle, View.OnClickListener ok, View.OnClickListener cancel) {
        builder = new AlertDialog.Builder(mActivity).create();
        builder.show();
        if (builder.getWindow() == null) {
            return;
        }
        builder.getWindow().setContentView(R.layout.pop_user);
        TextView tv_msg = (TextView) builder.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
        if (cancle) {
            btn_cancle.setVisibility(View.VISIBLE);
        } else {
            btn_cancle.setVisibility(View.GONE);
        }
        Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
        if (tv_msg != null && btn_cancle != null && btn_sure != null) {
            tv_msg.setText(title);
            btn_cancle.setOnClickListener(cancel);
            btn_sure.setOnClickListener(ok);
        }
    }

    /**
     * The entity is read from the adapter at the storer's recorded positions, so those positions
     * must still point at the same row when the batch is sent. Batch uploads pass false for the
     * private flag.
     */
    private void uploadVideoes(UploadStorer uploadStorer) {
        String videoUrl = uploadStorer.videoUrl;
        ScanPhoneEntity child = (ScanPhoneEntity) mAdapter.getChild(uploadStorer.groupPosition, uploadStorer.childPosition);
        myUploadService.upLoadVideoForPhoneFile(child, videoUrl, false);
    }

    /**
     * Pictures go up with PictureType.NORMAL, a null fourth argument and the private flag off.
     */
    private void uploadPics(UploadStorer uploadStorer) {
        String videoUrl = uploadStorer.videoUrl;
        ScanPhoneEntity child = (ScanPhoneEntity) mAdapter.getChild(uploadStorer.groupPosition, uploadStorer.childPosition);
        myUploadService.upLoadPhotoForPhoneFile(child, videoUrl, PictureType.NORMAL, null, false);
    }


    /**
     * Clears every selection structure first. It then either selects every row in the groups whose
     * click status is 1, the same groups onItemLongClick counted into totalSize, or deselects
     * everything. selectedCount is set to totalSize rather than recounted. After select-all, each
     * row has a storer in mUploadStack with a null holder; deselect-all leaves mUploadStack empty.
     */
    private void selectAll() {
        if (mAdapter == null) {
            return;
        }
        selectedVideoList.clear();
        selectedPicList.clear();
        mUploadObjs.clear();
        mUploadStack.clear();
        containers.clear();
        if (!isAllSelected) {

            if (mAdapter.getGroupClickStatus(0) == 1) {//视频
                ArrayList<ScanPhoneEntity> scanPhoneEntities1 = mAdapter.getData().get(0);
                for (int i = 0; i < scanPhoneEntities1.size(); i++) {
                    ScanPhoneEntity scanPhoneEntity = scanPhoneEntities1.get(i);
                    addChooseObjs(0, i);
                    // The video storer's name is the last "/" segment of its path:
                    // ".../clip01.mp4" gives "clip01.mp4". This non-null name marks it as a video
                    // for judgePicOrVid.
                    String videoUrl = videoUrls.get(i);
                    String[] split = videoUrl.split("/");
                    addUploadObjs(null, split[split.length - 1], scanPhoneEntity.getTitle(), videoUrl, 0, 0, i);

                    if (!scanPhoneEntity.isSelected()) {
                        scanPhoneEntity.setSelected(true);
                    }
                    selectedVideoList.add(scanPhoneEntity);
                }
            }
            if (mAdapter.getGroupClickStatus(1) == 1) {//相片
                ArrayList<ScanPhoneEntity> scanPhoneEntities1 = mAdapter.getData().get(1);
                for (int i = 0; i < scanPhoneEntities1.size(); i++) {
                    ScanPhoneEntity scanPhoneEntity = scanPhoneEntities1.get(i);
                    addChooseObjs(1, i);
                    // Picture storers get null name and title, which marks them as pictures for
                    // judgePicOrVid.
                    addUploadObjs(null, null, null, picUrls.get(i), 0, 1, i);
                    if (!scanPhoneEntity.isSelected()) {
                        scanPhoneEntity.setSelected(true);
                    }
                    selectedPicList.add(scanPhoneEntity);
                }
            }

            selectedCount = totalSize;
            selected_delete_btn.setEnabled(true);
            select_all.setText(getString(R.string.cancel_all_selected));
            isAllSelected = true;

        } else {
            // The selection lists were already emptied above, so this branch only clears the row
            // flags.
            for (ArrayList<ScanPhoneEntity> scanSDcardEntities : mAdapter.getData()) {
                for (ScanPhoneEntity scanSDcardEntity : scanSDcardEntities) {
                    if (scanSDcardEntity.isSelected()) {
                        scanSDcardEntity.setSelected(false);
                    }
                }

            }
            selectedCount = 0;
            selected_delete_btn.setEnabled(false);
            select_all.setText(getString(R.string.all_selected));
            isAllSelected = false;
        }
        mAdapter.notifyDataSetChanged();
        setBtnDeleteBackground(selectedCount);
        selectedCountTV.setText(selectedCount + "");
    }

    private void deleteVidsOrPics() {

        // With nothing selected the delete button is disabled and no dialog is shown.
        if (selectedCount == 0) {
            selected_delete_btn.setEnabled(false);
            return;
        } else {
            // Lists that are null are recreated before the dialog reads their sizes.
            if (selectedVideoList == null) {
                selectedVideoList = new ArrayList<>();
            }
            if (selectedPicList == null) {
                selectedPicList = new ArrayList<>();
            }
            if (videoDelSuccessUrls == null) {
                videoDelSuccessUrls = new ArrayList<>();
            }
            if (picDelSuccessUrls == null) {
                picDelSuccessUrls = new ArrayList<>();
            }
            if (picDelFailedUrls == null) {
                picDelFailedUrls = new ArrayList<>();
            }
            if (videoDelFailedUrls == null) {
                videoDelFailedUrls = new ArrayList<>();
            }
        }

        final AlertDialog builder = new AlertDialog.Builder(mActivity).create();
        builder.show();
        if (builder.getWindow() == null) {
            return;
        }
        builder.getWindow().setContentView(R.layout.pop_user);
        TextView tv_msg = (TextView) builder.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
        if (tv_msg != null && btn_cancle != null && btn_sure != null) {
            // The message is HTML with the counts in red font tags, using one wording each for
            // pictures and videos, pictures only, and videos only; Html.fromHtml renders it.
            String str = null;
            int picTotalSizes = selectedPicList.size();
            int vedioTotalSizes = selectedVideoList.size();
            if (picTotalSizes != 0 && vedioTotalSizes != 0) {
                str = getString(R.string.ok_delete_nums_3) + " <font color='#FF0000'>" +
                        picTotalSizes + "</font> " + getString(R.string.pic_1) + "<font color='#FF0000'> " +
                        vedioTotalSizes + "</font>" + getString(R.string.phone_scan_file_del_success_5);
            } else if (picTotalSizes != 0 && vedioTotalSizes == 0) {
                str = getString(R.string.ok_delete_nums_2) + " <font color='#FF0000'>" +
                        picTotalSizes + "</font> " + getString(R.string.pic);
            } else if (picTotalSizes == 0 && vedioTotalSizes != 0) {
                str = getString(R.string.ok_delete_nums_1) + " <font color='#FF0000'>" + vedioTotalSizes + "</font> " + getString(R.string.phone_scan_file_del_success_4);
            }
            tv_msg.setText(Html.fromHtml(str));
            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs synchronously in the click, then the dialog closes.
                    deleteTask();
                    builder.dismiss();
                }
            });
        }

    }

    /**
     * For each selected item, deletes its thumbnail and the file at its listed URL. The
     * entity and URL are removed from their lists so indexes stay aligned. The path prefix is
     * rebuilt when no scan has set it yet. The counts reported are the selection sizes.
     */
    private void deleteTask() {
        videoDeleteSuccessCount = 0;
        picDeleteSuccessCount = 0;
        if (selectedVideoList.size() != 0) {
            videoDeleteSuccessCount = selectedVideoList.size();
            for (ScanPhoneEntity scanSDcardEntity : selectedVideoList) {
                new File(scanSDcardEntity.getPicPath()).delete();
                if (pathThumVideo == null) {
                    pathThumVideo = getPath(PathUtil.getDownloadVideo()) + File.separator;
                }
                // The URL is read at the entity's current index before the entity is removed,
                // which keeps the two lists aligned. For example, deleting the entity at index 1
                // also deletes and removes videoUrls.get(1).
                int at = videoList.indexOf(scanSDcardEntity);
                String s = at >= 0 ? videoUrls.get(at) : pathThumVideo + scanSDcardEntity.getTitle() + ".mp4";
                new File(s).delete();
                videoList.remove(scanSDcardEntity);
                if (videoUrls.contains(s)) {
                    videoUrls.remove(s);
                }
            }
            selectedVideoList.clear();
            // showNormalView leaves edit mode and notifies the adapter, which is how the removed
            // rows disappear.
            showNormalView();
        }
        if (selectedPicList.size() != 0) {
            picDeleteSuccessCount = selectedPicList.size();
            for (ScanPhoneEntity scanSDcardEntity : selectedPicList) {
                if (pathThumPic == null) {
                    pathThumPic = getPath(PathUtil.getDownloadPicture()) + File.separator;
                }
                // Same index lookup as for videos; here the picture file is deleted before its
                // thumbnail.
                int at = picList.indexOf(scanSDcardEntity);
                String s = at >= 0 ? picUrls.get(at) : pathThumPic + scanSDcardEntity.getTitle() + ".jpg";
                new File(s).delete();
                new File(scanSDcardEntity.getPicPath()).delete();
                picList.remove(scanSDcardEntity);
                if (picUrls.contains(s)) {
                    picUrls.remove(s);
                }
            }
            selectedPicList.clear();
            showNormalView();
        }
        selectedCount = 0;
        selectedCountTV.setText(selectedCount + "");
        // The toast reports the selection sizes, not the results of File.delete.
        ToastUtil.show(getString(R.string.phone_scan_file_del_success_1) + " " + videoDeleteSuccessCount + " " + getString(R.string.phone_scan_file_del_success_2) + "," + picDeleteSuccessCount + " " + getString(R.string.phone_scan_file_del_success_3));
    }

    /**
     * For each entity whose title has a record in the file-info DAO, the state becomes UPLOADED or
     * NORMAL from that record; entities without a record keep their state. The DAO is fetched here
     * if initView has not set it.
     */
    private void checkFileState(boolean isVideo) {
        int size = 0;
        List<ScanPhoneEntity> list = null;

        if (isVideo) {
            size = videoList.size();
            list = videoList;
        } else {
            size = picList.size();
            list = picList;
        }

        if (mFileInfoDao == null) {
            if (userLoad == null) {
                userLoad = UserLoad.getInstance();
            }
            mFileInfoDao = userLoad.getmFileInfoDao();
        }
        // An empty list leads to no queries.
        if (size > 0) {
            int position = -1;
            ScanPhoneEntity entity = null;

            for (ScanPhoneEntity scanPhoneEntity : list) {
                String name = scanPhoneEntity.getTitle();
                FileInfo fileInfo = mFileInfoDao.queryFile(name);
                if (fileInfo != null) {
                    boolean upLoaded = fileInfo.isUpLoaded();
                    position = list.indexOf(scanPhoneEntity);
                    if (upLoaded) {
                        scanPhoneEntity.setFileState(FileState.UPLOADED);
                        entity = scanPhoneEntity;
                    } else {
                        scanPhoneEntity.setFileState(FileState.NORMAL);
                        entity = scanPhoneEntity;
                    }
                }
            }
            if (position == -1) {
                return;
            }
            if (entity == null) {
                return;
            }

            // The last matched entity is written back at its own index. The states were already
            // set on the objects inside the loop, so the list holds the same entities afterwards.
            if (isVideo) {
                this.videoList.set(position, entity);
            } else {
                picList.set(position, entity);
            }
        }
    }

    /**
     * Acts only when the entity is marked UPLOADED. A first dialog asks whether to upload again;
     * confirming disables the row's button and opens the title and description form. Other states
     * show no dialog.
     */
    private void continueUpload(final ScanPhoneEntity scanPhoneEntity1, final String videoURL2, final PinnedHeaderPhoneExpandableAdapter.ViewHolder viewHolder, final boolean isVideo) {
        if (scanPhoneEntity1.getFileState() == FileState.UPLOADED) {
            android.app.AlertDialog alertDialogNet = new android.app.AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.prompt_message))
                    .setMessage(getString(R.string.continueupload))
                    .setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.net_Continue_upload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The button is disabled before the form opens; the UPLOAD_START
                            // callback enables it again.
                            viewHolder.bt_upload.setEnabled(false);

                            isUploading = true;

                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                            View view = View.inflate(mActivity, R.layout.upload_edit, null);
                            final EditText et_name = (EditText) view.findViewById(R.id.et_upload_title);
                            final EditText et_description = (EditText) view.findViewById(R.id.et_upload_description);
                            final CheckBox cb_private_upload = (CheckBox) view.findViewById(R.id.cb_private_upload);
                            builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    String title = et_name.getText().toString().trim();
                                    String description = et_description.getText().toString().trim();

                                    // The title must be 1 to 10 characters after trimming and the
                                    // description at most 70. For example, an 11-character title
                                    // shows a toast, and controlDialog with false keeps the form
                                    // open for correction.
                                    if (title.length() == 0) {
                                        ToastUtil.show(R.string.title_not_null);
                                        controlDialog(di, false);
                                        return;
                                    }

                                    if (title.length() > 10) {
                                        ToastUtil.show(R.string.title_too_much);
                                        controlDialog(di, false);
                                        return;
                                    }
                                    if (description.length() > 70) {
                                        ToastUtil.show(R.string.title_too_much);
                                        controlDialog(di, false);
                                        return;
                                    }
                                    scanPhoneEntity1.setDescription(description);
                                    scanPhoneEntity1.setName(title);

                                    // Passing true lets the form close normally after this click.
                                    controlDialog(di, true);

                                    // The form's private checkbox is passed through to the
                                    // service.
                                    if (isVideo) {
                                        myUploadService.upLoadVideoForPhoneFile(scanPhoneEntity1, videoURL2, cb_private_upload.isChecked());
                                    } else {
                                        myUploadService.upLoadPhotoForPhoneFile(scanPhoneEntity1, videoURL2, PictureType.NORMAL, null, cb_private_upload.isChecked());
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    controlDialog(di, true);
                                }
                            });

                            final android.app.AlertDialog dialog3 = builder.create();
                            dialog3.setView(view, 0, 0, 0, 0);
                            dialog3.show();
                        }
                    }).create();
            // Touching outside does not close the first dialog.
            alertDialogNet.setCanceledOnTouchOutside(false);
            alertDialogNet.show();
        }
    }

    // toggles the dialog's private "mShowing" flag so a button click can keep it open
    private void controlDialog(DialogInterface dialog, boolean close) {
        try {
            // With false, the dismiss that follows a button click sees the dialog as not showing
            // and leaves it on screen; true restores normal closing. Reflection failures are
            // printed and the click continues.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPath(String path) {

        // A null path yields the root alone; callers add File.separator after the result
        // themselves.
        StringBuilder myPath = new StringBuilder(PathUtil.getIpdvhero());
        if (path != null) {
            myPath.append(path);
        }
        return myPath.toString();
    }

    @Override
    protected void setListener() {
        // In row clicks, ll_phone_scan and iv_select toggle selection in edit mode or open a
        // viewer otherwise. bt_upload starts, cancels or repeats an upload, and bt_delete deletes
        // one row after confirmation.
        mAdapter.setOnItemClickListener(new PinnedHeaderPhoneExpandableAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(final PinnedHeaderPhoneExpandableAdapter.ViewHolder holder, View mView, final int groupPosition, final int childPosition) {
                int id = mView.getId();
                switch (id) {
                    case R.id.ll_phone_scan:
                    case R.id.iv_select://点击图标
                        HolderContainer temp = null;
                        if (isEdit) {//编辑
                            if (groupPosition == 0) {//视频
                                // Selecting adds the entity, a storer with the video file name, a
                                // position record and a holder record. Deselecting removes the
                                // same by URL and by position, so mUploadStack keeps matching the
                                // rows still checked.
                                final ScanPhoneEntity phoneEntity = videoList.get(childPosition);
                                phoneEntity.setSelected(!phoneEntity.isSelected());
                                if (phoneEntity.isSelected()) {
                                    selectedCount++;
                                    selectedVideoList.add(videoList.get(childPosition));

                                    String videoTitle = phoneEntity.getTitle();
                                    String videoUrl = videoUrls.get(childPosition);
                                    String[] split = videoUrl.split("/");
                                    String videoName = split[split.length - 1];
                                    addUploadObjs(holder, videoName, videoTitle, videoUrl, 0, groupPosition, childPosition);
                                    addChooseObjs(groupPosition, childPosition);

                                    HolderContainer holderContainer = new HolderContainer();
                                    holderContainer.holder = holder;
                                    holderContainer.chip = childPosition;
                                    holderContainer.grop = groupPosition;
                                    containers.add(holderContainer);
                                } else {
                                    selectedCount--;
                                    selectedVideoList.remove(videoList.get(childPosition));
                                    String videoUrl = videoUrls.get(childPosition);
                                    removeUploadObjs(videoUrl);
                                    removeChooseObjs(groupPosition, childPosition);

                                    // The matching container is found first and removed after the
                                    // loop, because removing inside a for-each over an ArrayList
                                    // throws ConcurrentModificationException.
                                    for (HolderContainer container : containers) {
                                        int grop = container.grop;
                                        int chip = container.chip;
                                        if (grop == groupPosition && chip == childPosition) {
                                            temp = container;
                                        }
                                    }
                                    if (temp != null) {
                                        containers.remove(temp);
                                    }

                                }

                            } else if (groupPosition == 1) {//相片
                                // Same bookkeeping as the video branch, with picture storers
                                // carrying a null name.
                                final ScanPhoneEntity phoneEntity = picList.get(childPosition);
                                phoneEntity.setSelected(!phoneEntity.isSelected());
                                if (phoneEntity.isSelected()) {
                                    selectedCount++;
                                    selectedPicList.add(picList.get(childPosition));
                                    String picUrl = picUrls.get(childPosition);
                                    addUploadObjs(holder, null, null, picUrl, 0, groupPosition, childPosition);
                                    addChooseObjs(groupPosition, childPosition);

                                    HolderContainer holderContainer = new HolderContainer();
                                    holderContainer.holder = holder;
                                    holderContainer.grop = groupPosition;
                                    holderContainer.chip = childPosition;
                                    containers.add(holderContainer);
                                } else {
                                    selectedCount--;

                                    selectedPicList.remove(picList.get(childPosition));

                                    String picUrl = picUrls.get(childPosition);
                                    removeUploadObjs(picUrl);
                                    removeChooseObjs(groupPosition, childPosition);

                                    for (HolderContainer container : containers) {
                                        int grop = container.grop;
                                        int chip = container.chip;
                                        if (grop == groupPosition && chip == childPosition) {
                                            temp = container;
                                        }
                                    }
                                    if (temp != null) {
                                        containers.remove(temp);
                                    }
                                }
                            }
                            selectedCountTV.setText(selectedCount + "");
                            setBtnDeleteBackground(selectedCount);
                            // For example, with totalSize 3 the third selection sets isAllSelected
                            // and switches the label to cancel-all; the next deselection switches
                            // it back.
                            if (selectedCount == totalSize) {
                                isAllSelected = true;
                                select_all.setText(getString(R.string.cancel_all_selected));
                            } else {
                                isAllSelected = false;
                                select_all.setText(getString(R.string.all_selected));
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // Outside edit mode the click opens the file, and the position is
                            // remembered in groupPos and childPos.
                            groupPos = groupPosition;
                            childPos = childPosition;
                            playVedio(groupPosition, childPosition);
                        }
                        break;
                    case R.id.bt_upload:
                        // The row's view is taken from the adapter's map under "group_child", and
                        // its holder is updated by the runnables below.
                        HashMap<String, View> viewMap = mAdapter.getViewMap();
                        String index = groupPosition + "_" + childPosition;
                        final View convertView = viewMap.containsKey(index) ? viewMap.get(index) : null;
                        final PinnedHeaderPhoneExpandableAdapter.ViewHolder viewHolder = (PinnedHeaderPhoneExpandableAdapter.ViewHolder) convertView.getTag();

                        if (groupPosition == 0) {
                            final ScanPhoneEntity scanPhoneEntity = (ScanPhoneEntity) mAdapter.getChild(0, childPosition);
                            final String videoURL = videoUrls.get(childPosition);
                            if (myUploadService != null) {
                                // A click on a row the service is uploading cancels it. The URL is
                                // dropped from the service and the batch stack, then the icon and
                                // state are restored from the DAO record: UPLOADED if the record
                                // says so, otherwise NORMAL, with progress back to 0.
                                if (myUploadService.isUploading(videoURL)) {
                                    myUploadService.removeUploadVideo(videoURL);
                                    removeUploadObjs(videoURL);
                                    if (!myUploadService.getServiceIsUploading()) {
                                        isUploading = false;
                                    }

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            FileInfo fileInfo = mFileInfoDao.queryFile(scanPhoneEntity.getTitle());

                                            boolean isUpload = fileInfo == null ? false : fileInfo.isUpLoaded();
                                            if (isUpload) {
                                                viewHolder.bt_upload.setImageResource(R.drawable.downloadfinish);
                                                scanPhoneEntity.setFileState(FileState.UPLOADED);
                                            } else {
                                                viewHolder.bt_upload.setImageResource(R.drawable.upload);
                                                scanPhoneEntity.setFileState(FileState.NORMAL);
                                            }
                                            viewHolder.bt_upload.setEnabled(true);
                                            scanPhoneEntity.setProgress(0);
                                            scanPhoneEntity.setPercent(0 + "%");
                                            viewHolder.ll_progress.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    // When the file is not uploading, an already uploaded file
                                    // goes through continueUpload's extra confirmation; any other
                                    // opens the title and description form.
                                    boolean isContinue = scanPhoneEntity.getFileState() == FileState.UPLOADED;
                                    if (isContinue) {
                                        continueUpload(scanPhoneEntity, videoURL, viewHolder, true);
                                    } else {

                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                                        View view = View.inflate(mActivity, R.layout.upload_edit, null);
                                        final EditText et_name = (EditText) view.findViewById(R.id.et_upload_title);
                                        final EditText et_description = (EditText) view.findViewById(R.id.et_upload_description);
                                        final CheckBox cb_private_upload = (CheckBox) view.findViewById(R.id.cb_private_upload);

                                        builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String title = et_name.getText().toString().trim();
                                                String description = et_description.getText().toString().trim();

                                                if (title.length() == 0) {
                                                    ToastUtil.show(R.string.title_not_null);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }

                                                if (title.length() > 10) {
                                                    ToastUtil.show(R.string.title_too_much);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }
                                                if (description.length() > 70) {
                                                    ToastUtil.show(R.string.title_too_much);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }
                                                scanPhoneEntity.setDescription(description);
                                                scanPhoneEntity.setName(title);
                                                // The video form also stores the title as the custom
                                                // title; the picture form below does not.
                                                scanPhoneEntity.setCustomTitle(title);

                                                isUploading = true;

                                                controlDialog(dialog, true);
                                                // The button stays disabled until the UPLOAD_START
                                                // callback enables it again.
                                                viewHolder.bt_upload.setEnabled(false);
                                                myUploadService.upLoadVideoForPhoneFile(scanPhoneEntity, videoURL, cb_private_upload.isChecked());
                                            }
                                        }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                controlDialog(dialog, true);
                                            }
                                        });

                                        final android.app.AlertDialog dialog3 = builder.create();
                                        dialog3.setView(view, 0, 0, 0, 0);
                                        dialog3.show();
                                    }
                                }
                            }
                        } else {
                            // Picture branch with the same cancel, repeat and form logic, using
                            // picUrls and the photo calls of the service.
                            final ScanPhoneEntity scanPhoneEntity = (ScanPhoneEntity) mAdapter.getChild(1, childPosition);
                            final String picURL = picUrls.get(childPosition);

                            if (myUploadService != null) {
                                if (myUploadService.isUploading(picURL)) {

                                    myUploadService.removeUploadPhoto(picURL);
                                    removeUploadObjs(picURL);
                                    if (!myUploadService.getServiceIsUploading()) {
                                        isUploading = false;
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            FileInfo fileInfo = mFileInfoDao.queryFile(scanPhoneEntity.getTitle());

                                            boolean isUpload = fileInfo == null ? false : fileInfo.isUpLoaded();
                                            if (isUpload) {
                                                viewHolder.bt_upload.setImageResource(R.drawable.downloadfinish);
                                                scanPhoneEntity.setFileState(FileState.UPLOADED);
                                            } else {
                                                viewHolder.bt_upload.setImageResource(R.drawable.upload);
                                                scanPhoneEntity.setFileState(FileState.NORMAL);
                                            }
                                            viewHolder.bt_upload.setEnabled(true);
                                            scanPhoneEntity.setProgress(0);
                                            scanPhoneEntity.setPercent(0 + "%");
                                            viewHolder.ll_progress.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    boolean isContinue = scanPhoneEntity.getFileState() == FileState.UPLOADED;
                                    if (isContinue) {
                                        continueUpload(scanPhoneEntity, picURL, viewHolder, false);
                                    } else {

                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                                        View view = View.inflate(mActivity, R.layout.upload_edit, null);
                                        final EditText et_name = (EditText) view.findViewById(R.id.et_upload_title);
                                        final EditText et_description = (EditText) view.findViewById(R.id.et_upload_description);
                                        final CheckBox cb_private_upload = (CheckBox) view.findViewById(R.id.cb_private_upload);

                                        builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String title = et_name.getText().toString().trim();
                                                String description = et_description.getText().toString().trim();

                                                if (title.length() == 0) {
                                                    ToastUtil.show(R.string.title_not_null);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }

                                                if (title.length() > 10) {
                                                    ToastUtil.show(R.string.title_too_much);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }
                                                if (description.length() > 70) {
                                                    ToastUtil.show(R.string.title_too_much);
                                                    controlDialog(dialog, false);
                                                    return;
                                                }
                                                scanPhoneEntity.setDescription(description);
                                                scanPhoneEntity.setName(title);

                                                isUploading = true;

                                                controlDialog(dialog, true);
                                                viewHolder.bt_upload.setEnabled(false);
                                                myUploadService.upLoadPhotoForPhoneFile(scanPhoneEntity, picURL, PictureType.NORMAL, null, cb_private_upload.isChecked());
                                            }
                                        }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                controlDialog(dialog, true);
                                            }
                                        });

                                        final android.app.AlertDialog dialog3 = builder.create();
                                        dialog3.setView(view, 0, 0, 0, 0);
                                        dialog3.show();
                                    }
                                }
                            }
                        }
                        break;
                    case R.id.bt_delete:
                        if (groupPosition == 0) {
                            // The entity and childPosition are captured when the dialog opens.
                            // Confirming deletes the thumbnail and the video file and removes
                            // index childPosition from both videoList and videoUrls, keeping them
                            // aligned.
                            final ScanPhoneEntity scanPhoneEntity = videoList.get(childPosition);
                            String string = String.format(mResources.getString(R.string.are_you_sure_delete_video), scanPhoneEntity.getTitle());
                            new android.app.AlertDialog.Builder(mActivity).setTitle(R.string.delete_video).setMessage(string)
                                    .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new File(scanPhoneEntity.getPicPath()).delete();
                                            new File(videoUrls.get(childPosition)).delete();
                                            videoList.remove(childPosition);
                                            videoUrls.remove(childPosition);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                        } else if (groupPosition == 1) {
                            final ScanPhoneEntity scanPhoneEntity = picList.get(childPosition);
                            String string = String.format(mResources.getString(R.string.are_you_sure_delete_picture), scanPhoneEntity.getTitle());
                            new android.app.AlertDialog.Builder(mActivity).setTitle(getString(R.string.delete_picture)).setMessage(string)
                                    .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new File(picUrls.get(childPosition)).delete();
                                            new File(scanPhoneEntity.getPicPath()).delete();
                                            picList.remove(childPosition);
                                            picUrls.remove(childPosition);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemLongClick(int mGroupPosition) {
                // Enters edit mode from normal mode only. It locks paging, tabs and refresh,
                // counts totalSize from the groups whose click status is 1, clears earlier
                // selections and shows the bottom bar.
                if (!isEdit) {
                    clearFunctionsForEdit();
                    totalSize = 0;
                    int groupStatus1 = mAdapter.getGroupClickStatus(0);//获取状态
                    int groupStatus2 = mAdapter.getGroupClickStatus(1);//获取状态
                    if (groupStatus1 == 1) {//视频
                        ArrayList<ScanPhoneEntity> list = mAdapter.getData().get(0);
                        totalSize += list.size();
                    }
                    if (groupStatus2 == 1) {//相片
                        ArrayList<ScanPhoneEntity> list = mAdapter.getData().get(1);
                        totalSize += list.size();
                    }
                    selectedVideoList.clear();
                    selectedPicList.clear();
                    isAllSelected = false;
                    showDeleteOrDownLoadElements();
                }
            }
        });
        sr_scan_sdcard.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting to a Handler on the current thread runs the rescan after onRefresh
                // returns. Both scans start with the spinner on, and each turns it off at its end.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        sr_scan_sdcard.setRefreshing(true);
                        picList.clear();
                        videoList.clear();
                        videoUrls.clear();
                        picUrls.clear();
                        getThumPic();
                        getThumVideo();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Edit mode locks navigation: the list gets its edit flag, the pager stops swiping, every tab
     * in the TabLayout's first child strip ignores clicks, and pull-to-refresh is disabled.
     * recoverFunctions reverses each step.
     */
    private void clearFunctionsForEdit() {
        mPinnedHeaderExpandableListView.setEdit(true);
        mScrollViewPager.setNoScroll(true);

        if (mTabLayout != null) {
            LinearLayout ll_mTabLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < ll_mTabLayout.getChildCount(); i++) {
                View tabView = ll_mTabLayout.getChildAt(i);
                if (tabView != null) {
                    tabView.setClickable(false);
                }
            }
        }

        sr_scan_sdcard.setEnabled(false);
    }

    /**
     * Sorts by title in descending order, so "clip02" comes before "clip01". It must keep the same
     * order as StringComparator for the entity and URL lists to stay aligned.
     */
    class MyComparator implements Comparator<ScanPhoneEntity> {
        @Override
        public int compare(ScanPhoneEntity lhs, ScanPhoneEntity rhs) {
            String a = lhs.getTitle();
            String b = rhs.getTitle();
            return b.compareTo(a);
        }
    }

    /**
     * Descending order of the path without its extension, used on the URL lists so they follow
     * the entity lists.
     */
    class StringComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            // Each path needs a '.', since without one lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException.
            String a = lhs.substring(0, lhs.lastIndexOf('.'));
            String b = rhs.substring(0, rhs.lastIndexOf('.'));
            return b.compareTo(a);
        }
    }

    /**
     * A nonzero count enables both the delete and upload buttons with the active style; zero
     * disables both and greys their text.
     */
    private void setBtnDeleteBackground(int allSelected) {
        if (allSelected != 0) {
            selected_delete_btn.setBackgroundResource(R.drawable.button_shape);
            selected_delete_btn.setEnabled(true);
            selected_delete_btn.setTextColor(Color.WHITE);
            selected_upload_btn.setBackgroundResource(R.drawable.button_shape);
            selected_upload_btn.setEnabled(true);
            selected_upload_btn.setTextColor(Color.WHITE);
        } else {
            selected_delete_btn.setBackgroundResource(R.drawable.button_noclickable_shape);
            selected_delete_btn.setEnabled(false);
            selected_delete_btn.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
            selected_upload_btn.setBackgroundResource(R.drawable.button_noclickable_shape);
            selected_upload_btn.setEnabled(false);
            selected_upload_btn.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
        }
    }

    /**
     * Appends one storer to the batch. Callers pass a null videoName for pictures, which
     * judgePicOrVid depends on, and selectAll passes a null holder.
     */
    private void addUploadObjs(PinnedHeaderPhoneExpandableAdapter.ViewHolder holder, String videoName, String videoTitle, String videoUrl, int cateID, int groupPosition, int childPosition) {

        UploadStorer uploadStorer = new UploadStorer();
        uploadStorer.groupPosition = groupPosition;
        uploadStorer.childPosition = childPosition;
        uploadStorer.cateID = cateID;
        uploadStorer.videoName = videoName;
        uploadStorer.videoTitle = videoTitle;
        uploadStorer.videoUrl = videoUrl;
        uploadStorer.holder = holder;

        mUploadStack.add(uploadStorer);
    }

    /**
     * Removes the last storer whose URL equals the argument. It is found first and removed after
     * the loop, so the list is not changed during iteration.
     */
    private void removeUploadObjs(String videoURL1) {
        UploadStorer temp = null;
        for (UploadStorer uploadStorer : mUploadStack) {
            if (uploadStorer.videoUrl.equals(videoURL1)) {
                temp = uploadStorer;
            }
        }
        if (temp != null) {
            mUploadStack.remove(temp);
        }
    }

    private void addChooseObjs(int groupPosition, int childPosition) {
        UploadObj uploadObj = new UploadObj();
        uploadObj.childPos1 = childPosition;
        uploadObj.groupPos1 = groupPosition;

        mUploadObjs.add(uploadObj);
    }

    /**
     * Removes the last position record matching both indexes, using the same find-then-remove
     * order.
     */
    private void removeChooseObjs(int groupPosition, int childPosition) {
        UploadObj temp = null;
        for (UploadObj uploadObj : mUploadObjs) {
            int groupPos = uploadObj.groupPos1;
            int childPos = uploadObj.childPos1;

            if (groupPos == groupPosition && childPos == childPosition) {
                temp = uploadObj;
            }
        }
        if (temp != null) {
            mUploadObjs.remove(temp);
        }
    }

    /**
     * Holder plus group and child position of a row selected by click.
     */
    private class HolderContainer {
        private PinnedHeaderPhoneExpandableAdapter.ViewHolder holder;
        private int grop;
        private int chip;
    }

    /**
     * One queued selection for a batch upload: adapter position, file name (null for pictures),
     * title and path. toString prints every field for logging.
     */
    private class UploadStorer {
        private int groupPosition;
        private int childPosition;
        private String videoName;
        private String videoTitle;
        private String videoUrl;
        private int cateID;
        private String auth;
        private String address;
        private PinnedHeaderPhoneExpandableAdapter.ViewHolder holder;

        @Override
        public String toString() {
            return "UploadStorer{" +
                    "groupPosition=" + groupPosition +
                    ", childPosition=" + childPosition +
                    ", videoName='" + videoName + '\'' +
                    ", videoTitle='" + videoTitle + '\'' +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", cateID=" + cateID +
                    ", auth='" + auth + '\'' +
                    ", address='" + address + '\'' +
                    ", holder=" + holder +
                    '}';
        }
    }

    /**
     * Group and child position of one selected row.
     */
    private class UploadObj {
        private int groupPos1;
        private int childPos1;
    }


    /**
     * isEdit is set before the view changes, so the next row clicks toggle selection.
     */
    private void showDeleteOrDownLoadElements() {

        isEdit = true;
        showEditView();

    }


    /**
     * The first call inflates the bottom stub and wires its controls to this fragment. A second
     * inflate throws, so later calls only make the stub visible again, and the fields keep the
     * controls from the first inflation. The finally block resets the select-all label on both
     * paths.
     */
    private void showEditView() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.setEditStatus(true);
        mAdapter.notifyDataSetChanged();
        try {
            View inflate = mBottomViewStub.inflate();
            selectedCountTV = (TextView) inflate.findViewById(R.id.tv_select_num);
            selected_delete_btn = (Button) inflate.findViewById(R.id.btn_delete);
            selected_upload_btn = (Button) inflate.findViewById(R.id.btn_upload);
            select_all = (TextView) inflate.findViewById(R.id.select_all);
            selected_delete_btn.setOnClickListener(this);
            selected_upload_btn.setOnClickListener(this);
            select_all.setOnClickListener(this);
        } catch (Exception e) {
            // the stub was already inflated once
            mBottomViewStub.setVisibility(View.VISIBLE);
        } finally {
            select_all.setText(getString(R.string.all_selected));
        }

    }

    /**
     * Reverses clearFunctionsForEdit step by step.
     */
    private void recoverFunctions() {
        mPinnedHeaderExpandableListView.setEdit(false);

        if (mTabLayout != null) {
            LinearLayout ll_mTabLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < ll_mTabLayout.getChildCount(); i++) {
                View tabView = ll_mTabLayout.getChildAt(i);
                if (tabView != null) {
                    tabView.setClickable(true);
                }
            }
        }
        mScrollViewPager.setNoScroll(false);

        sr_scan_sdcard.setEnabled(true);
    }

    /**
     * Leaves edit mode: restores navigation, empties mUploadStack, clears every row's selected
     * flag, turns off the adapter's edit status and hides the bottom bar. The selection lists and
     * mUploadObjs are reset by the callers that need it.
     */
    private void showNormalView() {
        if (mAdapter == null) {
            return;
        }
        recoverFunctions();
        mUploadStack.clear();
        isEdit = false;
        for (ArrayList<ScanPhoneEntity> scanSDcardEntities : mAdapter.getData()) {
            for (ScanPhoneEntity scanSDcardEntity : scanSDcardEntities) {
                if (scanSDcardEntity.isSelected()) {
                    scanSDcardEntity.setSelected(false);
                }
            }
        }
        mAdapter.setEditStatus(false);
        mAdapter.notifyDataSetChanged();
        mBottomViewStub.setVisibility(View.GONE);
    }

    /**
     * Group 0 opens the video viewer with the row's video path. Any other group opens the picture
     * viewer with the picture path, the whole picUrls list and the row index.
     */
    private void playVedio(int mGroupPosition, int mChildPosition) {
        if (mGroupPosition == 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isShare", true);
            bundle.putString("VIDEOPATH", videoUrls.get(mChildPosition));
            OpenActivityUtil.openActivity(mActivity, bundle, VideoDeviceInfoActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isShare", true);
            bundle.putString("PICINFOPATH", picUrls.get(mChildPosition));
            bundle.putStringArrayList("connection", picUrls);
            bundle.putInt("index", mChildPosition);
            OpenActivityUtil.openActivity(mActivity, bundle, PictureDeviceInfoActivity.class);
        }
    }
}

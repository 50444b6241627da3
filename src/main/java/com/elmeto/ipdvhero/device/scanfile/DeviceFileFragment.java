/*
 * Lists the files on a connected device as two groups, videos then pictures, in a pinned-header
 * expandable list, and lets the user open, delete or download them one at a time or from a
 * multi-select edit bar. initView binds MyUploadService and calls getScanFile, which asks
 * ServiceManager for a semicolon-separated file list. It turns the reply into entities plus
 * parallel name and thumbnail lists, marks entries already in the local download folders and hands
 * both groups to the adapter. A long press enters edit mode, where ticked rows collect in
 * selectedVideoList, selectedPicList and mDownloadStack, and download() passes the stack to the
 * service, which reports back through downloadState. Deletes send DELETE_START and DELETE_FINISH
 * messages that handleMessage turns into a spinner and a full reload; every list indexed by child
 * position must stay aligned with videoList and picList.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.device.info.PictureDeviceInfoActivity;
import com.elmeto.ipdvhero.device.info.VideoDeviceInfoActivity;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.NoScrollViewPager;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements OnClickListener for the three controls of the edit bar and MyDownloadStateListener so
 * the bound service can push download progress into the visible rows.
 */
public class DeviceFileFragment extends BaseFragment implements View.OnClickListener, MyUploadService.MyDownloadStateListener {

    /**
     * Log tag, used only by the debug logs gated on LogUtils.DEBUG.
     */
    private static final java.lang.String TAG = "DeviceFileFragment";

    private PinnedHeaderExpandableListView mExpandableListView;
    private PinnedHeaderDeviceExpandableAdapter mExpandableAdapter;
    private Resources mResources;
    private ArrayList<String> group;
    /**
     * Given to the adapter at construction; getScanFile adds videoList first and picList second,
     * so adapter group 0 is videos and group 1 is pictures, matching the order of group.
     */
    private ArrayList<ArrayList<ScanDeviceEntity>> mListArrayList;
    /**
     * Picture entities in the order of the device reply; a picture child position indexes this
     * list, picNames and picThumNames alike.
     */
    private ArrayList<ScanDeviceEntity> picList;
    /**
     * Video entities in reply order; a video child position indexes this list, videoNames,
     * videoLRVNames and videoThumUrls alike.
     */
    private ArrayList<ScanDeviceEntity> videoList;
    private SwipeRefreshLayout sr_scan_device;
    private TextView select_all;
    private TextView selectedCountTV;
    /**
     * Picture entities ticked in edit mode; their size picks the wording of the delete and
     * download prompts, and deleteTask sends them to the device.
     */
    private ArrayList<ScanDeviceEntity> selectedPicList;
    /**
     * Video entities ticked in edit mode, kept in step with selectedCount by the row toggle,
     * selectAll and group collapse.
     */
    private ArrayList<ScanDeviceEntity> selectedVideoList;
    private Button selected_delete_btn;
    private Button selected_download_btn;

    /**
     * True while the edit bar is shown; a row tap then toggles selection instead of opening the
     * viewer.
     */
    private boolean isEdit = false;
    /**
     * Number of ticked rows; when it equals totalSize the select-all label switches to cancel-all,
     * and zero disables both bar buttons.
     */
    private int selectedCount = 0;
    /**
     * Tells selectAll whether the next press selects every counted row or clears them all.
     */
    private boolean isAllSelected = false;
    /**
     * Refilled on each batch download confirmation with the stacked entities already marked
     * DOWNLOADED; a non-empty list triggers the already-downloaded prompt.
     */
    private ArrayList<ScanDeviceEntity> downloadedList;
    /**
     * Raw picture entries from the reply, same index as picList; each serves as the download URL,
     * as the delete path suffix and as the key in mDownloadStack.
     */
    private ArrayList<String> picNames;
    /**
     * Raw video entries from the reply, same index as videoList, used as download URL, delete path
     * suffix and stack key.
     */
    private ArrayList<String> videoNames;
    /**
     * Message codes read by handleMessage around a batch delete.
     */
    private final int DELETE_START = 0;
    private final int DELETE_FINISH = 1;
    private ProgressDialog mProgressDialog;
    /**
     * Thumbnail paths for the videos, built by swapping the extension for THM, same index as
     * videoList.
     */
    private ArrayList<String> videoThumUrls;
    private MyUploadService myUploadService;
    /**
     * Scratch group and child positions found by downloadState; -1 means the entity is not in the
     * adapter data.
     */
    private int grp = -1;
    private int chp = -1;
    /**
     * Thumbnail paths for the pictures, same index as picList.
     */
    private ArrayList<String> picThumNames;
    private ViewStub mBottomViewStub;
    private TabLayout mTabLayout;
    private UserLoad userLoad;
    /**
     * Downloads chosen but not yet finished or cancelled, keyed by url; download() sends every
     * entry to the service, and entries leave through removeFromStack or a clear when edit mode
     * ends.
     */
    private ArrayList<DownloadStorer> mDownloadStack;
    /**
     * Video paths that jumpPlayOrPhoto appends to PathUtil.getInfoPath() for playback; for
     * "DCIM/A001.MP4" the THM swap and back gives "DCIM/A001.MP4".
     */
    private ArrayList<String> videoLRVNames;
    private NoScrollViewPager mScrollViewPager;
    /**
     * Row position saved on a normal tap so jumpPlayOrPhoto knows which group and which entry to
     * open.
     */
    private int groupPos;
    private int childPos;
    /**
     * Number of rows in the groups whose click status is 1 when edit mode was entered; the target
     * that marks all as selected.
     */
    private int totalSize;

    /**
     * Stores the tab bar whose tabs are made unclickable during edit mode; edit mode skips the
     * tabs while it is null.
     */
    public void setmTabLayout(TabLayout mTabLayout) {
        this.mTabLayout = mTabLayout;
    }

    /**
     * On connect, takes the service from the binder and registers this fragment for download
     * callbacks; after a disconnect the field is null again.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myUploadService = ((MyUploadService.MyBinder) service).getService();
            myUploadService.registerDownloadStateListener(DeviceFileFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myUploadService = null;
        }


    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
     * onDestroy.
     */
    private void bindService() {
        Intent intent = new Intent(mActivity, MyUploadService.class);
        mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * One pending download: the entity whose row shows progress, the file URL passed to the
     * service, and the thumbnail URL; removeFromStack and the cancel path match entries by url.
     */
    private class DownloadStorer{

        private String url;
        private String urlTHM;
        private ScanDeviceEntity entity;

    }

    /**
     * Spinner before a batch delete; on finish, hides it and reloads the whole list, since several
     * files may be gone.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DELETE_START:
                showDeleteLoading();
                break;
            case DELETE_FINISH:
                hideDeleteLoading();
                refreshAfterDelete();
                break;
        }
    }

    /**
     * Reuses a single dialog across deletes, and an outside touch does not dismiss it while the
     * request runs.
     */
    private void showDeleteLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.video_picture_deleting));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    public void setViewPager(NoScrollViewPager mScrollViewPager) {
        this.mScrollViewPager = mScrollViewPager;
    }

    /**
     * Dismisses only a showing dialog, so a finish without a start does nothing.
     */
    private void hideDeleteLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Clears the parallel name lists and the adapter groups before refetching, because getScanFile
     * clears only picList and videoList and appends to everything else. It uses select_all,
     * selectedCountTV and the bar buttons, which exist only after showEditView has inflated the
     * edit bar.
     */
    private void refreshAfterDelete() {
        videoNames.clear();
        videoLRVNames.clear();
        videoThumUrls.clear();
        picNames.clear();
        picThumNames.clear();
        selectedVideoList.clear();
        selectedPicList.clear();
        selectedCount = 0;
        select_all.setText(getString(R.string.all_selected));
        mExpandableAdapter.getData().clear();
        setBtnDeleteBackground(selectedCount);
        selectedCountTV.setText("" + selectedCount);
        // Refetches the device listing, then leaves edit mode so the bar hides and scrolling and
        // tabs return.
        getScanFile(mActivity, PathUtil.getAllFileList());
        showNormalView();
    }

    /**
     * Layout inflated by the base fragment for this screen.
     */
    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_device_file;
    }

    /**
     * Creates every list before the first getScanFile, because its callback appends to them; the
     * adapter must also exist first, since the callback adds the groups to it and setListener
     * attaches to it.
     */
    @Override
    protected void initView() {
        userLoad = UserLoad.getInstance();
        bindService();
        mResources = mActivity.getResources();
        group = new ArrayList<>();
        // Group titles in display order: index 0 videos, index 1 pictures, the indices the rest of
        // the code tests.
        group.add(mResources.getString(R.string.video));
        group.add(mResources.getString(R.string.picture));

        mListArrayList = new ArrayList<>();
        picList = new ArrayList<>();
        videoList = new ArrayList<>();
        selectedPicList = new ArrayList<>();
        selectedVideoList = new ArrayList<>();
        downloadedList = new ArrayList<>();
        picNames = new ArrayList<>();
        videoNames = new ArrayList<>();
        videoLRVNames = new ArrayList<>();
        videoThumUrls = new ArrayList<>();
        picThumNames = new ArrayList<>();

        mDownloadStack = new ArrayList<>();

        //  视图
        sr_scan_device = (SwipeRefreshLayout) findViewById(R.id.sr_scan_device);
        // The list view is a pinned-header list; setEdit and setHeaderView below rely on that
        // subtype.
        mExpandableListView = (PinnedHeaderExpandableListView) findViewById(R.id.expandable_scan_device);

        // Edit bar kept as a ViewStub until the first long press inflates it.
        mBottomViewStub = (ViewStub) findViewById(R.id.bottom_view_stub);


        mExpandableAdapter = new PinnedHeaderDeviceExpandableAdapter(mActivity, group, mListArrayList, mExpandableListView);
        // Header view drawn pinned above the list while scrolling, inflated without attaching to
        // the list.
        mExpandableListView.setHeaderView(mActivity.getLayoutInflater().inflate(R.layout.group_head, mExpandableListView, false));
        mExpandableListView.setAdapter(mExpandableAdapter);

        getScanFile(mActivity, PathUtil.getAllFileList());
    }

    /**
     * Returns true when the press was consumed by leaving edit mode, false so the caller can
     * handle it. Clearing mDownloadStack keeps the selection just dismissed from being downloaded
     * later.
     */
    public boolean onLeftBtnPressed() {
        if (isEdit) {
            // 删除未下载完火未取消的任务
            mDownloadStack.clear();
            // Resets the count, buttons and label before showNormalView, which unticks the
            // entities.
            selectedCount = 0;
            selectedCountTV.setText("" + selectedCount);
            setBtnDeleteBackground(selectedCount);
            select_all.setText(getString(R.string.all_selected));
            showNormalView();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same exit path as onLeftBtnPressed, for the back key: consumed only in edit mode.
     */
    public boolean onBackPressed(){
        if (isEdit) {
            // 删除未下载完火未取消的任务
            mDownloadStack.clear();
            selectedCount = 0;
            selectedCountTV.setText("" + selectedCount);
            setBtnDeleteBackground(selectedCount);
            select_all.setText(getString(R.string.all_selected));
            showNormalView();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets each entity of one group to DOWNLOADED when a local file with the same base name exists
     * in that group's download folder, else to NORMAL. For example, local "A001.MP4" loses its
     * extension and matches an entity named "A001".
     */
    private void checkFileState(boolean isVideo) {
        int size = 0;
        ArrayList<ScanDeviceEntity> list = null;
        // Picture folder by default; the video flag switches both the folder and the list
        // examined.
        String pathTemp = PathUtil.getIpdvhero() + PathUtil.getDownloadPicture() + File.separator;
        if (isVideo) {
            size = videoList.size();
            list = videoList;
            pathTemp = PathUtil.getIpdvhero() + PathUtil.getDownloadVideo() + File.separator;
        } else {
            size = picList.size();
            list = picList;
        }
        File downFile = new File(pathTemp);
        // Only the parent of a missing folder is created, so list() then returns null and every
        // entity becomes NORMAL.
        if (!downFile.exists()) {
            downFile.getParentFile().mkdirs();
        }
        String[] strings = downFile.list();
        SparseArray<ScanDeviceEntity> storer = new SparseArray<>();
        if (size > 0) {
            for (ScanDeviceEntity entity : list) {
                String entity_name = entity.getName();
                boolean hasCached = false;
                if (strings != null && strings.length != 0) {
                    for (String string : strings) {
                        // Base name is the text before the last dot, compared exactly with the
                        // entity name.
                        String name = string.substring(0, string.lastIndexOf("."));
                        if (entity_name.equals(name)) {
                            hasCached = true;
                            entity.setFileState(FileState.DOWNLOADED);
                            // Remembers the entity under its first index in the list so it can be
                            // written back in the loop below.
                            storer.put(list.indexOf(entity), entity);
                            break;
                        }
                    }
                    if (!hasCached) {
                        entity.setFileState(FileState.NORMAL);
                    }
                } else {
                    entity.setFileState(FileState.NORMAL);

                }
            }
            // Writes the marked entities back at their indices; they are the same objects the loop
            // already changed.
            if (storer.size() > 0) {
                for (int i = 0; i < storer.size(); i++) {
                    int i1 = storer.keyAt(i);
                    ScanDeviceEntity entity = storer.valueAt(i);
                    if (isVideo) {
                        videoList.set(i1, entity);
                    } else {
                        picList.set(i1, entity);
                    }
                }
            }
        }
    }

    /**
     * Tells whether a download for this device URL already sits on disk. The folder is chosen from
     * the last four characters: "DCIM/A001.MP4" gives ".MP4", the video folder, and the name
     * "A001".
     */
    private boolean judgeFileState(String url) {
        String type = url.substring(url.length() - 4, url.length());
        String pathTemp = null;
        // A URL ending in neither MP4 nor JPG leaves pathTemp null, and the method returns false
        // without touching disk.
        if (type.contains("MP4")) {
            pathTemp = PathUtil.getIpdvhero() + PathUtil.getDownloadVideo() + File.separator;
        } else if (type.contains("JPG")) {
            pathTemp = PathUtil.getIpdvhero() + PathUtil.getDownloadPicture() + File.separator;
        }
        String suffixName = url.substring(0, url.lastIndexOf("."));
        // Takes the segment after the last slash, so directories in the URL are ignored.
        String[] split = suffixName.split("/");
        String name = split[split.length - 1];
        if (pathTemp != null) {

            File downFile = new File(pathTemp);
            if (!downFile.exists()) {
                downFile.getParentFile().mkdirs();
            }
            String[] strings = downFile.list();
            if (strings != null && strings.length != 0) {
                for (int i = 0; i < strings.length; i++) {
                    // A substring test, so "A001" also matches local files whose names merely
                    // contain it.
                    if (strings[i].contains(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从网络上取数据集合
     */
    private void getScanFile(Context context, String path) {
        // Starts an asynchronous fetch of the device listing. Only the entity lists are cleared
        // here; callers must clear the name, thumbnail and adapter lists first, as
        // refreshAfterDelete and onRefresh do, or the callback appends duplicates.
        picList.clear();
        videoList.clear();
        ServiceManager.getDeviceFile(context, path, new DataCallBack() {
            // Status 1 is reported as a network error, anything else as a server error; toasts are
            // skipped once the fragment is detached, while the refresh spinner is stopped in both
            // cases.
            @Override
            public void requestFailure(int statu) {
                if (DeviceFileFragment.this.isAdded()) {
                    if (statu == 1) {
                        ToastUtil.show(getString(R.string.network_exception));
                    } else {
                        ToastUtil.show(getString(R.string.server_exception));
                    }
                }
                if (sr_scan_device != null) {
                    sr_scan_device.setRefreshing(false);
                }
            }

            // Parses a reply such as "DCIM/A001.MP4;DCIM/B002.JPG" into one video entity and one
            // picture entity, each with its raw URL, name and thumbnail path.
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: result     " + result);
                }
                // The reply is parsed only if it mentions ".MP4" or "JPG". Otherwise the lists
                // stay empty from the clear above, the adapter is not updated and the refresh
                // indicator is stopped.
                if (result.contains(".MP4") || result.contains("JPG")) {
                // Cuts from the last semicolon when the trimmed reply ends with one, so no blank
                // piece, which would become a picture, follows the split.
                if (result.trim().endsWith(";")) {
                    result = result.substring(0, result.lastIndexOf(";"));
                }
                String[] split = result.split(";");
                    for (String aSplit : split) {
                    // Any piece not ending in MP4 falls through to the picture branch.
                    if (aSplit.trim().endsWith("MP4")) {
                        ScanDeviceEntity videoEntity = new ScanDeviceEntity();
                            // Name is the text between the last slash and the first dot:
                            // "DCIM/100/A001.MP4" gives "A001".
                            String url = aSplit.substring(aSplit.lastIndexOf("/") + 1, aSplit.indexOf("."));
                            videoEntity.setName(url);
                            videoEntity.setUrl(aSplit);
                            videoNames.add(aSplit);
                            // Thumbnail of "DCIM/A001.MP4" is "DCIM/A001.THM"; the raw path goes
                            // into videoThumUrls and the prefixed one into the entity.
                            String thumPart = aSplit.substring(0, aSplit.lastIndexOf(".") + 1) + "THM";
                            String lrv = thumPart.substring(0, thumPart.lastIndexOf(".") + 1) + "MP4";
                            videoLRVNames.add(lrv);
                            String thumPath = PathUtil.getInfoPath() + thumPart;
                        videoThumUrls.add(thumPart);
                        videoEntity.setPicPath(thumPath);
                        videoList.add(videoEntity);
                    } else {
                        ScanDeviceEntity picEntity = new ScanDeviceEntity();
                        // Same naming rule as videos: between the last slash and the first dot.
                        String url = aSplit.substring(aSplit.lastIndexOf("/") + 1, aSplit.indexOf("."));
                        picEntity.setName(url);
                            picEntity.setUrl(aSplit);
                            picNames.add(aSplit);
                            // Picture thumbnails use the same extension swap to THM.
                            String thumPart = aSplit.substring(0, aSplit.lastIndexOf(".") + 1) + "THM";
                            String thumUrl = PathUtil.getInfoPath() + thumPart;
                            picThumNames.add(thumPart);
                        picEntity.setPicPath(thumUrl);
                        picList.add(picEntity);
                    }

                }
                // Marks the entities already downloaded before the adapter sees them, so rows
                // first draw with the right icon.
                checkFileState(true);
                checkFileState(false);
                // Video group added first so that adapter indices 0 and 1 match the group titles.
                mExpandableAdapter.addChild(videoList);
                mExpandableAdapter.addChild(picList);
                mExpandableAdapter.notifyDataSetChanged();
                // Listeners are attached again after every successful load.
                setListener();
                // A new Handler uses the calling thread's looper, so stopping the spinner is
                // queued behind messages already there, such as the setRefreshing(true) that
                // onRefresh posts.
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            if (sr_scan_device != null) {
                        sr_scan_device.setRefreshing(false);
                            }
                    }
                });
                } else if (sr_scan_device != null) {
                    // Reply lists neither format: the lists stay empty and only the spinner is
                    // stopped.
                    sr_scan_device.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Freezes navigation while in edit mode: pager swiping off, every tab view unclickable,
     * pull-to-refresh disabled. It requires setViewPager to have been called, and treats the first
     * child of the TabLayout as the strip that holds the tab views.
     */
    private void clearFunctionsForEdit() {
        // 设置编辑页面时viewpager不可滑动
        mScrollViewPager.setNoScroll(true);
        if (mTabLayout != null) {
            LinearLayout tabLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < tabLayout.getChildCount(); i++) {
                View child = tabLayout.getChildAt(i);
                if (child != null) {
                    child.setClickable(false);
                }
            }
        }
        //设置编辑状态时不可下拉刷新
        sr_scan_device.setEnabled(false);
    }

    /**
     * Non-zero count enables both bar buttons with the active style; zero disables them and greys
     * their text. The buttons exist only after showEditView has inflated the bar.
     */
    private void setBtnDeleteBackground(int count) {
        if (count != 0) {
            selected_delete_btn.setBackgroundResource(R.drawable.button_shape);
            selected_delete_btn.setEnabled(true);
            selected_delete_btn.setTextColor(Color.WHITE);
            selected_download_btn.setBackgroundResource(R.drawable.button_shape);
            selected_download_btn.setEnabled(true);
            selected_download_btn.setTextColor(Color.WHITE);
        } else {
            selected_delete_btn.setBackgroundResource(R.drawable.button_noclickable_shape);
            selected_delete_btn.setEnabled(false);
            selected_delete_btn.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
            selected_download_btn.setBackgroundResource(R.drawable.button_noclickable_shape);
            selected_download_btn.setEnabled(false);
            selected_download_btn.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
        }
    }

    /**
     * Sets the flag on both the fragment and the list before the adapter redraws with checkboxes.
     */
    private void showDeleteOrDownLoadElements() {
        isEdit = true;
        mExpandableListView.setEdit(isEdit);
        showEditView();
    }

    /**
     * Puts the adapter in edit status and shows the bottom bar. ViewStub.inflate works once; later
     * calls throw because the stub has left its parent, so the catch makes the earlier bar visible
     * again through the stub, whose views are still held in the fields.
     */
    private void showEditView() {
        if (mExpandableAdapter == null) {
            return;
        }
        mExpandableAdapter.setEditStatus(true);
        mExpandableAdapter.notifyDataSetChanged();
        try {
            View view = mBottomViewStub.inflate();
            selectedCountTV = (TextView) view.findViewById(R.id.tv_select_num);
            selected_delete_btn = (Button) view.findViewById(R.id.btn_delete);
            selected_download_btn = (Button) view.findViewById(R.id.btn_upload);
            selected_download_btn.setText(getString(R.string.download));
            select_all = (TextView) view.findViewById(R.id.select_all);
            selected_delete_btn.setOnClickListener(this);
            selected_download_btn.setOnClickListener(this);
            select_all.setOnClickListener(this);
        } catch (Exception e) {
            mBottomViewStub.setVisibility(View.VISIBLE);
        } finally {
            // Runs on both paths so the label always starts as select-all on entry.
            select_all.setText(getString(R.string.all_selected));
        }
    }


    /**
     * Undoes clearFunctionsForEdit: pager swiping, tab clicks and pull-to-refresh come back.
     */
    private void recoverFunctions() {
        // 恢复viewPager的滑动
        mScrollViewPager.setNoScroll(false);
        if (mTabLayout != null) {
            LinearLayout tabLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < tabLayout.getChildCount(); i++) {
                View child = tabLayout.getChildAt(i);
                if (child != null) {
                    child.setClickable(true);
                }
            }
        }
        //恢复相关功能
        sr_scan_device.setEnabled(true);
    }

    /**
     * Leaves edit mode: restores navigation, unticks every entity in both adapter groups, drops
     * the adapter's edit status and hides the bar.
     */
    private void showNormalView() {
        if (mExpandableAdapter == null) {
            return;
        }
        isEdit = false;
        mExpandableListView.setEdit(isEdit);
        recoverFunctions();
        Iterator<ArrayList<ScanDeviceEntity>> iterator = mExpandableAdapter.getData().iterator();
        while (iterator.hasNext()) {
            ArrayList<ScanDeviceEntity> next = iterator.next();
            Iterator<ScanDeviceEntity> iterator1 = next.iterator();
            while (iterator1.hasNext()) {
                ScanDeviceEntity entity = iterator1.next();
                if (entity.isSelected()) {
                    entity.setSelected(false);
                }
            }
        }
        mExpandableAdapter.setEditStatus(false);
        mExpandableAdapter.notifyDataSetChanged();
        // GONE on an inflated stub is passed to the inflated bar, so the same bar can be shown
        // again later.
        mBottomViewStub.setVisibility(View.GONE);
    }

    /**
     * Hands every stacked download to the service. An empty stack does nothing, and more than five
     * entries only shows a toast and leaves the stack as it is; for example six ticked rows start
     * nothing. Entries leave the stack only when the service reports cancel or finish.
     */
    private void download() {
        if (mDownloadStack == null) {
            return;
        }
        int size1 = mDownloadStack.size();
        if (size1 == 0) {
            return;
        }
        if (size1 > 5) {
            ToastUtil.show(R.string.download_over_num);
        } else {
            // In edit mode the bar is reset and edit mode ended first; outside it the bar fields
            // may not exist, so they are left alone.
            if (isEdit) {
                selectedCount = 0;
                selectedCountTV.setText("" + selectedCount);
                setBtnDeleteBackground(selectedCount);
                select_all.setText(getString(R.string.all_selected));
                showNormalView();
            }
            for (DownloadStorer storer : mDownloadStack) {
                // Uses myUploadService directly, so the service connection must already have been
                // made.
                myUploadService.downloadFileForDeviceFile(storer.entity, storer.url, storer.urlTHM);
            }
        }
    }

    /**
     * Group 0 opens the video screen on the playback path for the tapped entry; any other group
     * opens the picture screen with the full picNames list and the tapped index.
     */
    private void jumpPlayOrPhoto() {
        if (groupPos == 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isShare", false);
            bundle.putString("VIDEOPATH", PathUtil.getInfoPath()+videoLRVNames.get(childPos));
            OpenActivityUtil.openActivity(mActivity, bundle, VideoDeviceInfoActivity.class);

        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isShare", false);
            bundle.putString("PICINFOPATH", PathUtil.getInfoPath()+picNames.get(childPos));
            bundle.putStringArrayList("connection",picNames);
            bundle.putInt("index",childPos);
            OpenActivityUtil.openActivity(mActivity, bundle, PictureDeviceInfoActivity.class);
        }
    }

    /**
     * Wires pull-to-refresh, group collapse and the adapter's row callbacks; it is called after
     * each successful load, so the same listeners are set again each time.
     */
    @Override
    protected void setListener() {
        sr_scan_device.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the parallel lists and adapter groups because getScanFile appends to
                // them; the empty list is shown while the request runs.
                videoNames.clear();
                videoLRVNames.clear();
                videoThumUrls.clear();
                picNames.clear();
                picThumNames.clear();
                mExpandableAdapter.getData().clear();
                mExpandableAdapter.notifyDataSetChanged();
                getScanFile(mActivity, PathUtil.getAllFileList());
                // Posting setRefreshing(true) lets the refresh gesture finish before the spinner
                // state is set.
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sr_scan_device.setRefreshing(true);
                    }
                });
            }
        });

        // Collapsing a group unticks its selected entities and empties that group's selected list;
        // in edit mode each one also lowers selectedCount and leaves the download stack, so hidden
        // rows are neither counted nor downloaded.
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (groupPosition == 0) {
                    Iterator<ScanDeviceEntity> iterator = selectedVideoList.iterator();
                    while (iterator.hasNext()) {
                        ScanDeviceEntity selectedVid = iterator.next();
                        selectedVid.setSelected(false);
                        if (isEdit) {
                            selectedCount--;
                            removeFromStack(selectedVid.getUrl());
                        }
                    }
                    selectedVideoList.clear();
                }
                if (groupPosition == 1) {
                    Iterator<ScanDeviceEntity> iterator = selectedPicList.iterator();
                    while (iterator.hasNext()) {
                        ScanDeviceEntity selectedVid = iterator.next();
                        selectedVid.setSelected(false);
                        if (isEdit) {
                            selectedCount--;
                            removeFromStack(selectedVid.getUrl());
                        }
                    }
                    selectedPicList.clear();
                }
                // Count label and buttons exist only in edit mode, so they are updated only then.
                if (isEdit) {
                    selectedCountTV.setText("" + selectedCount);
                    setBtnDeleteBackground(selectedCount);
                }
                mExpandableAdapter.notifyDataSetChanged();
            }
        });


        mExpandableAdapter.setOnItemClickListener(new PinnedHeaderDeviceExpandableAdapter.OnItemClickListener() {
            // Handles taps on a row, its checkbox, its download button and its delete button, by
            // the id of the tapped view.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void OnItemClick(PinnedHeaderDeviceExpandableAdapter.ViewHolder holder, View view, final int groupPosition, final int childPosition) {
                String url;
                String urlTHM;
                switch (view.getId()) {
                    case R.id.iv_select:
                    case R.id.ll_device_scan:
                        // Toggles the tick: a newly ticked row is counted, added to its group's
                        // selected list and stacked for download; an unticked row is removed from
                        // the list and, by URL, from the stack.
                        if (isEdit) {
                            if (groupPosition == 0) {
                                ScanDeviceEntity videoEntity = videoList.get(childPosition);
                                videoEntity.setSelected(!videoEntity.isSelected());
                                if (videoEntity.isSelected()) {
                                    selectedCount++;
                                    selectedVideoList.add(videoList.get(childPosition));
                                    DownloadStorer storer = new DownloadStorer();
                                    storer.entity = videoEntity;
                                    storer.url = videoNames.get(childPosition);
                                    storer.urlTHM = videoThumUrls.get(childPosition);
                                    mDownloadStack.add(storer);
                                } else {
                                    selectedCount--;
                                    selectedVideoList.remove(videoList.get(childPosition));
                                    removeFromStack(videoNames.get(childPosition));
                                }

                            } else if (groupPosition == 1) {
                                ScanDeviceEntity picEntity = picList.get(childPosition);
                                picEntity.setSelected(!picEntity.isSelected());
                                if (picEntity.isSelected()) {
                                    selectedCount++;
                                    selectedPicList.add(picList.get(childPosition));
                                    DownloadStorer storer = new DownloadStorer();
                                    storer.entity = picEntity;
                                    storer.url = picNames.get(childPosition);
                                    storer.urlTHM = picThumNames.get(childPosition);
                                    mDownloadStack.add(storer);
                                } else {
                                    selectedCount--;
                                    selectedPicList.remove(picList.get(childPosition));
                                    removeFromStack(picNames.get(childPosition));
                                }
                            }
                            selectedCountTV.setText("" + selectedCount);
                            setBtnDeleteBackground(selectedCount);
                            // Compares with totalSize from the long press: with 3 videos and 2
                            // pictures expanded, the fifth tick turns the label to cancel-all.
                            if (selectedCount == totalSize) {
                                isAllSelected = true;
                                select_all.setText(getString(R.string.cancel_all_selected));
                            } else {
                                isAllSelected = false;
                                select_all.setText(getString(R.string.all_selected));
                            }
                            mExpandableAdapter.notifyDataSetChanged();
                        } else {
                            // Outside edit mode a tap opens the viewer for this row.
                            groupPos = groupPosition;
                            childPos = childPosition;
                            jumpPlayOrPhoto();
                        }
                        break;
                    // The download button toggles: if the service is already downloading this URL
                    // it is cancelled and its stack entry dropped, otherwise the row is stacked
                    // and download() is started.
                    case R.id.bt_download:
                        final ScanDeviceEntity entity = (ScanDeviceEntity) mExpandableAdapter.getChild(groupPosition, childPosition);
                        if (groupPosition == 0) {
                            url = videoNames.get(childPosition);
                            urlTHM = videoThumUrls.get(childPosition);
                        } else {
                            url = picNames.get(childPosition);
                            urlTHM = picThumNames.get(childPosition);
                        }

                        if (myUploadService.isDownloading(url)) {
                            myUploadService.removeDownloadVideo(url);
                            DownloadStorer temp = null;
                            // Keeps the last entry with a matching url, then removes only that
                            // one.
                            for (DownloadStorer downloadStorer : mDownloadStack) {
                                if (url.equals(downloadStorer.url)) {
                                    temp = downloadStorer;
                                }
                            }
                            if (temp != null) {
                                mDownloadStack.remove(temp);
                            }

                        } else {
                            // 将要下载的任务放入下载任务栈
                            DownloadStorer storer = new DownloadStorer();
                            storer.entity = entity;
                            storer.url = url;
                            storer.urlTHM = urlTHM;
                            mDownloadStack.add(storer);
                            // From API 23, storage permission is requested at runtime with request
                            // code STORAGE, which listener and rationaleListener check. When
                            // permission is granted later, listener calls download() directly,
                            // without the already-downloaded prompt.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!AndPermission.hasPermission(mActivity, Permission.STORAGE)) {
                                    AndPermission.with(mActivity).permission(Permission.STORAGE)
                                            .requestCode(PermissionRequestCode.STORAGE)
                                            .rationale(rationaleListener).callback(listener).start();
                                } else {
                                    // A row already on disk asks first; confirming downloads it
                                    // again.
                                    if (entity.getFileState() == FileState.DOWNLOADED) {
                                        showAlreadyDownloadDialog();
                                    } else {
                                        download();
                                    }
                                }
                            } else {
                                if (entity.getFileState() == FileState.DOWNLOADED) {
                                    showAlreadyDownloadDialog();
                                } else {
                                    download();
                                }
                            }
                        }
                        break;
                    // Deletes one file after confirmation. On success the same index is removed
                    // from every parallel list of that group so positions stay aligned;
                    // childPosition is the index from the click.
                    case R.id.bt_delete:
                        if (groupPosition == 0) {
                            final ScanDeviceEntity video = videoList.get(childPosition);
                            String context = String.format(getString(R.string.are_you_sure_delete_video), video.getName());
                            showDialog(getString(R.string.delete_video), context, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Delete path is PathUtil.getDeletePath() followed by the raw
                                    // device entry for the row.
                                    ServiceManager.deleteDeviceFile(mActivity, PathUtil.getDeletePath() + videoNames.get(childPosition), new DataCallBack() {
                                        @Override
                                        public void requestFailure(int statu) {
                                            if (statu == 1) {
                                                ToastUtil.show(getString(R.string.network_exception));
                                            } else {
                                                ToastUtil.show(getString(R.string.server_exception));
                                            }
                                        }

                                        @Override
                                        public void requestSuccess(String result) {
                                            // All four video lists lose the same index; skipping
                                            // any one would shift later rows onto the wrong URL.
                                            videoLRVNames.remove(childPosition);
                                            videoNames.remove(childPosition);
                                            videoThumUrls.remove(childPosition);
                                            videoList.remove(childPosition);
                                            mExpandableAdapter.notifyDataSetChanged();
                                        }
                                    });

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
                        } else if (groupPosition == 1) {
                            final ScanDeviceEntity pic = picList.get(childPosition);
                            String context = String.format(getString(R.string.are_you_sure_delete_picture), pic.getName());
                            showDialog(getString(R.string.delete_picture), context, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ServiceManager.deleteDeviceFile(mActivity, PathUtil.getDeletePath() + picNames.get(childPosition), new DataCallBack() {
                                        @Override
                                        public void requestFailure(int statu) {
                                            if (statu == 1) {
                                                ToastUtil.show(getString(R.string.network_exception));
                                            } else {
                                                ToastUtil.show(getString(R.string.server_exception));
                                            }
                                        }

                                        @Override
                                        public void requestSuccess(String result) throws Exception {
                                            // The three picture lists lose the same index for the
                                            // same reason.
                                            picNames.remove(childPosition);
                                            picThumNames.remove(childPosition);
                                            picList.remove(childPosition);
                                            mExpandableAdapter.notifyDataSetChanged();
                                        }
                                    });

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
                        }
                        break;
                }
            }


            // Long press: navigation is locked every time, but edit mode is only entered once. On
            // entry totalSize counts the rows of each group whose click status is 1; for example 4
            // videos counted and pictures not gives 4.
            @Override
            public void onChildItemLongClick(int groupPosition) {
                clearFunctionsForEdit();
                if (!isEdit) {
                    totalSize = 0;
                    int group0Status = mExpandableAdapter.getGroupClickStatus(0);
                    int group1Status = mExpandableAdapter.getGroupClickStatus(1);
                    if (group0Status == 1) {
                        ArrayList<ScanDeviceEntity> group0List = mExpandableAdapter.getData().get(0);
                        totalSize += group0List.size();
                    }
                    if (group1Status == 1) {
                        ArrayList<ScanDeviceEntity> group1List = mExpandableAdapter.getData().get(1);
                        totalSize += group1List.size();
                    }
                    // Selections start empty on entry; the ticks themselves were cleared when the
                    // last edit mode ended.
                    selectedVideoList.clear();
                    selectedPicList.clear();
                    isAllSelected = false;
                    showDeleteOrDownLoadElements();
                }
            }
        });
    }

    /**
     * Toggles select-all over the groups whose click status is 1. Selecting stacks every
     * not-yet-ticked row with its URL and thumbnail and ticks it; clearing unticks everything in
     * both groups and empties the stack. The selected lists are rebuilt from scratch in both
     * cases.
     */
    private void selectAll() {
        if (mExpandableAdapter == null) {
            return;
        }
        selectedVideoList.clear();
        selectedPicList.clear();
        int group0Status = mExpandableAdapter.getGroupClickStatus(0);
        int group1Status = mExpandableAdapter.getGroupClickStatus(1);
        if (!isAllSelected) {
            if (group0Status == 1) {
                ArrayList<ScanDeviceEntity> group0List = mExpandableAdapter.getData().get(0);
                for (int i = 0; i < group0List.size(); i++) {
                    ScanDeviceEntity entity = group0List.get(i);
                    // Adapter row i of group 0 lines up with videoNames and videoThumUrls at i
                    // because they were filled in the same loop.
                    String url = videoNames.get(i);
                    String urlTHM = videoThumUrls.get(i);
                    if (!entity.isSelected()) {
                        DownloadStorer storer = new DownloadStorer();
                        storer.urlTHM = urlTHM;
                        storer.url = url;
                        storer.entity = entity;
                        mDownloadStack.add(storer);
                        entity.setSelected(true);
                    }
                    // Selected list is chosen by the ".MP4" suffix of the entity URL, not by
                    // group.
                    if (entity.getUrl().endsWith(".MP4")) {
                        selectedVideoList.add(entity);
                    } else {
                        selectedPicList.add(entity);
                    }
                }
            }
            if (group1Status == 1) {
                ArrayList<ScanDeviceEntity> group1List = mExpandableAdapter.getData().get(1);
                for (int i = 0; i < group1List.size(); i++) {
                    ScanDeviceEntity entity = group1List.get(i);
                    String url = picNames.get(i);
                    String urlTHM = picThumNames.get(i);
                    if (!entity.isSelected()) {
                        DownloadStorer storer = new DownloadStorer();
                        storer.urlTHM = urlTHM;
                        storer.url = url;
                        storer.entity = entity;
                        mDownloadStack.add(storer);
                        entity.setSelected(true);
                    }
                    if (entity.getUrl().endsWith(".MP4")) {
                        selectedVideoList.add(entity);
                    } else {
                        selectedPicList.add(entity);
                    }
                }
            }
            // Count becomes totalSize from the long press, so the label and buttons agree with the
            // rows counted then.
            selectedCount = totalSize;
            selected_delete_btn.setEnabled(true);
            select_all.setText(getString(R.string.cancel_all_selected));
            isAllSelected = true;
        } else {
            Iterator<ArrayList<ScanDeviceEntity>> iterator = mExpandableAdapter.getData().iterator();
            while (iterator.hasNext()) {
                ArrayList<ScanDeviceEntity> next = iterator.next();
                Iterator<ScanDeviceEntity> iterator1 = next.iterator();
                while (iterator1.hasNext()) {
                    ScanDeviceEntity entity = iterator1.next();
                    if (entity.isSelected()) {
                        entity.setSelected(false);
                    }
                }
            }
            // The stack is emptied whole, so downloads queued in edit mode are dropped along with
            // the ticks.
            mDownloadStack.clear();
            selectedCount = 0;
            selected_delete_btn.setEnabled(false);
            select_all.setText(getString(R.string.all_selected));
            isAllSelected = false;
        }
        mExpandableAdapter.notifyDataSetChanged();
        setBtnDeleteBackground(selectedCount);
        selectedCountTV.setText("" + selectedCount);
    }

    /**
     * Builds the delete confirmation from the two selected counts and runs deleteTask when
     * confirmed. A single selection uses the video wording if it is a video; several selections
     * wrap the counts in font tags, for example 2 pictures and 3 videos give a message with 2 and
     * 3 in red.
     */
    private void deleteVidsOrPics() {
        // Zero selected only disables the delete button, with no dialog.
        if (selectedCount == 0) {
            selected_delete_btn.setEnabled(false);
            return;
        }
        if (selectedVideoList == null) {
            selectedVideoList = new ArrayList<>();
        }
        if (selectedPicList == null) {
            selectedPicList = new ArrayList<>();
        }
        final int selectedPicCount = selectedPicList.size();
        final int selectedVideoCount = selectedVideoList.size();
        String context = null;
        if (selectedCount == 1) {
            if (selectedPicCount != 0) {
                context = getString(R.string.ok_delete_pic_num);
            }
            if (selectedVideoCount != 0) {
                context = getString(R.string.ok_delete_num);
            }
        } else {
            if (selectedPicCount != 0 && selectedVideoCount != 0) {
                context = getString(R.string.ok_delete_nums_3) + " <font color='#FF0000'>" + selectedPicCount + "</font> " + getString(R.string.pic_1) + "<font color='#FF0000'> " + selectedVideoCount + "</font>" + getString(R.string.phone_scan_file_del_success_5);
            } else if (selectedPicCount != 0) {
                context = getString(R.string.ok_delete_nums_2) + " <font color='#FF0000'>" + selectedPicCount + "</font> " + getString(R.string.pic);
            } else if (selectedVideoCount != 0) {
                context = getString(R.string.ok_delete_nums_1) + " <font color='#FF0000'>" + selectedVideoCount + "</font> " + getString(R.string.phone_scan_file_del_success_4);
            }
        }

        showDialog(null, context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteTask();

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

    }

    /**
     * Gathers videos then pictures and asks the device to delete them by file name, in batches of
     * at most 100. With 250 files the batches are 0–99, 100–199 and 200–249; only the callbacks of
     * the last batch toast and send DELETE_FINISH, which reloads the list.
     */
    private void deleteTask() {
        Message msg = handler.obtainMessage(DELETE_START);
        handler.sendMessage(msg);

        final List<ScanDeviceEntity> delList = new ArrayList<>();
        List<String> urlList = new ArrayList<>();

        if (selectedVideoList.size() != 0) {
            Iterator<ScanDeviceEntity> iterator = selectedVideoList.iterator();
            while (iterator.hasNext()) {
                ScanDeviceEntity selectedVid = iterator.next();
                delList.add(selectedVid);
            }
        }
        if (selectedPicList.size() != 0) {
            Iterator<ScanDeviceEntity> iterator = selectedPicList.iterator();
            while (iterator.hasNext()) {
                ScanDeviceEntity selectedPic = iterator.next();
                delList.add(selectedPic);
            }
        }

        int delListTotalSize = delList.size();

        if (delListTotalSize <= 100) {
            for (ScanDeviceEntity entity : delList) {
                // File name is the entity name plus the last four characters of its URL: "A001"
                // and "DCIM/A001.MP4" give "A001.MP4".
                String url = entity.getName() +
                        entity.getUrl().substring(entity.getUrl().length() - 4, entity.getUrl().length());
                urlList.add(url);
            }
            ServiceManager.deleteDeviceFiles(mActivity, urlList, new DataCallBack() {
                @Override
                public void requestFailure(int statu) {
                    if (statu == 1) {
                        ToastUtil.show(R.string.network_exception);
                    } else {
                        ToastUtil.show(R.string.server_exception);
                    }
                    Message msg = handler.obtainMessage(DELETE_FINISH);
                    handler.sendMessage(msg);
                }

                @Override
                public void requestSuccess(String result) throws Exception {
                    // A "-" anywhere in the reply is taken as partial failure; either way
                    // DELETE_FINISH reloads the list.
                    if (result.contains("-")) {
                        ToastUtil.show(getString(R.string.part_delete_failed));
                    } else {
                        ToastUtil.show(getString(R.string.deletesuccess));
                    }
                    Message msg = handler.obtainMessage(DELETE_FINISH);
                    handler.sendMessage(msg);
                }
            });
        } else {
            // 每批最多删除100个文件
            List<List<ScanDeviceEntity>> list1 = new ArrayList<>();
            // Whole batches of 100, then a final batch with the remainder when it is not zero.
            int size = delListTotalSize / 100;
            int i1 = delListTotalSize % 100;
            if (i1 == 0) {
                for (int j = 0; j < size; j++) {
                    // subList returns views over delList, so delList must stay unchanged while the
                    // batches are built.
                    list1.add(delList.subList(j * 100, (j + 1) * 100));
                }
            } else {
                for (int j = 0; j < size; j++) {
                    list1.add(delList.subList(j * 100, (j + 1) * 100));
                }
                list1.add(delList.subList(size * 100, size * 100 + i1));
            }
            for (int i = 0; i < list1.size(); i++) {
                List<ScanDeviceEntity> entities = list1.get(i);
                urlList.clear();
                for (ScanDeviceEntity entity : entities) {
                    String url = entity.getName() +
                            entity.getUrl().substring(entity.getUrl().length() - 4, entity.getUrl().length());
                    urlList.add(url);
                }
                final int finalI = i;
                ServiceManager.deleteDeviceFiles(mActivity, urlList, new DataCallBack() {
                    @Override
                    public void requestFailure(int statu) {
                        if (statu == 1) {
                            // Callbacks of earlier batches are ignored; only the last batch index
                            // shows a toast and finishes.
                            if (finalI == list1.size()-1) {
                                ToastUtil.show(R.string.network_exception);
                            }
                        } else {
                            if (finalI == list1.size()-1) {
                                ToastUtil.show(R.string.server_exception);
                            }
                        }
                        if (finalI == list1.size() - 1) {
                            Message msg = handler.obtainMessage(DELETE_FINISH);
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void requestSuccess(String result) throws Exception {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "requestSuccess: --------------result = " + result);
                        }
                        if (result.contains("-")) {
                            if (finalI == list1.size() - 1) {
                                ToastUtil.show(getString(R.string.part_delete_failed));
                            }
                        } else {
                            if (finalI == list1.size() - 1) {
                                ToastUtil.show(getString(R.string.deletesuccess));
                            }
                        }
                        if (finalI == list1.size() - 1) {
                            Message msg = handler.obtainMessage(DELETE_FINISH);
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }

    }

    /**
     * Picks download wording from which selected lists are non-empty. On confirmation, if any
     * stacked entity is already DOWNLOADED the user is asked first, else download() starts at
     * once.
     */
    private void downLoadVidsOrPics() {
        // Zero selected only disables the delete button and returns.
        if (selectedCount == 0) {
            selected_delete_btn.setEnabled(false);
            return;
        }
        if (selectedVideoList == null) {
            selectedVideoList = new ArrayList<>();
        }
        if (selectedPicList == null) {
            selectedPicList = new ArrayList<>();
        }
        String context = null;
        if (selectedVideoList.size() != 0 && selectedPicList.size() != 0) {
            context = getString(R.string.ok_download_num_vid_pic);
        } else {
            if (selectedVideoList.size() != 0) {
                context = getString(R.string.ok_download_num_vid);
            } else if (selectedPicList.size() != 0) {
                context = getString(R.string.ok_download_num_pic);
            } else {
                context = getString(R.string.ok_download_null);
            }
        }
        showDialog(null, context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilt on each confirmation from the stack so older answers do not count.
                downloadedList.clear();
                Iterator<DownloadStorer> iterator = mDownloadStack.iterator();
                while (iterator.hasNext()) {
                    DownloadStorer next = iterator.next();
                    ScanDeviceEntity entity = next.entity;
                    if (entity.getFileState() == FileState.DOWNLOADED) {
                        downloadedList.add(entity);
                    }
                }

                if (downloadedList.size() != 0) {
                    showAlreadyDownloadDialog();
                } else {
                    download();
                }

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
    }

    /**
     * Confirming sends the whole stack to download(), files already on disk included; cancelling
     * leaves the stack as it is.
     */
    private void showAlreadyDownloadDialog() {
        showDialog(null, getString(R.string.already_download), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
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
    }

    /**
     * Unticks every row and, if edit mode is still on, resets the counters and lists and leaves
     * it; it runs on each finished download.
     */
    private void afterSelectDownLoad() {
        Iterator<ArrayList<ScanDeviceEntity>> iterator = mExpandableAdapter.getData().iterator();
        while (iterator.hasNext()) {
            ArrayList<ScanDeviceEntity> next = iterator.next();
            Iterator<ScanDeviceEntity> iterator1 = next.iterator();
            while (iterator1.hasNext()) {
                ScanDeviceEntity entity = iterator1.next();
                if (entity.isSelected()) {
                    entity.setSelected(false);
                }
            }
        }

        if (isEdit) {
            selectedCount = 0;
            selectedCountTV.setText("" + selectedCount);
            setBtnDeleteBackground(selectedCount);
            selectedVideoList.clear();
            selectedPicList.clear();
            isEdit = false;
            mExpandableListView.setEdit(isEdit);
            showNormalView();
        }
    }

    /**
     * Dispatches the edit bar controls; btn_upload is the button labelled download in
     * showEditView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all:
                selectAll();
                break;
            case R.id.btn_delete:
                deleteVidsOrPics();
                break;
            case R.id.btn_upload:
                downLoadVidsOrPics();
                break;
        }
    }

    //------------------------------------------------下载相关监听-----------------
    @Override
    public void downloadState(String url, final ScanDeviceEntity entity, final double progress, MyUploadService.DownloadState state) {
        // Finds the row for a service report by entity name across both groups and reads its
        // cached view under the key "group_child", for example "1_3". If no view is cached for
        // that key nothing is drawn; the UI changes are posted to the handler.
        ArrayList<ArrayList<ScanDeviceEntity>> data = mExpandableAdapter.getData();
        String name = entity.getName();
        grp = -1;
        chp = -1;
        outer:
        for (ArrayList<ScanDeviceEntity> datum : data) {
            Iterator<ScanDeviceEntity> iterator = datum.iterator();
            while (iterator.hasNext()) {
                ScanDeviceEntity entity1 = iterator.next();
                String name1 = entity1.getName();
                if (name.equals(name1)) {
                    grp = data.indexOf(datum);
                    chp = datum.indexOf(entity1);
                    break outer;
                }
            }
        }
        // Both indices are set together by the search, so -1 in either means no match.
        if (grp != -1 && chp != -1) {
            String key = grp + "_" + chp;
            HashMap<String, View> viewHashMap = mExpandableAdapter.getTempViewStorage();
            if (viewHashMap == null) {
                return;
            }
            View view = null;
            if (viewHashMap.containsKey(key)) {
                view = viewHashMap.get(key);
            }
            if (view == null) {
                return;
            }
            final PinnedHeaderDeviceExpandableAdapter.ViewHolder viewHolder = (PinnedHeaderDeviceExpandableAdapter.ViewHolder) view.getTag();
            switch (state) {
                // Start switches the button to cancel and shows the progress bar at the entity's
                // stored progress.
                case DOWNLOAD_START:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.bt_download.setImageResource(R.drawable.cancel_download);
                            viewHolder.ll_progress.setVisibility(View.VISIBLE);
                            viewHolder.progress_scan.setProgress(entity.getProgress());
                            entity.setFileState(FileState.DOWNLOADING);
                        }
                    });
                    break;
                case DOWNLOAD_CANCEL:
                    //还需去除正在下载的任务栈中的无效任务
                    removeFromStack(url);

                    // After a cancel the disk decides the icon: a file already present there keeps
                    // the finished icon and DOWNLOADED state, otherwise it resets to NORMAL with
                    // zero progress.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!judgeFileState(entity.getUrl())) {
                                viewHolder.bt_download.setImageResource(R.drawable.download);
                                entity.setFileState(FileState.NORMAL);
                            } else {
                                viewHolder.bt_download.setImageResource(R.drawable.downloadfinish);
                                entity.setFileState(FileState.DOWNLOADED);
                            }
                            viewHolder.bt_download.setEnabled(true);
                            entity.setProgress(0);
                            entity.setPercent("0%");
                            viewHolder.ll_progress.setVisibility(View.GONE);
                        }
                    });
                    break;
                case DOWNLOADING:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is a fraction: 0.4567 draws bar value 45 and the label
                            // "45.67%".
                            viewHolder.progress_scan.setProgress((int) (progress * 100));
                            viewHolder.tv_percent.setText(String.format("%.2f", progress * 100) + "%");
                            viewHolder.bt_download.setEnabled(true);
                            viewHolder.bt_download.setImageResource(R.drawable.cancel_download);
                            entity.setProgress((int) (progress * 100));
                            entity.setPercent(String.format("%.2f", progress * 100) + "%");
                            entity.setFileState(FileState.DOWNLOADING);
                        }
                    });
                    break;
                case DOWNLOAD_FINISH:
                    //还需去除正在下载的任务栈中的无效任务
                    removeFromStack(url);

                    // Finish marks the row downloaded and disables its button, flags the phone
                    // file list for refresh through UserLoad, then clears the selection and edit
                    // mode.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.bt_download.setImageResource(R.drawable.downloadfinish);
                            viewHolder.ll_progress.setVisibility(View.GONE);
                            viewHolder.bt_download.setEnabled(false);
                            entity.setFileState(FileState.DOWNLOADED);
                            entity.setProgress(100);
                            entity.setPercent("100.0%");
                            if (userLoad == null) {
                                userLoad = UserLoad.getInstance();
                            }
                            userLoad.setNeedRefreshPhoneFile(true);
                            afterSelectDownLoad();
                        }
                    });
                    break;
                case DOWNLOAD_PAUSE:
                    // Pause keeps the stored progress and percent and shows the download icon so
                    // the row can be started again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            entity.setFileState(FileState.PAUSE);
                            entity.setProgress(entity.getProgress());
                            entity.setPercent(entity.getPercent());
                            viewHolder.bt_download.setEnabled(true);
                            viewHolder.bt_download.setImageResource(R.drawable.download);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Removes the first stacked entry whose url equals the given one; an unknown url leaves the
     * stack unchanged.
     */
    private void removeFromStack(String url) {
        Iterator<DownloadStorer> iterator = mDownloadStack.iterator();
        DownloadStorer temp = null;
        while (iterator.hasNext()) {
            DownloadStorer downloadStorer = iterator.next();
            if (downloadStorer.url.equals(url)) {
                temp = downloadStorer;
                break;
            }
        }
        if (temp != null) {
            mDownloadStack.remove(temp);
        }
    }

    //在app开启状态下访问SD卡的权限申请（这里权限的申请主要用在下载时）
    private PermissionListener listener = new PermissionListener() {
        // Reacts only to STORAGE requests.
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。
            if(requestCode == PermissionRequestCode.STORAGE) {
                download();
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            if(requestCode == PermissionRequestCode.STORAGE) {
                // Only a permanent denial leads to the settings dialog; in every denial the
                // stacked entry stays in mDownloadStack.
                if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                    // SETTING_STORAGE is the request code for the settings dialog shown after a permanent
                    // denial.
                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_STORAGE)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.no_sdcard_right)
                            .setPositiveButton(R.string.to_setting)
                            .setNegativeButton(R.string.lable_cancel, null)
                            .show();
                }
            }
        }
    };

    /**
     * Shown when the storage request needs an explanation: the positive button resumes the request
     * and the negative button cancels it.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            if (requestCode == PermissionRequestCode.STORAGE) {
                //这里自定义对话框。
                AlertDialog.newBuilder(mActivity)
                        .setTitle(R.string.apply_sdcard_fail)
                        .setMessage(R.string.refuse_sdcard_right)
                        .setPositiveButton(R.string.again_apply, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rationale.resume();
                            }
                        })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rationale.cancel();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Releases the binding made in initView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unbindService(conn);
    }
}

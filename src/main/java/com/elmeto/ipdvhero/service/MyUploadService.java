/*
 * Android service that moves media between a connected device, phone storage and an upload
 * backend, reporting progress to bound listeners or to custom notifications. Start commands queue
 * an UploadBean per target path in mUploadBeans, download through DownloadManager where needed,
 * register finished files with MediaStore, and pass them to UploadManager. Each started upload
 * shows a RemoteViews notification that a 500 ms background loop redraws until one of the
 * service-wide flags isCancel, isFailed, isSuccess or isFinished turns true. Bound clients get the
 * instance through MyBinder, register listeners, and start phone-file uploads or device-file
 * downloads tracked in uploadUrl and downloadUrls. Those lists are created in onCreate, so their
 * methods need it to have run. Notification button taps return as broadcasts to
 * NotifycationClickReceiver, which shares, cancels or re-queues an upload.
 */
package com.elmeto.ipdvhero.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.BelnoVia.bean.FileInfoDao;
import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.scanfile.ScanDeviceEntity;
import com.elmeto.ipdvhero.device.scanfile.ScanPhoneEntity;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.MemoryInfo;
import com.elmeto.ipdvhero.utils.NotifyUtil;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ShareUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadListner;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.UploadListener;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyUploadService extends Service {
    private static final String TAG = "MyUploadService";
    /**
     * Fetched on the first setNotify call; the click receiver also uses it to cancel notifications
     * by their upload's ID.
     */
    private   NotificationManager updateNotificationManager = null;
    /**
     * Set in onCreate; the private uploadVideo overload also creates it if it is still null.
     */
    private UploadManager mUploadManager;
    private DownloadManager mDownloadManager;
    /**
     * Service-wide stop flags read by every polling loop from startUpdateThread; one of them
     * turning true ends all running loops, not only the loop of the upload that set it. init
     * resets all four to false.
     */
    private boolean isCancel = false;
    private boolean isFailed = false;
    private boolean isSuccess = false;
    private boolean isFinished = false;
    private MyUploadStateListener myUploadStateListener;
    private MyDownloadStateListener myDownloadStateListener;
    /**
     * Loaded from UserLoad in each onStartCommand, or in the phone-file success callbacks when
     * still null.
     */
    private FileInfoDao mFileInfoDao;                          //DAO
    /**
     * Queue of started-command uploads, at most one bean per target URL. Each bean holds its
     * notification ID and the data a re-upload needs, and it is removed when its upload succeeds,
     * fails or finishes, or when the cloud service preference is off.
     */
    private List<UploadBean> mUploadBeans;
    private NotifycationClickReceiver notifycationClickReceiver;
    /**
     * Actions of the single notification button; all but RETRY_ACTION are in the filter registered
     * in onCreate. RETRY_ACTION only selects the retry layout in setNotify, which hides the
     * button.
     */
    private static final String SHARE_ACTION = "com.ipdv.service.upload.share";
    private static final String CANCEL_ACTION = "com.ipdv.service.upload.cancle";
    private static final String FAILED_ACTION = "com.ipdv.service.upload.failed";
    private static final String REUPLOAD_ACTION = "com.ipdv.service.upload.reupload";
    private static final String RETRY_ACTION = "com.ipdv.service.upload.retry";

    /**
     * One RemoteViews shared by every upload notification; setNotify rebuilds it whenever it is
     * null.
     */
    private RemoteViews mRemoteViews;
    /**
     * Read once in onCreate; true picks the dark notification layout, false the white one.
     */
    private boolean notifycationColor = false;
    private User mUser;
    /**
     * Notification IDs in use by queued beans, each from 0 to 999; an ID is freed when its bean
     * leaves mUploadBeans.
     */
    private Set<Integer> notifyIDSet = new HashSet<>();
    /**
     * Built once and reused for every notification; mBuilder26 is used from API 26 on, mBuilder
     * below it, and each call swaps in the current RemoteViews.
     */
    private NotificationCompat.Builder mBuilder;
    private Notification.Builder mBuilder26;
    private Context mContext;
    /**
     * Both lists are created in onCreate and track only the bound-client transfers started by
     * upLoadVideoForPhoneFile and downloadFileForDeviceFile, keyed by the caller's URL or device
     * path.
     */
    private List<String> uploadUrl;
    private List<String> downloadUrls;
    /**
     * Target folder for every file written by downLoadVideo, whatever its category.
     */
    private final String saveDir = PathUtil.getIpdvhero() +
            PathUtil.getDownloadVideo() +
            File.separator;

    public MyUploadService() {
    }

    /**
     * Each bind gets a new MyBinder, and every one of them returns this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Only one listener is kept, so a later registration replaces the earlier one. The phone-file
     * upload callbacks call it directly, so it must be registered before upLoadVideoForPhoneFile
     * or upLoadPhotoForPhoneFile runs.
     */
    public void registerUploadStateListener(MyUploadStateListener myUploadStateListener){
        this.myUploadStateListener = myUploadStateListener;
    }

    /**
     * Also a single slot; downloadFileForDeviceFile's callbacks call it directly, so it must be
     * set before a download is queued.
     */
    public void registerDownloadStateListener(MyDownloadStateListener myDownloadStateListener){
        this.myDownloadStateListener = myDownloadStateListener;
    }

    /**
     * True while the URL is in uploadUrl, which the phone-file video callbacks empty again on
     * success, failure or finish.
     */
    public boolean isUploading(String url){
        return uploadUrl.contains(url);
    }

    public boolean isDownloading(String url){
        return downloadUrls.contains(url);
    }

    public class MyBinder extends Binder{
        public MyUploadService getService (){
            return MyUploadService.this;
        }
    }

    /**
     * True while any bound-client upload is still tracked.
     */
    public boolean getServiceIsUploading(){
        return uploadUrl.size() != 0;
    }

    public boolean getServiceIsDownloading(){
        return downloadUrls.size() != 0;
    }

    /**
     * Gives the same answer as isUploading.
     */
    public boolean getUrlIsUploading(String url){
        return uploadUrl.contains(url);
    }

    /**
     * Only a tracked URL is cancelled; an unknown URL changes nothing and reaches no manager call.
     */
    public void removeUploadVideo(String uploadUrl){
        if (this.uploadUrl.contains(uploadUrl)){
            this.uploadUrl.remove(uploadUrl);
            mUploadManager.cancle(uploadUrl);
        }
    }

    /**
     * The cancel key is the download base path plus the device path, the same string
     * downloadFileForDeviceFile passes to DownloadManager.add.
     */
    public void removeDownloadVideo(String downloadUrl){
        if (this.downloadUrls.contains(downloadUrl)){
            this.downloadUrls.remove(downloadUrl);
            mDownloadManager.cancel(PathUtil.getDownloadPath() +downloadUrl);
        }
    }

    /**
     * Tracks the URL, then uploads in category 0 with only the private flag as extra data. The
     * title is the custom title when non-empty, else the entity title, else its name. For example,
     * with a null custom title, title null and name "clip01", the title is "clip01".
     */
    public void upLoadVideoForPhoneFile(ScanPhoneEntity entity, final String url, boolean isPrivate) {
        uploadUrl.add(url);
        String temp = entity.getTitle();
        String customTitle = entity.getCustomTitle();
        // The entity name is the fallback only when the title is null; an empty title is kept.
        if (temp == null) temp = entity.getName();
        String description = entity.getDescription();
        // The file name is the text after the last '/', e.g. "/sdcard/DCIM/a.mp4" gives "a.mp4"; a
        // URL without '/' is used whole.
        String strings[] = url.split("/");
        String fileName = strings[strings.length - 1];
        String title = (!TextUtils.isEmpty(customTitle)) ? customTitle : temp;
        HashMap<String, Object> map = new HashMap<>();
        map.put("private",isPrivate);
        // Category 0 uploads are skipped by nothing here; the cloud-service check only applies in
        // the seven-argument uploadVideo used by start commands.
        uploadVideo(title, fileName, url, description, map, 0, new UploadListener() {
            @Override
            public void onStart() {
                myUploadStateListener.uploadState(url,entity,0, UploadState.UPLOAD_START);
            }

            @Override
            public void onSuccess(String vid) {
                // onCreate never sets the DAO, so a bound client that uploads before any start
                // command relies on this lookup.
                if (mFileInfoDao == null) {
                    mFileInfoDao = UserLoad.getInstance().getmFileInfoDao();
                }
                // Updates the stored file record found by the entity's title, so two entities with
                // the same title share one record.
                mFileInfoDao.updateFileStateToSQL(entity.getTitle(), 1, false, true);
                myUploadStateListener.uploadState(url,entity,100,UploadState.UPLOAD_SUCCESS);
                // Removal on success, failure and finish ends tracking, so isUploading turns false
                // for this URL.
                if (MyUploadService.this.uploadUrl!= null){
                    MyUploadService.this.uploadUrl.remove(url);
                }

            }

            @Override
            public void onFailed() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_FAILED);
                if (MyUploadService.this.uploadUrl!= null){
                    MyUploadService.this.uploadUrl.remove(url);
                }
            }

            @Override
            public void onFinished() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_FINISH);
                if (MyUploadService.this.uploadUrl!= null){
                    MyUploadService.this.uploadUrl.remove(url);
                }
            }

            @Override
            public void onProgress(double progress) {
                myUploadStateListener.uploadState(url,entity,progress,UploadState.UPLOADING);
            }

            // A retry does not remove the URL, so the upload still counts as in progress.
            @Override
            public void onRetry() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_RETRY);
            }

            @Override
            public void onRetryResume() {

            }

            @Override
            public void onPause() {
                myUploadStateListener.uploadState(url,entity,0, UploadState.UPLOAD_PAUSE);
            }
        });
    }

    /**
     * Thin wrapper that makes sure the manager exists and passes everything to addVideo; note
     * addVideo takes extras before description.
     */
    private void uploadVideo(String title,String name,String url,String description,
                            HashMap<String, Object> extras,int category_id,UploadListener uploadListener){
        if (mUploadManager == null){
            mUploadManager = UploadManager.getInstance();
            UploadManager.getInstance().initUploadManager();
        }
        mUploadManager.addVideo(title, name, url, extras, description, uploadListener, category_id);
    }

    /**
     * Unlike the video path, this never adds the URL to uploadUrl. It uses mUploadManager
     * directly, so onCreate must have created it.
     */
    public void upLoadPhotoForPhoneFile(final ScanPhoneEntity entity, final String url, PictureType pictureType, String address, boolean isPrivate) {
        mUploadManager.addPhoto(url, new UploadListener() {
            @Override
            public void onStart() {
                myUploadStateListener.uploadState(url,entity,0, UploadState.UPLOAD_START);
            }

            @Override
            public void onSuccess(String pictureUrl) {
                if (mFileInfoDao == null) {
                    mFileInfoDao = UserLoad.getInstance().getmFileInfoDao();
                }
                // The entity may be null here, in which case no file record is updated but the
                // listener still gets the success state.
                if (entity!=null) {
                    mFileInfoDao.updateFileStateToSQL(entity.getTitle(), 1, false, true);
                }
                myUploadStateListener.uploadState(url,entity,100,UploadState.UPLOAD_SUCCESS);
                // Because this method never tracks the URL, the removal only does something when a
                // caller put the URL in the list.
                if (MyUploadService.this.uploadUrl.contains(url)){
                    MyUploadService.this.uploadUrl.remove(url);
                }
            }

            @Override
            public void onProgress(double progress) {
                myUploadStateListener.uploadState(url,entity,progress,UploadState.UPLOADING);

            }

            @Override
            public void onRetry() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_RETRY);

            }

            @Override
            public void onRetryResume() {

            }

            @Override
            public void onFinished() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_FINISH);
                if (MyUploadService.this.uploadUrl.contains(url)){
                    MyUploadService.this.uploadUrl.remove(url);
                }

            }

            @Override
            public void onFailed() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_FAILED);
                if (MyUploadService.this.uploadUrl.contains(url)){
                    MyUploadService.this.uploadUrl.remove(url);
                }
            }

            @Override
            public void onPause() {
                myUploadStateListener.uploadState(url,entity,0,UploadState.UPLOAD_PAUSE);

            }
        },false,pictureType,address,isPrivate);
    }

    /**
     * Tracks the device path, asks the device for the file's info, then picks a folder and name
     * from it. It checks free space, and queues the thumbnail and the file. Any failure of the
     * info request drops the path from downloadUrls again.
     */
    public void downloadFileForDeviceFile(final ScanDeviceEntity entity, String url, String thumbUrl){
        downloadUrls.add(url);
        // Info query for the device file; the answer is parsed in requestSuccess.
        String infoUrl = PathUtil.getGetInfoPath() + url;
        final String stringPath = url;
        final String downloadUrl = PathUtil.getDownloadPath() + stringPath;
        final String thumDownloadUrl = PathUtil.getDownloadPath() + thumbUrl;
        // Result code 1 is reported as a network problem, every other code as a server problem.
        ServiceManager.getDeviceFile(MyUploadService.this, infoUrl, new DataCallBack() {
            @Override
            public void requestFailure(int code) {
                MyUploadService.this.downloadUrls.remove(stringPath);
                if (code == 1) {
                    ToastUtil.show(R.string.network_exception);
                } else ToastUtil.show(R.string.server_exception);
            }
            @Override
            public void requestSuccess(String result) throws Exception {
                // A trailing ';' is cut off first so split gives exactly the fields. E.g.
                // size="5242880";path="/DCIM/MOV0001.MP4"; becomes two fields.
                String j = result;
                if (j.trim().endsWith(";")) {
                    int index = -1;
                    index = j.lastIndexOf(";");
                    if (index != -1)
                        j = j.substring(0, index);
                }
                // first field holds the quoted file size, second the quoted file path
                String[] str = j.split(";");
                // Size is the text between the first and last quote of the first field: 5242880 in
                // the example.
                String fsize = str[0].substring(str[0].indexOf("\"") + 1, str[0].lastIndexOf("\""));
                // File name runs from after the last '/' to the last quote of the second field:
                // MOV0001.MP4 in the example.
                int index_1 = str[1].lastIndexOf("/") + 1;
                int lastIndex = str[1].lastIndexOf("\"");
                String fileName = str[1].substring(index_1, lastIndex);
                String time = entity.getName();
                // Both the saved names and the thumbnail name come from the entity's name turned
                // into a time string, so two entities with the same name get the same file names.
                String newTime = TimeUtils.time(time);
                final String newName_jpg = "Hero-" + newTime + ".jpg";
                final String newName_mp4 = "Hero-" + newTime + ".mp4";
                final String newName_thm = "Hero-" + newTime + ".THM";
                String dir = null;
                final String finalName;

                // The test is case-sensitive and only looks for ".MP4" or ".JPG"; any other file
                // is untracked and nothing is downloaded.
                if (fileName.contains(".MP4")){
                    dir = PathUtil.getIpdvhero() +
                            PathUtil.getDownloadVideo() +
                            File.separator;
                    finalName = newName_mp4;
                }else
                if (fileName.contains(".JPG")){
                    dir = PathUtil.getIpdvhero() +
                            PathUtil.getDownloadPicture() +
                            File.separator;
                    finalName = newName_jpg;
                }else{
                    MyUploadService.this.downloadUrls.remove(stringPath);
                    return;
                }

                // The size is cut to whole MiB by integer division, e.g. 5242880 bytes gives 5,
                // and is then compared with MemoryInfo.getmem_UNUSED. When it is not smaller, only
                // a toast is shown and no download is queued.
                if (Long.parseLong(fsize) / 1024 / 1024 < MemoryInfo.getmem_UNUSED(MyUploadService.this)) {
                    // The thumbnail goes to the same folder as the file under the .THM name, with
                    // a listener that reacts to nothing.
                    mDownloadManager.add(thumDownloadUrl, dir, newName_thm, new DownloadListner() {
                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onProgress(float progress) {

                        }

                        @Override
                        public void onPause() {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onFailer() {

                        }
                    });

                    // dir is assigned in several branches and is not effectively final, so the
                    // callback needs this final copy.
                    final String finalSaveDir = dir;
                    mDownloadManager.add(downloadUrl, dir, finalName, new DownloadListner() {
                        @Override
                        public void onFinished() {
                            // Drops the device path from the tracked downloads before the listener
                            // hears of the finish.
                            if (downloadUrl.contains(stringPath)){
                               MyUploadService.this.downloadUrls.remove(stringPath);
                            }
                            myDownloadStateListener.downloadState(stringPath,entity,0, DownloadState.DOWNLOAD_FINISH);
                            // Only from API 23 on is the finished file added to MediaStore and
                            // announced to the media scanner; below that it is saved but not
                            // registered.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                File file = new File(finalSaveDir, finalName);
                                boolean isVideo = finalName.endsWith(".mp4");
                                ContentResolver localContentResolver = mContext.getContentResolver();
                                // The choice follows the saved name: ".mp4" gives video values and
                                // table, anything else the image ones.
                                ContentValues localContentValues = isVideo ? getVideoContentValues(file, System.currentTimeMillis()) : getImageContentValues(file, System.currentTimeMillis());
                                localContentResolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                                mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(file.getPath()))));
                            }
                        }

                        @Override
                        public void onProgress(float progress) {
                            myDownloadStateListener.downloadState(stringPath,entity,progress,DownloadState.DOWNLOADING);

                        }

                        @Override
                        public void onPause() {
                            myDownloadStateListener.downloadState(stringPath,entity,0,DownloadState.DOWNLOAD_PAUSE);
                        }

                        @Override
                        public void onCancel() {
                            myDownloadStateListener.downloadState(stringPath,entity,0,DownloadState.DOWNLOAD_CANCEL);
                        }

                        @Override
                        public void onFailer() {

                        }
                    });
                    // Only a file not yet downloading is started, together with its thumbnail.
                    // Asking again for a path already downloading cancels it and drops its
                    // tracking, so a second call acts as a stop.
                    if (!mDownloadManager.isDownloading(downloadUrl)) {
                        myDownloadStateListener.downloadState(stringPath,entity,0,DownloadState.DOWNLOAD_START);
                        mDownloadManager.download(downloadUrl, thumDownloadUrl);
                    } else{
                        mDownloadManager.cancel(downloadUrl);
                        removeDownloadVideo(stringPath);
                    }
                } else
                    ToastUtil.show(R.string.storage_space_not_enough);
            }
        });
    }

    /**
     * Builds a MediaStore row for a JPEG. The one timestamp fills the taken, modified and added
     * columns, and the size is read from the file at call time, so it is called after the download
     * ends.
     */
    private ContentValues getImageContentValues(File paramFile, long paramLong)
    {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", paramFile.getName());
        localContentValues.put("_display_name", paramFile.getName());
        localContentValues.put("mime_type", "image/jpeg");
        localContentValues.put("datetaken", Long.valueOf(paramLong));
        localContentValues.put("date_modified", Long.valueOf(paramLong));
        localContentValues.put("date_added", Long.valueOf(paramLong));
        localContentValues.put("orientation", Integer.valueOf(0));
        localContentValues.put("_data", paramFile.getAbsolutePath());
        localContentValues.put("_size", Long.valueOf(paramFile.length()));
        return localContentValues;
    }

    /**
     * Only empties the tracking list; no upload manager call is made for the URLs in it.
     */
    public  void clearUploadUrl(){
        uploadUrl.clear();
    }

    public void clearDownloadUrl(){
        downloadUrls.clear();
    }

    /**
     * Returns the live list, so a caller's changes alter what the service considers in progress.
     */
    public List<String> getUploadUrl(){
        return uploadUrl;
    }

   /**
    * Changed only through setPauseState; pauseAll and resumeAll leave it as it is.
    */
   private boolean isPauseAll = false;

    public void setPauseState(boolean state){
        this.isPauseAll = state;
    }

    public boolean isPauseAll(){
        return this.isPauseAll;
    }
    /**
     * Pauses every tracked URL as a video through the upload manager; an empty list does nothing.
     */
    public void pauseAll(){
        if (uploadUrl.size()!=0){
            for (String url : uploadUrl) {
                mUploadManager.pauseVideo(url);

            }
        }
    }

    public void resumeAll(){
        if (uploadUrl.size()!=0){
            for (String url : uploadUrl) {
                mUploadManager.resumeVideo(url);
            }
        }
    }


    /**
     * Cancels the photo upload only when the URL is in uploadUrl, and removes it from the list
     * first.
     */
    public void removeUploadPhoto(String uploadPhotoUrl){
        if (uploadUrl.contains(uploadPhotoUrl)){
            uploadUrl.remove(uploadPhotoUrl);
            mUploadManager.cancleUploadPhoto(uploadPhotoUrl);
        }
    }

    @Override
    public void onCreate() {
        // The guard keeps a second create from registering twice on the default EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Read only here, so a changed colour preference shows only after the service is created
        // again.
        notifycationColor = PreferencesUtil.getNotifycationColor();
        mUploadManager = UploadManager.getInstance();
        mUploadManager.initUploadManager();
        mDownloadManager = DownloadManager.getInstance();
        mUploadBeans = new ArrayList<>();
        notifycationClickReceiver = new NotifycationClickReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SHARE_ACTION);
        intentFilter.addAction(CANCEL_ACTION);
        intentFilter.addAction(REUPLOAD_ACTION);
        intentFilter.addAction(FAILED_ACTION);
        // Receives the notification button broadcasts for share, cancel, re-upload and failed.
        SystemUtil.registerAppReceiver(this, notifycationClickReceiver, intentFilter);
        mContext = this;
        // The tracking lists only exist from here on; binder methods called before this point
        // would find them null.
        uploadUrl = new ArrayList<>();
        downloadUrls = new ArrayList<>();
        super.onCreate();
    }

    /**
     * Only "APP_CLOSE" is handled, by stopping the service; other events fall through.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {
            case "APP_CLOSE":
                stopSelf();
                break;
        }
    }

    /**
     * Each command reloads the DAO and current user and resets the shared flags, then runs the
     * branch for its action. Every branch except the warning-picture ones reads the bundle without
     * a null check, so those intents must carry one. START_STICKY is returned on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, and an intent may have no action; both end
        // here with nothing queued.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (action == null) return START_STICKY;
        UserLoad instance = UserLoad.getInstance();
        UserDao userDao = instance.getmUserDao();
        mFileInfoDao = instance.getmFileInfoDao();
        String userId = PreferencesUtil.getUserId();
        // With no stored user ID, mUser keeps whatever an earlier command loaded.
        if (userId != null) {
            mUser = userDao.queryUser(userId);
        }
        // Resetting the flags here lets polling loops started after this command run; see init.
        init();
        if (action.equals(ConstantPool.VIDEO_UPLOAD_ACTION)) {
            Bundle bundle = intent.getBundleExtra("bundle");
            String url = bundle.getString("url");
            String title = bundle.getString("title");
            String name = bundle.getString("name");
            String description = bundle.getString("description");
            boolean isPrivate = bundle.getBoolean("private",false);
            // A missing cate_id reads as 0, which uploads only when the cloud service preference
            // is on.
            int cate_id = bundle.getInt("cate_id");
            String address = bundle.getString("address");
            HashMap<String, Object> extra_data = new HashMap<>();
            extra_data.put("address", address);
            extra_data.put("private", isPrivate);
            // The bean must be queued before uploadVideo, which looks it up by URL; a duplicate
            // URL only shows the wait toast and keeps the existing bean.
            checkUploadBeansStack(title, null, url, name, address, description, cate_id, false, false,isPrivate);
            // A notify ID of -1 keeps the ID the bean got in checkUploadBeansStack.
            uploadVideo(title,name,url,extra_data,description,cate_id,-1);
        }

        // Downloads from the device into saveDir and uploads the saved file once the download
        // finishes.
        if (action.equals(ConstantPool.VIDEO_DOWNLOAD_UPLOAD_ACTION)){
            Bundle bundle = intent.getBundleExtra("bundle");
            String name = bundle.getString("name");
            String title = bundle.getString("title");
            String pathUrl = bundle.getString("pathUrl");
            String thmUrl = bundle.getString("thmUrl");
            String description =bundle.getString("description");
            boolean isPrivate = bundle.getBoolean("private",false);
            int cate_id = bundle.getInt("cate_id");
            int notifyId = -1;
            String address = bundle.getString("address");
            boolean manual = bundle.getBoolean("manual");
            boolean first = bundle.getBoolean("first") ;
            // Passing -1 keeps the bean's own notification ID.
            downLoadVideo(title,pathUrl,thmUrl,name,address,isPrivate,description,cate_id,notifyId,manual,first);
        }

        // One-key transfer: the file is downloaded and then uploaded in category 2 with no
        // description.
        if (action.equals(ConstantPool.ONE_KEY_TRANSMITION)){
            Bundle bundle = intent.getBundleExtra("bundle");
            String requesDownloadUrl = bundle.getString("requestDownloadUrl");
            String name = "OneKey-"+ bundle.getString("downloadName");
            // The one-key title starts with the user name when a user is loaded.
            String title = (mUser != null ? mUser.getUsername() : "")+ getString(R.string.one_key_title);
            String thmUrl = bundle.getString("thmUrl");
            boolean isPrivate = bundle.getBoolean("private");
            String address = bundle.getString("address");
            // Category 2 gives "-OneKey" file names, share text about a location, and the one-key
            // success toast.
            int cate_id = 2;
            int notifyId = -1;
            downLoadVideo(title,requesDownloadUrl,thmUrl,name,address,isPrivate,null,cate_id,notifyId,false,false);
        }

        // Each path in the list is downloaded and then uploaded as a warning picture; a missing
        // bundle or empty list does nothing.
        if (action.equals(ConstantPool.WARN_PICTURE_UPLOAD_FIRST)){
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle!= null){
                ArrayList<String> paths = bundle.getStringArrayList("paths");
                if (paths!= null&&paths.size()>0){
                      for (String path : paths) {
                          downloadWarnPicture(path);
                    }
                }
            }
        }

        // Same flow for a single path; an empty path is skipped.
        if (action.equals(ConstantPool.WARN_PICTURE_UPLOAD_LAST)){
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle!= null){
                String path = bundle.getString("path");
                if (!TextUtils.isEmpty(path)){
                    downloadWarnPicture(path);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Downloads one device picture into the warning folder and, once it is saved, uploads it as a
     * WARNING photo with no private flag. The upload's results are not reported anywhere.
     */
    private void downloadWarnPicture(String path ) {
        String downloadUrl = PathUtil.getDownloadPath()+ path;
        final String saveDir = PathUtil.getIpdvhero() +
                "DOWNLOAD_WARN_PIC_DEVICE_FILE"+
                File.separator;
       // The address is taken when the download is queued, not when the upload starts.
       final String address = LocationUtil.getAddress();
        // The hex hash of the device path keeps names apart when several pictures share one time
        // value, e.g. a path with hash -1 adds "-ffffffff-".
        final String finalName = "Hero-" + TimeUtils.time(System.currentTimeMillis()) + "-" + Integer.toHexString(path.hashCode()) + "-Warning.jpg" ;
        mDownloadManager.add(downloadUrl, saveDir, finalName, new DownloadListner() {
            @Override
            public void onFinished() {
                String picPath = saveDir+ finalName;
                // The local path given to the photo upload is the save folder plus the name, the
                // same file the download wrote.
                mUploadManager.addPhoto(picPath, new UploadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String pictureUrl) {

                    }

                    @Override
                    public void onProgress(double progress) {

                    }

                    @Override
                    public void onRetry() {

                    }

                    @Override
                    public void onRetryResume() {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onPause() {

                    }


                },false, PictureType.WARNING,address,false);
            }

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailer() {

            }
        });

        // Started right away, with no check whether this URL is already downloading.
        mDownloadManager.download(downloadUrl);
    }

    /**
     * Adds an UploadBean for the URL unless one already exists; a duplicate only shows the wait
     * toast. Both branches build the same bean, the empty-list branch just skips the search. A
     * null pathUrl marks a direct upload of a local file; otherwise it holds the device path a
     * re-upload downloads again.
     */
    private void checkUploadBeansStack(String title,String pathUrl, final String url, String name, String address, String description,
                                       int cateID, boolean manual, boolean first,boolean isSecret){
        // The search compares bean URLs with equals, so every queued bean must have a non-null
        // URL.
        if (mUploadBeans.size()>0){
            boolean flag = false;
            for (UploadBean uploadBean : mUploadBeans) {
                String urlTemp = uploadBean.getUrl();
                if (urlTemp.equals(url)){
                    flag = true;
                    break;
                }
            }
            if (!flag){
                UploadBean uploadBean = new UploadBean();
                uploadBean.setAddress(address);
                uploadBean.setSecret(isSecret);
                uploadBean.setCateID(cateID);
                uploadBean.setManual(manual);
                uploadBean.setFirst(first);
                uploadBean.setDescription(description);
                uploadBean.setName(name);
                uploadBean.setTitle(title);
                uploadBean.setUrl(url);
                uploadBean.setPathUrl(pathUrl);
                uploadBean.setNotifyID(createNotifyID());
                mUploadBeans.add(uploadBean);
            }
            else{
                // The existing bean keeps its notification ID and data; the new title and other
                // values are dropped.
                ToastUtil.show(getString(R.string.myuploadservice_wait));
            }
        }
        else{
            UploadBean uploadBean = new UploadBean();
            uploadBean.setAddress(address);
            uploadBean.setCateID(cateID);
            uploadBean.setSecret(isSecret);
            uploadBean.setManual(manual);
            uploadBean.setFirst(first);
            uploadBean.setDescription(description);
            uploadBean.setName(name);
            uploadBean.setTitle(title);
            uploadBean.setUrl(url);
            uploadBean.setPathUrl(pathUrl);
            uploadBean.setNotifyID(createNotifyID());
            mUploadBeans.add(uploadBean);
        }
    }

    /**
     * Draws a random ID from 0 to 999 and tries again until the draw is not already in
     * notifyIDSet, so queued beans never share an ID.
     */
    private int createNotifyID() {
        Random random = new Random();
        int nextInt = random.nextInt(1000);
        boolean add = notifyIDSet.add(nextInt);
        if (add) return nextInt;
        // id already in use, draw another one
        return createNotifyID();
    }

    /**
     * Uploads a queued local file and drives its notification. Category 1 always uploads; any
     * other category uploads only when the cloud service preference is on, else its bean is
     * dropped and its ID freed. The bean for the URL must already be queued, which every caller
     * arranges through checkUploadBeansStack.
     */
    private void uploadVideo(String title, String name, final String url, HashMap<String,Object> extra_data,
                             String description, int cateID,int notifyId){
        // Example: cateID 2 with the preference off removes the bean and returns before any upload
        // starts.
        if (cateID != 1) {
            if (!PreferencesUtil.getCloudService()) {
                for (UploadBean bean : mUploadBeans) {
                    if (bean.getUrl().equals(url)) {
                        // The break is needed: removing from the list inside the for-each and then
                        // going on would throw ConcurrentModificationException.
                        mUploadBeans.remove(bean);
                        notifyIDSet.remove(bean.getNotifyID());
                        break;
                    }
                }
                return;
            }
        }
        // If several beans matched, the last one would win; checkUploadBeansStack keeps this to
        // one.
        UploadBean uploadBean = null;
        for (UploadBean bean : mUploadBeans) {
            String url2 = bean.getUrl();
            if (url2.equals(url)){
                uploadBean = bean;
            }
        }
        // A re-upload passes the old notification ID so the new progress replaces the notification
        // the user tapped.
        if (notifyId != -1){
            uploadBean.setNotifyID(notifyId);
        }
        final UploadBean finalUploadBean = uploadBean;
        // Every callback works on finalUploadBean, which stays usable after it is removed from
        // mUploadBeans.
        uploadVideo(title,name,url,description,extra_data,cateID,new UploadListener() {
                    @Override
                    public void onStart() {
                        // Shows the first progress layout, then starts the loop that redraws it
                        // every 500 ms.
                        showNotify(finalUploadBean);
                        startUpdateThread(finalUploadBean);
                    }

                    @Override
                    public void onSuccess(String vid) {
                        // Setting the shared flag ends every running polling loop, not only this
                        // upload's.
                        isSuccess = true;
                        finalUploadBean.setVid(vid);
                        // The vid is stored before the finish layout is built, since the
                        // notification bundle carries the bean and sharing needs the vid.
                        showUploadFinishNotify(finalUploadBean);
                        boolean flag = false;
                        UploadBean beanTemp = null;
                        for (UploadBean uploadBean2 : mUploadBeans) {
                            String url2 = uploadBean2.getUrl();
                            if (url.equals(url2)){
                                flag = true;
                                beanTemp = uploadBean2;
                            }
                        }
                        if (flag){
                            mUploadBeans.remove(beanTemp);
                            notifyIDSet.remove(beanTemp.getNotifyID());
                        }
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.phonefile.upload.video"));
                        if (cateID == 1){
                            ToastUtil.show(R.string.deviceservice_warning_1);
                        }
                        else if (cateID == 2){
                            ToastUtil.show(R.string.one_key_success);
                        }
                        else {
                            ToastUtil.show(R.string.deviceservice_warning_2);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // Sets the shared flag, drops the bean and frees its ID, then shows the
                        // failed layout whose button re-uploads.
                        isFailed = true;
                        boolean flag = false;
                        UploadBean beanTemp = null;
                        for (UploadBean uploadBean2 : mUploadBeans) {
                            String url2 = uploadBean2.getUrl();
                            if (url.equals(url2)){
                                flag = true;
                                beanTemp = uploadBean2;
                            }
                        }
                        if (flag){
                            mUploadBeans.remove(beanTemp);
                            notifyIDSet.remove(beanTemp.getNotifyID());
                        }
                        showFailedNotify(finalUploadBean);
                    }

                    @Override
                    public void onProgress(double progress) {
                        // Truncated to int, e.g. 99.7 becomes 99, so the finish text in the
                        // progress layout only shows at exactly 100.
                        finalUploadBean.setUploadProgress((int) progress);
                    }

                    @Override
                    public void onRetry() {
                        // A retry also stops the polling loops and shows the retry layout;
                        // onRetryResume starts a new loop.
                        isFailed = true;
                        showRetryNotify(finalUploadBean);
                    }

                    @Override
                    public void onRetryResume() {
                        // Clearing the flag before the new loop starts keeps that loop from ending
                        // at once.
                        isFailed = false;
                        startUpdateThread(finalUploadBean);
                    }

                    @Override
                    public void onFinished() {
                        isFinished = true;
                        boolean flag = false;
                        UploadBean beanTemp = null;
                        for (UploadBean uploadBean2 : mUploadBeans) {
                            String url2 = uploadBean2.getUrl();
                            if (url.equals(url2)){
                                flag = true;
                                beanTemp = uploadBean2;
                            }
                        }
                        if (flag){
                            mUploadBeans.remove(beanTemp);
                            notifyIDSet.remove(beanTemp.getNotifyID());
                        }
                    }

                    @Override
                    public void onPause() {

                    }
                }
        );
    }

    /**
     * Builds names, title and extras by category, queues the bean keyed by the local target path,
     * downloads the thumbnail and the file, and uploads the file when its download ends. Names
     * take the current time, e.g. category 2 gives "Hero-<time>-OneKey.mp4". A category other than
     * 0, 1 or 2 leaves the target folder and path null.
     */
    private void downLoadVideo(String title,String url,String thmUrl,String name,String address,
                               boolean isSecret,String description,int cateID,int notifyID,boolean manual,boolean first){
        String time = TimeUtils.time(System.currentTimeMillis());
        String dir = null;
        String finalName = null;
        String finalName_THM = null;
        // Category 1 adds "-Warning", category 2 "-OneKey", any other no suffix.
        if (cateID == 1){
            finalName = "Hero-"+time+"-Warning.mp4";
            finalName_THM = "Hero-"+time+"-Warning.THM";
        }else
        if (cateID ==2){
            finalName = "Hero-"+time+"-OneKey.mp4";
            finalName_THM = "Hero-"+time+"-OneKey.THM";
        }else{
            finalName = "Hero-"+time+".mp4";
            finalName_THM = "Hero-"+time+".THM";
        }
        String path = null;
        String titles = null;
        HashMap<String,Object> extras = new HashMap<>();
        // Category 0 adds the address only when position sharing is on, and always adds the
        // private flag.
        if (cateID == 0){
            dir = saveDir;
            path = saveDir + finalName;
            // Without a title, the name minus its extension is used, e.g. "Hero-<time>".
            if (title == null ) titles = finalName.substring(0,finalName.lastIndexOf("."));
            else titles = title;
            if (PreferencesUtil.getOpenPosition()){
                extras.put("address",address);
            }
            extras.put("private",isSecret);
            if (cateID == 1){
                extras.put("manual",manual);
                extras.put("first",first);
            }

        }else
        if (cateID ==1){
            dir = saveDir;
            path = saveDir + finalName;
            // Category 1 takes its title from the loaded user's name; only without a user does the
            // given title or file name apply. It always sends the address and the manual and first
            // flags, but no private flag.
            if (mUser != null){
                titles = mUser.getUsername() + getString(R.string.combinename);
            }else if (title == null ) titles = finalName.substring(0,finalName.lastIndexOf("."));
            else titles = title;
            extras.put("address",address);
            if (cateID ==1){
                extras.put("manual",manual);
                extras.put("first",first);
            }

        }else
        if (cateID ==2){
            dir = saveDir;
            path = saveDir + finalName;
            if (PreferencesUtil.getOpenPosition()){
                extras.put("address",address);
            }
            extras.put("private",isSecret);
            // Category 2 uses the title as given, which for one-key commands already holds the
            // user name.
            titles =title;
        }

        final HashMap<String, Object> map = extras;
        final String urlPath = path;
        final String finalName1 = finalName;
        final String finalTitleTxt = titles;
        final String finalThumPath = dir;

        // The bean's URL is the local path and its pathUrl the device URL, so a re-upload from the
        // notification downloads from the device again.
        checkUploadBeansStack(titles,url,path,finalName,address,description,cateID,manual,first,false);

        if (thmUrl != null){
            // Relative thumbnail paths get the device download base path; anything containing
            // "http" is used as is.
            if (!(thmUrl.contains("http"))){
                thmUrl = PathUtil.getDownloadPath()+ thmUrl;
            }
            if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: thumDownloadUrl = " + thmUrl);
            if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: dir = " + finalThumPath);
            if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: thumName = " + finalName_THM);
            mDownloadManager.add(thmUrl, finalThumPath, finalName_THM, new DownloadListner() {
                @Override
                public void onFinished() {

                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onPause() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onFailer() {

                }
            });
            // The thumbnail download starts on its own and its outcome does not affect the main
            // file.
            mDownloadManager.download(thmUrl);
        }

        if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: pathUrl = " + url);
        if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: dir = " + finalThumPath);
        if (LogUtils.DEBUG) Log.e(TAG, "downLoadVideo: finalName = " + finalName);

        // On finish the file is uploaded first and then added to MediaStore and announced to the
        // scanner, at every API level, unlike downloadFileForDeviceFile.
        mDownloadManager.add(url, dir,finalName, new DownloadListner() {
            @Override
            public void onFinished() {
                // Passes the notify ID given to downLoadVideo, so a re-upload keeps its old
                // notification.
                uploadVideo(finalTitleTxt, finalName1, urlPath, map, description, cateID, notifyID);
                ContentResolver localContentResolver = getContentResolver();
                File file = new File(urlPath);
                ContentValues localContentValues = getVideoContentValues(file, System.currentTimeMillis());
                localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(file.getPath()))));
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailer() {

            }
        });

        // A URL already downloading is not started a second time, though its listener was still
        // added above.
        if(!mDownloadManager.isDownloading(url)) {
            mDownloadManager.download(url);
        }
    }

    /**
     * Same as getImageContentValues but with the MP4 type and no orientation column; the size is
     * read from the file as it is at call time.
     */
    private ContentValues getVideoContentValues(File paramFile, long paramLong)
    {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", paramFile.getName());
        localContentValues.put("_display_name", paramFile.getName());
        localContentValues.put("mime_type", "video/mp4");
        localContentValues.put("datetaken", Long.valueOf(paramLong));
        localContentValues.put("date_modified", Long.valueOf(paramLong));
        localContentValues.put("date_added", Long.valueOf(paramLong));
        localContentValues.put("_data", paramFile.getAbsolutePath());
        localContentValues.put("_size", Long.valueOf(paramFile.length()));
        return localContentValues;
    }

    /**
     * Runs on every start command and re-upload, so polling loops started after it are not stopped by flags left
     * over from an earlier upload.
     */
    private void init(){
        isCancel = false;
        isFailed = false;
        isSuccess = false;
        isFinished = false;
    }

    /**
     * Starts a loop on the shared thread pool that redraws the bean's notification every 500 ms.
     * Several uploads run several loops at once, and all of them end as soon as any shared flag
     * turns true.
     */
    private void startUpdateThread(final UploadBean uploadBean) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (; ; ) {
                    try {
                        // An interrupt is only printed; the loop carries on to the flag check.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The cancel check comes first but ends the loop the same way as the other
                    // flags.
                    if (isCancel) {
                        return null;
                    } else if (isFailed || isSuccess || isFinished) {
                        return null;
                    } else {
                        updateNotify(uploadBean);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The first layout of an upload uses the progress/cancel branch of setNotify.
     */
    private void showNotify(UploadBean uploadBean){
        setNotify(uploadBean, CANCEL_ACTION);
    }

    /**
     * Clearing the shared views first makes each redraw build a new RemoteViews, not add more set
     * actions onto the previous one.
     */
    private void updateNotify(UploadBean uploadBean){
        mRemoteViews = null;
        setNotify(uploadBean, CANCEL_ACTION);
    }

    /**
     * The views are cleared after use, so the next notification of any upload starts from a new
     * layout.
     */
    private void showUploadFinishNotify(UploadBean uploadBean){
        setNotify(uploadBean, SHARE_ACTION);
        mRemoteViews = null;
    }

    private void showFailedNotify(UploadBean uploadBean){
        setNotify(uploadBean, FAILED_ACTION);
        mRemoteViews = null;
    }

    private void showRetryNotify(UploadBean uploadBean){
        setNotify(uploadBean, RETRY_ACTION);
        mRemoteViews = null;
    }

    /**
     * Fills the shared layout for the given state and posts it under the bean's notification ID,
     * which replaces that upload's earlier notification. The button's click carries a bundle with
     * the bean, which NotifycationClickReceiver reads back.
     */
    private void setNotify(UploadBean uploadBean, String action){
        if (updateNotificationManager == null) {
            updateNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Two uploads with different IDs share one RemoteViews object, so each call must set every
        // text it relies on.
        int notifyID = uploadBean.getNotifyID();
        Bundle bundle = new Bundle();
        bundle.putSerializable("uploadBean", uploadBean);
        // One RemoteViews is shared by all upload notifications. It is rebuilt whenever it is
        // null, which each progress update and each finish, failure or retry layout arranges. The
        // dark or white layout follows the preference read in onCreate.
        if (mRemoteViews == null){
            if (notifycationColor) {
                mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.upload_dark_notify_layout);
            }else{
                mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.upload_white_notify_layout);
            }
        }
        String title = uploadBean.getTitle();
        // The progress state has two faces: at 100 it shows the finish text and, from KitKat on, a
        // share button; below 100 it shows the progress text.
        if (action.equals(CANCEL_ACTION)) {
            // Category 1 uses the danger texts throughout, and below 100 it gets no cancel button.
            if (uploadBean.getUploadProgress() == 100) {
                if (uploadBean.getCateID() != 1) {
                    mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.upload_finish));
                }
                else {
                    mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.danger_upload_finish));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mRemoteViews.setViewVisibility(R.id.action0, View.VISIBLE);
                    mRemoteViews.setTextViewText(R.id.action0, getString(R.string.share));

                    NotifyUtil.setRemoteViewsClick(mRemoteViews, bundle, SHARE_ACTION, R.id.action0, notifyID);
                }
                else {
                    mRemoteViews.setViewVisibility(R.id.action0, View.GONE);
                }
            }else{
                if (uploadBean.getCateID() != 1) {
                    mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.uploading));
                }
                else {
                    mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.danger_uploading));
                }
                // This overwrites the text set just above with progress added, e.g. category 0 at
                // 42 shows the uploading text then "  42% /100%".
                mRemoteViews.setTextViewText(R.id.second_msg, getString(uploadBean.getCateID() != 1 ? R.string.uploading : R.string.danger_uploading) + "  " + uploadBean.getUploadProgress() + "% /100%");
                // Warning uploads cannot be cancelled from the notification; other categories get
                // a cancel button sending CANCEL_ACTION.
                if (uploadBean.getCateID() == 1){
                    mRemoteViews.setViewVisibility(R.id.action0, View.GONE);
                }
                else{
                    mRemoteViews.setViewVisibility(R.id.action0, View.VISIBLE);
                    mRemoteViews.setTextViewText(R.id.action0,getString(R.string.lable_cancel));

                    NotifyUtil.setRemoteViewsClick(mRemoteViews, bundle, CANCEL_ACTION, R.id.action0, notifyID);
                }
            }
        }else if (action.equals(SHARE_ACTION)) {
            if (uploadBean.getCateID() != 1) {
                mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.upload_finish));
            }
            else {
                mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.danger_upload_finish));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mRemoteViews.setViewVisibility(R.id.action0, View.VISIBLE);
                mRemoteViews.setTextViewText(R.id.action0, getString(R.string.share));

                NotifyUtil.setRemoteViewsClick(mRemoteViews, bundle, SHARE_ACTION, R.id.action0, notifyID);
            }
            else {
                mRemoteViews.setViewVisibility(R.id.action0, View.GONE);
            }
        }else if (action.equals(FAILED_ACTION)) {
            mRemoteViews.setTextViewText(R.id.second_msg, getString(R.string.upload_failed));
            mRemoteViews.setViewVisibility(R.id.action0, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.action0, getString(R.string.reupload));
            NotifyUtil.setRemoteViewsClick(mRemoteViews, bundle, REUPLOAD_ACTION, R.id.action0, notifyID);
        }else if (action.equals(RETRY_ACTION)){
            mRemoteViews.setTextViewText(R.id.second_msg,getString(R.string.upload_retry));
            mRemoteViews.setViewVisibility(R.id.action0, View.GONE);
        }
        // The first line of the layout is set for every state, so the title of the last-drawn
        // upload does not linger.
        mRemoteViews.setTextViewText(R.id.first_msg, title);
        // From API 26 on a channel is needed; it is created once, along with the builder, with
        // vibration, lights and sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mBuilder26 == null) {
                String id = "ipdv_hero";
                String name = "UPLOAD_NOTIFY";
                String description = "UPLOAD_NOTIFY";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(false);
                mChannel.setVibrationPattern(new long[]{0});
                mChannel.enableLights(false);
                mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(null,null);
                updateNotificationManager.createNotificationChannel(mChannel);
                mBuilder26 = new Notification.Builder(this,id)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.herogogo);
            }
            mBuilder26.setCustomContentView(mRemoteViews)
                    .setOngoing(false);
            // Posting under the bean's ID updates that upload's notification in place.
            updateNotificationManager.notify(notifyID, mBuilder26.build());
        }
        else {
            // Below API 26 the compat builder is built once and reused in the same way.
            if (mBuilder == null){
                mBuilder = new NotificationCompat.Builder(this)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.herogogo);
            }
            mBuilder.setCustomContentView(mRemoteViews)
                    .setOngoing(false);
            updateNotificationManager.notify(notifyID, mBuilder.build());
        }
    }

    /**
     * Builds the share text from the category: 0 uses the description, 1 a rescue text with the
     * address or a no-address text, 2 a location text. Any other category shares nothing.
     */
    private void shareVideo(Activity activity, int categoryID, String title, String description, String vid,String address) {
        String videoUrl = "https://share-api.example/sharevid/" + vid;
        // The video link is the fixed share base followed by the vid stored on success.
        if (categoryID == 0) {
            ShareUtil.initShareAction(activity, title, description, videoUrl,null, false);
        } else if (categoryID == 1) {
            ShareUtil.initShareAction(activity, title, TextUtils.isEmpty(address) ? getString(R.string.danger_address)+getString(R.string.no_warning_address) : getString(R.string.danger_address)+address + getString(R.string.please_rescue), videoUrl,null, false);
        }else if (categoryID ==2){
            ShareUtil.initShareAction(activity, title, TextUtils.isEmpty(address) ? getString(R.string.no_oneKey_address) : getString(R.string.normal_address)+address, videoUrl,null, false);
        }
    }

    /**
     * Handles taps on the notification button; each tap's bundle holds the bean it was drawn for
     * and its notification ID.
     */
    private class  NotifycationClickReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getBundleExtra("bundle_jum");
            // The intent must carry the "bundle_jum" bundle with the bean; both are read without
            // null checks.
            UploadBean uploadBean = (UploadBean) bundle.getSerializable("uploadBean");
            int btn_id = intent.getIntExtra("btn_id", 0);
            int notifyID = intent.getIntExtra("notifyID", -1);
            String url = uploadBean.getUrl();
            // Only the action0 button is handled; taps with any other ID do nothing, not even
            // collapse the status bar.
            if (btn_id == R.id.action0){
                if (action.equals(SHARE_ACTION)){
                    // Sharing needs a foreground activity; without one nothing happens and the
                    // notification stays.
                    Activity topActivity = PhoneUntil.getTopActivity();
                    String title = uploadBean.getTitle();
                    String description = uploadBean.getDescription();
                    String vid = uploadBean.getVid();
                    int cateID = uploadBean.getCateID();
                    String address = uploadBean.getAddress();
                    if (topActivity != null) {
                        shareVideo(topActivity, cateID, title, description, vid,address);
                        updateNotificationManager.cancel(notifyID);
                    }
                }else if (action.equals(CANCEL_ACTION)){
                    // Setting the shared cancel flag stops every polling loop, then the upload is
                    // cancelled and the failed layout offers a re-upload.
                    isCancel = true;
                    mUploadManager.cancle(url);
                    setNotify(uploadBean, FAILED_ACTION);
                }else if (action.equals(FAILED_ACTION)){

                }else if (action.equals(REUPLOAD_ACTION)){
                    // Clears the shared flags so the new upload's loop can run, and removes the
                    // old notification before the new one appears under the same ID.
                    init();
                    updateNotificationManager.cancel(notifyID);
                    String title = uploadBean.getTitle();
                    String pathUrl = uploadBean.getPathUrl();
                    String name = uploadBean.getName();
                    String address = uploadBean.getAddress();
                    String description = uploadBean.getDescription();
                    int cateID =uploadBean.getCateID();
                    boolean manual = uploadBean.isManual();
                    boolean first = uploadBean.isFirst();
                    boolean isSecret = uploadBean.isSecret();
                    // A null pathUrl means a local file that can be uploaded again directly;
                    // otherwise the file is downloaded from the device first.
                    if (pathUrl == null){
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("address",address);
                        map.put("private",isSecret);
                        // the bean was dropped when the upload failed, queue it again
                        checkUploadBeansStack(title, null, url, name, address, description, cateID, manual, first, isSecret);
                        uploadVideo(title,name,url,map,description,cateID,notifyID);
                    }else {
                     // The re-download passes no thumbnail URL and no private flag, and reuses the
                     // old notification ID.
                     downLoadVideo(title,pathUrl,null,name,address,false,description,cateID,notifyID,manual,first);
                    }
                }
                // Closes the status bar after any handled button tap, whether or not a share
                // activity was found.
                NotifyUtil.collapseStatusBar();
            }
        }
    }

    /**
     * Unregisters the click receiver and the EventBus subscription; an error from unregistering
     * the receiver is swallowed so the EventBus step still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // An unregister error, for example for a receiver that is no longer registered, is
        // ignored.
        try{
            if (notifycationClickReceiver!= null){
                unregisterReceiver(notifycationClickReceiver);
            }
        }catch (Exception e){

        }
        EventBus.getDefault().unregister(this);
    }

 /**
  * Callback for bound-client phone-file uploads; progress runs up to 100 during uploading, success
  * reports 100, and the other states report 0.
  */
 public interface MyUploadStateListener{
          public void uploadState(String url, ScanPhoneEntity entity,double progress, UploadState state);
 }

 /**
  * States passed to MyUploadStateListener; UPLOAD_FINISH arrives separately from success and
  * failure and also ends tracking of the URL.
  */
 public enum UploadState{
     UPLOADING,
     UPLOAD_SUCCESS,
     UPLOAD_FAILED,
     UPLOAD_FINISH,
     UPLOAD_START,
     UPLOAD_RETRY,
     UPLOAD_PAUSE
 }

 /**
  * States passed to MyDownloadStateListener; DOWNLOAD_FINISH is reported with a progress of 0.
  */
 public enum DownloadState{
        DOWNLOADING,
        DOWNLOAD_FINISH,
        DOWNLOAD_PAUSE,
        DOWNLOAD_CANCEL,
        DOWNLOAD_START
    }

    /**
     * Callback for device-file downloads, keyed by the device path given to
     * downloadFileForDeviceFile.
     */
    public interface MyDownloadStateListener{

     public void downloadState(String url, ScanDeviceEntity entity, double dowilaodPercent,
                               DownloadState state);

 }
}

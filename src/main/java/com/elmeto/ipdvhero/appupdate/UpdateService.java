/*
 * Downloads and installs app and device-firmware updates, driven by the static fields of
 * UpdateAppBean that VersionUtil fills in. onStartCommand reads the intent action and the save
 * directory. It then either starts a download through the shared DownloadManager or goes straight
 * to installing the APK or sending the device-upgrade broadcast. The download callbacks compare
 * the file's MD5 with the server value, delete a file that does not match, and install or
 * broadcast only on a match. A bound client can register a ForceUpdateListener for progress and
 * result events, while non-forced app downloads show notifications from a polling background task
 * that shares isDownloading and isThreadStart with the callbacks.
 */
package com.elmeto.ipdvhero.appupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.FileUtils;
import com.elmeto.ipdvhero.utils.MemoryInfo;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadListner;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class UpdateService extends Service {

    /**
     * Obtained in onCreate and used by both notification methods, so no notification can be posted
     * before the service is created.
     */
    private NotificationManager updateNotificationManager = null;
    /**
     * Overwritten from the "filePath" extra by every start command that carries an intent;
     * download callbacks and deleteErrorFile read the field when they run, not the value it had
     * when their download began.
     */
    private String saveDir;
    private DownloadManager downloadManager;
    /**
     * Holds a single listener; registering replaces the previous one, and it stays null until a
     * bound client registers, which is why every call site checks for null.
     */
    private ForceUpdateListener mForceUpdateListener;
    /**
     * Set true by each progress callback and false on finish, failure or the low-memory exit; the
     * polling task stops when it reads false, and deleteErrorFilesForAppExit treats true as a
     * download cut off part-way.
     */
    private volatile boolean isDownloading = false;
    /**
     * Keeps a non-forced app download to one polling task: set when the first progress arrives and
     * cleared by the task itself when it exits.
     */
    private volatile boolean isThreadStart = false;
    private static final String TAG = "UpdateService";
    /**
     * All progress notifications share this id, so each notify replaces the previous one and
     * setNotifyFinish can cancel it in one call.
     */
    private static final int UPDATE_NOTIFY_ID = 2000;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    public interface ForceUpdateListener {
        /**
         * isFFUpdate is true for firmware and false for the app; needDownload tells the client
         * whether progress events will follow or the package is already local.
         */
        void onStartUpdate(boolean isFFUpdate, boolean needDownload);

        void onProgressUpdate(boolean isFFUpdate, int progress);

        void onFinishUpdate(boolean isFFUpdate);

        void onFailedUpdate(boolean isFFUpdate);

        void onUpdateErrorException(boolean isFFUpdate);
    }

    public void registerForceUpdateListener(ForceUpdateListener listener) {
        mForceUpdateListener = listener;
    }

    /**
     * Deletes the partial package files of the current update kind from saveDir only while a
     * download has reported progress without finishing or failing, then clears the flag so a
     * second call does nothing.
     */
    public void deleteErrorFilesForAppExit() {
        if (isDownloading) {
            deleteErrorFile();
            isDownloading = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = DownloadManager.getInstance();
        updateNotificationManager = (NotificationManager) MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; there is no action or
        // save path to act on, so the service just stays sticky.
        if (intent == null) {
            return Service.START_STICKY;
        }
        String action = intent.getAction();
        saveDir = intent.getStringExtra("filePath");
        // The firmware branches of both actions are the same; the actions differ only for app
        // updates, where this one skips onStartUpdate and reports download progress by
        // notification rather than through the listener.
        if (action.equals("com.elmeto.ipdvhero.device.download.service")) {
            if (UpdateAppBean.isAppFirmWare) {// device fimwere update
                if (mForceUpdateListener != null) mForceUpdateListener.onStartUpdate(true, UpdateAppBean.needDownload_firmWare);
                if (UpdateAppBean.needDownload_firmWare) {
                    downloadFirmWare();
                } else if (ServiceUtil.sDvRegistered && !VersionUtil.downloadDevicePackage) {
                    ToastUtil.show(R.string.updateservice_file_exit);
                    Intent it = new Intent();
                    it.setAction(ConstantPool.DEVICE_UPGRADLE);
                    sendBroadcast(it);
                    resetUpdateFirmWareBean();
                }
            } else {//app update
                if (UpdateAppBean.needDownload) {
                    downloadAPP(false);
                } else {
                    installApp();
                    // installApp already resets the app fields, so this second reset repeats the
                    // same assignments.
                    resetUpdateAppBean();
                }
            }
        } else if (action.equals(ConstantPool.FORCE_UPDATE_ACTION)) {
            if (UpdateAppBean.isAppFirmWare) {// device fimwere update
                if (mForceUpdateListener != null) mForceUpdateListener.onStartUpdate(true, UpdateAppBean.needDownload_firmWare);
                if (UpdateAppBean.needDownload_firmWare) {
                    downloadFirmWare();
                } else if (ServiceUtil.sDvRegistered && !VersionUtil.downloadDevicePackage) {
                    ToastUtil.show(R.string.updateservice_file_exit);
                    Intent it = new Intent();
                    it.setAction(ConstantPool.DEVICE_UPGRADLE);
                    sendBroadcast(it);
                    resetUpdateFirmWareBean();
                }
            } else {//app update , force update
                if (mForceUpdateListener != null) mForceUpdateListener.onStartUpdate(false, UpdateAppBean.needDownload);
                if (UpdateAppBean.needDownload) {
                    downloadAPP(true);
                } else {
                    installApp();
                }
            }
        }
        return Service.START_STICKY;
    }


    /**
     * Checks free memory, then registers a download task for the firmware key with add and starts
     * it with download using the same url; the outcome arrives later through the callbacks below.
     */
    private void downloadFirmWare() {
        long mUnusedMem = MemoryInfo.getmem_UNUSED(MainApplication.getContext());
        // The threshold of 50 is in whatever unit MemoryInfo reports; below it no download starts
        // and the listener gets failed then finished, the same order onFailer uses.
        if (mUnusedMem < 50) {
            ToastUtil.show(R.string.update_failed_full_merroy_firmware);
            isDownloading = false;
            if (mForceUpdateListener != null) {
                mForceUpdateListener.onFailedUpdate(true);
                mForceUpdateListener.onFinishUpdate(true);
            }
            return;
        }
        // The package lies in the storage that the cloud setting points at: endpoint/bucket/key.
        String url = RetrofitManager.getStorageEndpoint() + "/" + UpdateAppBean.updateBucket_firmWare + "/" + UpdateAppBean.updateKey_firmWare;
        downloadManager.add(url, saveDir, UpdateAppBean.updateKey_firmWare, new DownloadListner() {
            @Override
            public void onFinished() {
                // onFinishUpdate fires before the checksum check, so the listener sees a finish
                // even when verification then deletes the file.
                if (mForceUpdateListener != null) {
                    mForceUpdateListener.onFinishUpdate(true);
                }
                isDownloading = false;
                File file = new File(saveDir, UpdateAppBean.updateKey_firmWare);
                try {
                    String localMD5 = FileUtils.getFileMD5(file);
                    // On a null or mismatched MD5 the file is removed and the firmware fields are
                    // left as they are, so no upgrade broadcast is sent and a retry uses the same
                    // key.
                    if (localMD5 == null || !VersionUtil.checkSum(localMD5, UpdateAppBean.serverMD5_firmWare)) {
                        if (file.exists()) {
                            file.delete();
                        }
                        ToastUtil.show(R.string.updateservice_file_failed);
                        return;
                    }
                } catch (NoSuchAlgorithmException | IOException e) {
                    e.printStackTrace();
                    if (file.exists()) {
                        file.delete();
                    }
                    ToastUtil.show(R.string.updateservice_file_failed);
                    return;
                }
                // With no registered device the verified file stays on disk and the firmware
                // fields are not reset.
                if (ServiceUtil.sDvRegistered) {
                    Intent it = new Intent();
                    it.setAction(ConstantPool.DEVICE_UPGRADLE);
                    sendBroadcast(it);
                    resetUpdateFirmWareBean();
                }
            }

            @Override
            public void onProgress(float progress) {
                isDownloading = true;
                // Progress arrives as a fraction; the cast truncates, so 0.427 becomes 42.
                int i = (int) (progress * 100);
                if (mForceUpdateListener != null) {
                    mForceUpdateListener.onProgressUpdate(true, i);
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onFailer() {
                // The flag is cleared before notifying so a later deleteErrorFilesForAppExit does
                // not act on this failed download.
                isDownloading = false;
                if (mForceUpdateListener != null) {
                    mForceUpdateListener.onFailedUpdate(true);
                    mForceUpdateListener.onFinishUpdate(true);
                }
                ToastUtil.show(R.string.net_error_update_firm_failed);
            }

            @Override
            public void onCancel() {

            }
        });
        downloadManager.download(url);
    }

    private void downloadAPP(final boolean isUpdateForce) {
        long mUnusedMem = MemoryInfo.getmem_UNUSED(MainApplication.getContext());
        // Unlike downloadFirmWare, the flag is cleared before the memory check, so any earlier
        // polling task stops at its next tick.
        isDownloading = false;
        if (mUnusedMem < 50) {
            ToastUtil.show(R.string.update_failed_full_merroy_phone);
            if (mForceUpdateListener != null) {
                mForceUpdateListener.onFailedUpdate(false);
                mForceUpdateListener.onFinishUpdate(false);
            }
            return;
        }
        String url = RetrofitManager.getStorageEndpoint() + "/" + UpdateAppBean.updateBucket + "/" + UpdateAppBean.updateKey;
        // A mutable holder lets the callbacks and the polling task share one progress value;
        // onProgress writes it and the task reads it every 500 ms.
        final UpdateProgressBean progressBean = new UpdateProgressBean();
        downloadManager.add(url, saveDir, UpdateAppBean.updateKey, new DownloadListner() {
            @Override
            public void onFinished() {
                isDownloading = false;
                if (isUpdateForce) {
                    if (mForceUpdateListener != null) mForceUpdateListener.onFinishUpdate(false);
                } else {
                    // Holding the service lock keeps the finish notification from interleaving
                    // with a notify from the polling task, which takes the same lock; since
                    // isDownloading is already false, the task exits at its next check.
                    synchronized (UpdateService.this) {
                        setNotifyFinish();
                    }
                }
                File file = new File(saveDir, UpdateAppBean.updateKey);
                try {
                    String localMD5 = FileUtils.getFileMD5(file);
                    // Only a file whose MD5 matches is installed; on a mismatch or a hashing error
                    // it is deleted and the app fields are not reset.
                    if (localMD5 != null && VersionUtil.checkSum(localMD5, UpdateAppBean.serverMD5)) {
                        installApp();
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                        ToastUtil.show(R.string.updateservice_file_failed);
                    }
                } catch (NoSuchAlgorithmException | IOException e) {
                    e.printStackTrace();
                    if (file.exists()) {
                        file.delete();
                    }
                    ToastUtil.show(R.string.updateservice_file_failed);
                }
            }

            @Override
            public void onProgress(float progress) {
                progressBean.progress = (int) (progress * 100);
                isDownloading = true;
                // Forced updates report every tick to the listener; otherwise only the first tick
                // starts the polling task, and later ticks just update progressBean.
                if (isUpdateForce) {
                    if (mForceUpdateListener != null) mForceUpdateListener.onProgressUpdate(false, progressBean.progress);
                } else if (!isThreadStart) {
                    isThreadStart = true;
                    startUpdateThread(progressBean);
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onFailer() {
                isDownloading = false;
                if (mForceUpdateListener != null) {
                    mForceUpdateListener.onFailedUpdate(false);
                    mForceUpdateListener.onFinishUpdate(false);
                }
                ToastUtil.show(R.string.net_error_update_app_failed);
            }

            @Override
            public void onCancel() {
            }
        });
        downloadManager.download(url);
    }

    /**
     * Wakes every 500 ms and, under the service lock, either posts the current progress or, once
     * isDownloading is false, clears isThreadStart and returns. An interrupt only prints and the
     * loop goes on. THREAD_POOL_EXECUTOR keeps this long-running loop from blocking AsyncTask's
     * default serial queue.
     */
    private void startUpdateThread(final UpdateProgressBean progressBean) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (UpdateService.this) {
                        if (!isDownloading) {
                            isThreadStart = false;
                            return null;
                        } else {
                            setNotifyProgress(progressBean.progress);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the progress bar with a maximum of 100 and text such as "42/100". On API 26 and up the
     * silent, high-importance channel is created again on each call, which Android accepts for an
     * existing id.
     */
    private void setNotifyProgress(int progress) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("ipdv_hero_update", "UPDATE_NOTIFY", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("UPDATE_NOTIFY");
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableLights(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            updateNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder1 = new Notification.Builder(this, "ipdv_hero_update");
            Notification notification1 = builder1.setWhen(System.currentTimeMillis())
                    .setContentText(progress + "/" + 100)
                    .setContentTitle(getString(R.string.app_update_title))
                    .setAutoCancel(true)
                    .setGroup("updateapp").setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.herogogo))
                    .setProgress(100, progress, false).setOngoing(true).setSmallIcon(R.drawable.downloading_notification_area).build();
            updateNotificationManager.notify(UPDATE_NOTIFY_ID, notification1);
        } else {
            // Before API 26 there are no channels; silence and priority are set on the builder,
            // with the priority value chosen by SDK level.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(progress + "/" + 100)
                    .setContentTitle(getString(R.string.app_update_title))
                    .setAutoCancel(true).setOngoing(true).setVibrate(new long[]{0}).setProgress(100, progress, false)
                    .setSound(null).setGroup("updateapp").setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.herogogo))
                    .setSmallIcon(R.drawable.downloading_notification_area);
            Notification notification1;
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setPriority(5);
                notification1 = builder.build();
            } else {
                builder.setPriority(Notification.PRIORITY_HIGH);
                notification1 = builder.build();
            }
            updateNotificationManager.notify(UPDATE_NOTIFY_ID, notification1);
        }
    }

    /**
     * Removes the ongoing progress notification, then posts a dismissible finish notification on
     * its own channel under a separate id, so it is not replaced by a late progress update.
     */
    private void setNotifyFinish() {
        updateNotificationManager.cancel(UPDATE_NOTIFY_ID);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("ipdv_hero_update_finish", "UPDATE_NOTIFY_FINISH", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("UPDATE_NOTIFY_FINISH");
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableLights(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            updateNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, "ipdv_hero_update_finish");
            Notification noti = builder.setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.app_update_finish_title))
                    .setAutoCancel(true)
                    .setGroup("updateappfinish").setOngoing(false).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.herogogo))
                    .setSmallIcon(R.mipmap.herogogo).build();
            updateNotificationManager.notify(11, noti);
        } else {
            Notification noti = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.app_update_finish_title))
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0}).setGroup("updateappfinish")
                    .setOngoing(false).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.herogogo))
                    .setSound(null).setSmallIcon(R.mipmap.herogogo).build();
            updateNotificationManager.notify(11, noti);
        }
    }

    /**
     * A final local cannot be reassigned from the anonymous classes, so this object carries the
     * changing int between them.
     */
    private class UpdateProgressBean {
        private int progress;
    }

    /**
     * Clears the firmware update state; serverMD5_firmWare is not cleared here.
     */
    private void resetUpdateFirmWareBean() {
        UpdateAppBean.needUpdate_firmWare = false;
        UpdateAppBean.forceUpdate_firmWare = false;
        UpdateAppBean.updateKey_firmWare = "";
        UpdateAppBean.needDownload_firmWare = false;
        UpdateAppBean.localVersion_firmWare = "";
        UpdateAppBean.serverVersion_firmWare = "";
        UpdateAppBean.updateBucket_firmWare = "";
    }

    /**
     * Clears the app update state; serverMD5 is left as it is.
     */
    private void resetUpdateAppBean() {
        UpdateAppBean.needUpdate = false;
        UpdateAppBean.forceUpdate = false;
        UpdateAppBean.updateKey = "";
        UpdateAppBean.needDownload = false;
        UpdateAppBean.localVersion = "";
        UpdateAppBean.serverVersion = "";
        UpdateAppBean.updateBucket = "";
    }


    /**
     * Treats updateDownLoadAdress as a directory and opens the package installer for each file in
     * it whose path ends in ".apk", then resets the app fields and stops the service, even when no
     * APK was found.
     */
    private void installApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String filePath = UpdateAppBean.updateDownLoadAdress;
        File file = new File(filePath);
        // Only the parent is created; if the directory itself is missing, listFiles returns null
        // and the loop is skipped.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isFile() && f.getPath().substring(f.getPath().length() - 4).equals(".apk")) {
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= 24) {
                    apkUri = FileProvider.getUriForFile(this, "com.elmeto.fileprovider", f);
                    Intent inte = new Intent(Intent.ACTION_VIEW);
                    inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inte.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    inte.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    startActivity(inte);
                } else {
                    apkUri = Uri.fromFile(f);
                    // Below API 24 the installer reads the file directly, so the directory path is
                    // made world-accessible first; the chmod process is started but not waited
                    // for.
                    String[] command = {"chmod", "777", filePath};
                    ProcessBuilder builder = new ProcessBuilder(command);
                    try {
                        builder.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (apkUri != null) {
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                }
            }
        }
        resetUpdateAppBean();
        stopSelf();
    }

    /**
     * Chooses by isAppFirmWare which files to remove from saveDir: paths containing ".gz" for
     * firmware, ".apk" for the app; a missing or empty directory leaves nothing to delete.
     */
    private void deleteErrorFile() {
        File file = new File(saveDir);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        File[] files = file.listFiles();
        if (files != null) {
            if (files.length == 0) {
                return;
            }
            if (UpdateAppBean.isAppFirmWare) {
                for (int i = 0; i < files.length; i++) {
                    File fil = files[i];
                    if (fil.isFile() && fil.getPath().contains(".gz")) {
                        fil.delete();
                    }
                }
            } else {
                for (int i = 0; i < files.length; i++) {
                    File fil = files[i];
                    if (fil.isFile() && fil.getPath().contains(".apk")) {
                        fil.delete();
                    }
                }
            }
        }
    }
}

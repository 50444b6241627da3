/*
 * Receives update broadcasts for the app and for HERO1 or HERO1S device firmware, and picks a
 * download folder by type. From the static UpdateAppBean flags it then forces an update, offers
 * one, or clears an old package. Forced updates show a dialog with no cancel button and start
 * UpdateService with FORCE_UPDATE_ACTION; optional ones start it with DOWNLOAD_SERVICE. Before
 * either start, isNeedDownload scans the folder for a package whose name holds the server version
 * and whose MD5 passes, so an earlier download can be reused. A firmware download waiting for
 * Wi-Fi is held in isDeviceDownloading until an APP_WIFI_COMING broadcast starts it.
 */
package com.elmeto.ipdvhero.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.FileUtils;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;

public class MyUpdateReciver extends BroadcastReceiver {
    private static final String TAG = "MyUpdateReciver";
    /**
     * Action for a normal start of UpdateService. startUpdateForce uses
     * ConstantPool.FORCE_UPDATE_ACTION instead.
     */
    static final String DOWNLOAD_SERVICE = "com.elmeto.ipdvhero.device.download.service";
    private Context mContext;
    private String detail;
    private Activity activity;
    /**
     * Folder chosen by the last update broadcast. isNeedDownload, clearUpdateFile and both service
     * starts all read it, so it must be set before checkVersion runs.
     */
    private String filePath;
    /**
     * Builder kept across calls and reused by showWifiDialog. Its title, message and buttons are
     * set again each time it is shown.
     */
    private AlertDialog.Builder dialog;
    /**
     * Set once an app download has been started. While it is set, a forced firmware update shows a
     * wait toast instead of its dialog. This class only ever sets it to true.
     */
    private boolean isAppUpdating = false;
    /**
     * Marks a firmware download held back for lack of Wi-Fi. The APP_WIFI_COMING branch clears it
     * before starting the download, so each held request starts once.
     */
    private boolean isDeviceDownloading = false;
    //车机升级根目录
    private static final String HERO1_FILE_PATH = PathUtil.getIpdvhero() + "DOWNLOAD_UPDATE_HERO1" + File.separator;
    /**
     * Each device model has its own folder under the same root, so HERO1 and HERO1S packages are
     * scanned and cleared separately.
     */
    private static final String HERO1S_FILE_PATH = PathUtil.getIpdvhero() + "DOWNLOAD_UPDATE_HERO1S" + File.separator;

    /**
     * Strings and services use the application context, but every dialog is built on the given
     * Activity.
     */
    public MyUpdateReciver(Activity activity) {
        mContext = MainApplication.getContext();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();
        if (LogUtils.DEBUG) {
            Log.e(TAG, "onReceive: action = " + action);
        }
        // A type other than the three below, including the -1 default, leaves filePath from an
        // earlier broadcast, or null if there was none.
        // Both update actions are handled the same way. UpdateAppBean.isAppFirmWare, not the
        // action, picks the app or firmware path.
        if (action.equals(ConstantPool.APP_UPDATE_ACTION)) {
            int type = i.getIntExtra("type", -1);
            // Kept for whichever dialog checkVersion opens. A missing extra leaves it null, which
            // hides the detail and hint views.
            detail = i.getStringExtra("detail");
            switch (type) {
                case VersionUtil.APP_TYPE:
                    filePath = UpdateAppBean.updateDownLoadAdress;
                    break;
                case VersionUtil.HERO1_TYPE:
                    filePath = HERO1_FILE_PATH;
                    break;
                case VersionUtil.HERO1S_TYPE:
                    filePath = HERO1S_FILE_PATH;
                    break;
            }
            checkVersion();
        } else if (action.equals(ConstantPool.FIRMWARE_UPDATE_ACTION)) {
            int type = i.getIntExtra("type", -1);
            detail = i.getStringExtra("detail");
            switch (type) {
                case VersionUtil.APP_TYPE:
                    filePath = UpdateAppBean.updateDownLoadAdress;
                    break;
                case VersionUtil.HERO1_TYPE:
                    filePath = HERO1_FILE_PATH;
                    break;
                case VersionUtil.HERO1S_TYPE:
                    filePath = HERO1S_FILE_PATH;
                    break;
            }
            checkVersion();
        } else if (action.equals(ConstantPool.APP_WIFI_COMING)) {
            // Only a firmware download held back in updateApp is started here. A Wi-Fi broadcast
            // with nothing held does nothing.
            if(isDeviceDownloading) {
                isDeviceDownloading = false;
                startUpdate();
            }
        }
    }


    /**
     * Differs from startUpdate only in its action. It passes the same folder extra.
     */
    private void startUpdateForce() {
        Intent intent = new Intent(mContext, UpdateService.class);
        intent.putExtra("filePath", filePath);
        intent.setAction(ConstantPool.FORCE_UPDATE_ACTION);
        mContext.startService(intent);
    }



    /**
     * Reads the app or firmware flag set, as chosen by UpdateAppBean.isAppFirmWare. Force wins
     * over need: a release marked both gets the force dialog, and one marked neither has a stored
     * .apk removed.
     */
    private void checkVersion() {
        if (UpdateAppBean.isAppFirmWare) {
            if (UpdateAppBean.forceUpdate_firmWare) {
                showForceUpdateDialog();
            } else if (UpdateAppBean.needUpdate_firmWare) {
                updateApp();
            } else {
                clearUpdateFile();
            }
        } else {
            if (UpdateAppBean.forceUpdate) {
                showForceUpdateDialog();
            } else if (UpdateAppBean.needUpdate) {
                updateApp();
            } else {
                clearUpdateFile();
            }
        }
    }

    private void showForceUpdateDialog() {
        // Wi-Fi state is read once, when the dialog is built rather than when the button is
        // pressed. Only the app branch uses it.
        boolean isWifi = ServiceUtil.judgeIsWifiNet();

        if (UpdateAppBean.isAppFirmWare) {
            // While an app download is under way the firmware dialog is not shown, and the user
            // gets a wait toast instead.
            if (!isAppUpdating) {
                final android.support.v7.app.AlertDialog builder_update = new android.support.v7.app.AlertDialog.Builder(activity).create();
                builder_update.show();
                builder_update.setCanceledOnTouchOutside(false);
                builder_update.setCancelable(false);
                // The dialog is shown first so that the custom layout set next on its window is
                // not replaced when the dialog builds its own content.
                if (builder_update.getWindow() == null) {
                    return;
                }
                builder_update.getWindow().setContentView(R.layout.version_update_layout);

                TextView tv_msg = (TextView) builder_update.findViewById(R.id.tv_msg);
                TextView textDetail = (TextView) builder_update.findViewById(R.id.update_details);
                TextView textHint = (TextView) builder_update.findViewById(R.id.update_hint);
                View view2 = builder_update.findViewById(R.id.view_division2);
                Button btn_cancle = (Button) builder_update.findViewById(R.id.btn_cancle);
                Button btn_sure = (Button) builder_update.findViewById(R.id.btn_sure);

                if (tv_msg == null || btn_cancle == null || btn_sure == null || textDetail == null || textHint == null) {
                    return;
                }
                tv_msg.setText(mContext.getString(R.string.force_update_firmware_one) + UpdateAppBean.serverVersion_firmWare + mContext.getString(R.string.force_update_app_two));
                if (TextUtils.isEmpty(detail)) {
                    textDetail.setVisibility(View.GONE);
                    textHint.setVisibility(View.GONE);
                } else {
                    textDetail.setVisibility(View.VISIBLE);
                    textHint.setVisibility(View.VISIBLE);
                    textDetail.setText(detail);
                }
                // Hiding the cancel button and its divider, together with setCancelable(false),
                // leaves the sure button as the only way out.
                btn_cancle.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);

                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no network the method returns before dismiss, so the dialog stays
                        // open and the user can press again.
                        if (!ServiceUtil.getNetworkState()) {
                            Toast.makeText(mContext, mContext.getString(R.string.net_error_update_firm_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The firmware branch checks the folder for a reusable package, then
                        // always uses the force action, whatever the Wi-Fi state.
                        UpdateAppBean.needDownload_firmWare = isNeedDownload(UpdateAppBean.serverVersion_firmWare, UpdateAppBean.serverMD5_firmWare);
                        startUpdateForce();
                        builder_update.dismiss();
                    }
                });
            } else {
                ToastUtil.show(mContext.getString(R.string.waitForAppUpdate));
            }

        } else {
            final android.support.v7.app.AlertDialog builder_update = new android.support.v7.app.AlertDialog.Builder(activity).create();
            builder_update.show();
            builder_update.setCanceledOnTouchOutside(false);
            builder_update.setCancelable(false);
            if (builder_update.getWindow() == null) {
                return;
            }
            builder_update.getWindow().setContentView(R.layout.version_update_layout);

            TextView tv_msg = (TextView) builder_update.findViewById(R.id.tv_msg);
            TextView textDetail = (TextView) builder_update.findViewById(R.id.update_details);
            TextView textHint = (TextView) builder_update.findViewById(R.id.update_hint);
            View view2 = builder_update.findViewById(R.id.view_division2);
            Button btn_cancle = (Button) builder_update.findViewById(R.id.btn_cancle);
            Button btn_sure = (Button) builder_update.findViewById(R.id.btn_sure);

            if (tv_msg == null || btn_cancle == null || btn_sure == null || textDetail == null || textHint == null) {
                return;
            }
            tv_msg.setText(mContext.getString(R.string.force_update_app_one) + UpdateAppBean.serverVersion + mContext.getString(R.string.force_update_app_two));
            if (TextUtils.isEmpty(detail)) {
                textDetail.setVisibility(View.GONE);
                textHint.setVisibility(View.GONE);
            } else {
                textDetail.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.VISIBLE);
                textDetail.setText(detail);
            }
            btn_cancle.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.INVISIBLE);

            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ServiceUtil.getNetworkState()) {
                        Toast.makeText(mContext, mContext.getString(R.string.net_error_update_app_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Off Wi-Fi, the user is first asked through showWifiDialog.
                    // UpdateAppBean.forceUpdate was true for checkVersion to reach this dialog, so
                    // its continue button also takes the force action.
                    UpdateAppBean.needDownload = isNeedDownload(UpdateAppBean.serverVersion, UpdateAppBean.serverMD5);
                    if (!isWifi) {//wifi not connect
                        showWifiDialog();
                    } else {
                        // Set before the start so that a forced firmware dialog arriving during
                        // this download shows the wait toast instead.
                        isAppUpdating = true;
                        startUpdateForce();
                    }
                    builder_update.dismiss();
                }
            });
        }
    }


    /**
     * Handles a non-forced update. Firmware gets no dialog: with a network it checks the folder
     * and starts the download, and it holds the download for Wi-Fi only when
     * VersionUtil.downloadDevicePackage is set and Wi-Fi is off. The app gets a dialog that the
     * user may cancel.
     */
    private void updateApp() {
        boolean isWifi = ServiceUtil.judgeIsWifiNet();
        if (UpdateAppBean.isAppFirmWare) {
            if(!ServiceUtil.getNetworkState()){
                ToastUtil.show(mContext.getString(R.string.net_error_update_firm_failed));
                EventBus.getDefault().post(new EventBusEvent("UPDATE_VERSION_NET_ERROR"));
                return;
            }
            UpdateAppBean.needDownload_firmWare = isNeedDownload(UpdateAppBean.serverVersion_firmWare, UpdateAppBean.serverMD5_firmWare);
            if(VersionUtil.downloadDevicePackage){
                if(!isWifi){
                    // Nothing starts now; the APP_WIFI_COMING branch of onReceive starts the
                    // download later.
                    isDeviceDownloading = true;
                }else{
                    startUpdate();
                }
            }else{
                startUpdate();
            }
        } else {
            final android.support.v7.app.AlertDialog builder_update = new android.support.v7.app.AlertDialog.Builder(activity).create();
            builder_update.show();

            // Unlike the forced dialog, this one keeps the default cancelable setting, so a back
            // press closes it with no download.
            if (builder_update.getWindow() == null) {
                return;
            }
            builder_update.getWindow().setContentView(R.layout.version_update_layout);

            TextView tv_msg = (TextView) builder_update.findViewById(R.id.tv_msg);
            TextView textDetail = (TextView) builder_update.findViewById(R.id.update_details);
            TextView textHint = (TextView) builder_update.findViewById(R.id.update_hint);
            Button btn_cancle = (Button) builder_update.findViewById(R.id.btn_cancle);
            Button btn_sure = (Button) builder_update.findViewById(R.id.btn_sure);


            if (tv_msg == null || btn_cancle == null || btn_sure == null || textDetail == null || textHint == null) {
                return;
            }
            // The server version fills the placeholder in the upgrade_sure format string.
            tv_msg.setText(String.format(mContext.getString(R.string.upgrade_sure), UpdateAppBean.serverVersion));

            if (TextUtils.isEmpty(detail)) {
                textDetail.setVisibility(View.GONE);
                textHint.setVisibility(View.GONE);
            } else {
                textDetail.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.VISIBLE);
                textDetail.setText(detail);
            }

            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder_update.dismiss();
                }
            });
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the forced dialog, a press with no network still closes this dialog
                    // after the toast.
                    if (!ServiceUtil.getNetworkState()) {
                        Toast.makeText(mContext, mContext.getString(R.string.net_error_update_app_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        UpdateAppBean.needDownload = isNeedDownload(UpdateAppBean.serverVersion, UpdateAppBean.serverMD5);
                        if (!isWifi) {//wifi not connect
                            showWifiDialog();
                        } else {
                            isAppUpdating = true;
                            startUpdate();
                        }
                    }
                    builder_update.dismiss();
                }
            });
        }
    }

    /**
     * Returns whether a fresh download is needed, and deletes stale packages along the way. It
     * looks only at .gz files for firmware or .apk files for the app. The first such file whose
     * path holds serverVersion decides the result. For example, if the listing gives app_1.2.0.apk
     * and then app_1.2.3.apk for version 1.2.3, the first is deleted and the second's MD5 gives
     * the result. If no path holds the version, or there are no files, the result is true.
     */
    private boolean isNeedDownload(final String serverVersion, String serverMd5) {
        // Only the folder's parent is created here. A folder that does not exist lists as null,
        // which leaves the result true.
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        boolean result = true;
        File[] files = file.listFiles();
        if (files != null && files.length != 0) {
            if (UpdateAppBean.isAppFirmWare) {//app固件
                result = false;
                for (int i = 0; i < files.length; i++) {
                    File fl = files[i];
                    if (fl.isFile()) {
                        String path = fl.getPath();
                        if (path.endsWith(".gz")) {
                            if (path.contains(serverVersion)) {
                                try {
                                    String md5 = FileUtils.getFileMD5(fl);
                                    // A null MD5 is handled like a mismatch: the file is removed
                                    // and a download is requested.
                                    if (md5 == null) {
                                        fl.delete();
                                        result = true;
                                        return result;
                                    }
                                    // When VersionUtil.checkSum returns true, the file is kept and
                                    // no download is needed. Otherwise the file is deleted so the
                                    // download starts from nothing.
                                    result = !VersionUtil.checkSum(md5, serverMd5);
                                    if (result) {
                                        fl.delete();
                                    }
                                } catch (NoSuchAlgorithmException | IOException e) {
                                    e.printStackTrace();
                                    fl.delete();
                                    result = true;
                                    return result;
                                }
                                // The first file for this version ends the scan, so later files
                                // are neither checked nor deleted.
                                return result;
                            } else {
                                fl.delete();
                            }
                        }
                        // Reached for every plain file that is not the server version's package,
                        // so a scan without a match ends with true.
                        result = true;
                    }
                }
            } else { //app
                result = false;
                for (int i = 0; i < files.length; i++) {
                    File fl = files[i];
                    if (fl.isFile()) {
                        String path = fl.getPath();
                        if (path.endsWith(".apk")) {
                            if (path.contains(serverVersion)) {
                                try {
                                    String md5 = FileUtils.getFileMD5(fl);
                                    if (md5 == null) {
                                        fl.delete();
                                        result = true;
                                        return result;
                                    }

                                    result = !VersionUtil.checkSum(md5, serverMd5);
                                    if (result) {
                                        fl.delete();
                                    }
                                } catch (NoSuchAlgorithmException | IOException e) {
                                    e.printStackTrace();
                                    fl.delete();
                                    result = true;
                                    return result;
                                }
                                return result;

                            } else {
                                fl.delete();
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks before downloading over a non-Wi-Fi connection. Continue marks the app as updating and
     * starts the force or normal action according to UpdateAppBean.forceUpdate. Cancel on a forced
     * update calls MobclickAgent.onKillProcess and then kills this process, so the app does not go
     * on without the update.
     */
    private void showWifiDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity);
        }
        dialog.setTitle(mContext.getString(R.string.wifi_ask));
        dialog.setMessage(mContext.getString(R.string.net_G)).
                setPositiveButton(mContext.getString(R.string.net_Continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isAppUpdating = true;
                        if (UpdateAppBean.forceUpdate) {
                            startUpdateForce();
                        } else {
                            startUpdate();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(mContext.getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (UpdateAppBean.forceUpdate) {
                    MobclickAgent.onKillProcess(mContext.getApplicationContext());
                    android.os.Process.killProcess(android.os.Process.myPid());
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }

            }
        }).setCancelable(false).show();

    }

    /**
     * Starts UpdateService with DOWNLOAD_SERVICE and the chosen folder. Each caller has already
     * set the matching UpdateAppBean download flag.
     */
    private void startUpdate() {
        Intent intent = new Intent(mContext, UpdateService.class);
        intent.putExtra("filePath", filePath);
        intent.setAction(DOWNLOAD_SERVICE);
        mContext.startService(intent);
    }

    /**
     * Shows a dialog whose single OK button only dismisses it.
     */
    private void noNewVersion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mContext.getString(R.string.version_update));
        builder.setMessage(mContext.getString(R.string.versioncuurent));
        builder.setNegativeButton(mContext.getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Runs when no update is needed. It deletes the first .apk file found in the folder and stops,
     * leaving any other .apk files and every .gz file in place.
     */
    private void clearUpdateFile() {
        String path = filePath;
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File fl = files[i];
                if (fl.isFile()) {
                    String filePath = fl.getPath();
                    // Compares the last four characters exactly, so an upper-case .APK name does
                    // not match.
                    if (filePath.substring(filePath.length() - 4).equals(".apk")) {
                        fl.delete();
                        break;
                    }
                }
            }
        }
    }
}

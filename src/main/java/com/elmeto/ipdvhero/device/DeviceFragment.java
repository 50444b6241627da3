/*
 * Drives the settings screen for a camera device that the phone reaches over the device's own
 * Wi-Fi network. A connection starts with a tap on connect_part, which leads through a permission
 * activity and onActivityResult to turning Wi-Fi on, scanning, picking a network in showWifi,
 * optionally typing a password, and handing ssid, bssid or password to DeviceService. Results come
 * back asynchronously as EventBus events (onMoonEvent, onDeviceServiceEvent) and as handler
 * messages from Timer threads, so the UI state lives in shared flags such as isConnectting,
 * connectFlag, clickFlag and searchWifiFlag. Once ServiceUtil.sDvRegistered is set, the fragment
 * queries the device's CGI endpoints for storage, battery, firmware version and video norm and
 * parses the loosely formatted text replies. Switches and rows send setting commands to the same
 * endpoints, and firmware update broadcasts drive the version rows and the upload of a stored
 * firmware file.
 */
package com.elmeto.ipdvhero.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseMainFragment;
import com.elmeto.ipdvhero.appupdate.IDevices;
import com.elmeto.ipdvhero.appupdate.MyUpdateReciver;
import com.elmeto.ipdvhero.appupdate.VersionUtil;
import com.elmeto.ipdvhero.appupdate.devices.Hero1;
import com.elmeto.ipdvhero.appupdate.devices.Hero1S;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.communication.util.WifiUtil;
import com.elmeto.ipdvhero.device.scanfile.ScanFileActivity;
import com.elmeto.ipdvhero.device.scanfile.ScanPhoneEntity;
import com.elmeto.ipdvhero.permission.DevicePermissionActivity;
import com.elmeto.ipdvhero.retrofit.bean.CloudStateResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.service.FloatViewService;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.DialogUtil;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.FileUtils;
import com.elmeto.ipdvhero.utils.LatticeUtil;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.WLANListener;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.ProgressView;
import com.elmeto.ipdvhero.wxapi.MainFragment;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bither.util.NativeUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the single click listener and check-change listener for every view wired in setLisenter.
 * It also receives upload progress from MyUploadService once the service connection has delivered
 * the service.
 */
public class DeviceFragment extends BaseMainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MyUploadService.MyUploadStateListener {

    /**
     * Request code passed to DevicePermissionActivity from the connect_part click.
     * onActivityResult starts the Wi-Fi search only when that activity returns with
     * REQUEST_CODE_PERMISSION_SUCCESS as its result code, which is a custom value rather than
     * Activity.RESULT_OK.
     */
    public static final int REQUEST_CODE_PERMISSION = 2001;
    public static final int REQUEST_CODE_PERMISSION_FAILED = 2002;
    public static final int REQUEST_CODE_PERMISSION_SUCCESS = 2000;

    private TextView tv_device_name;
    private TextView tv_reminder;
    private SwitchCompat switch_dv_slience;
    private SwitchCompat switch_save_native;
    private SwitchCompat switch_close_led;
    private SwitchCompat switch_weak_net;
    private SwitchCompat switch_user_name;
    private SwitchCompat switch_dv_auto_light;
    private SwitchCompat switch_private;
    private TextView vedio_text;
    private TextView picture_text;
    private TextView other_text;
    private TextView tv_bettry_device;
    private ProgressView pv_dv;
    private ProgressView pv_cloud;
    private DialogUtil wifiDialogUtil;
    private BatteryState batteryState;
    private RelativeLayout rl_file_scan;
    private LinearLayout ll_phone_warn;
    private RelativeLayout rl_power_off;
    private RelativeLayout rl_power_off_wifi;
    private TextView tv_version;
    private RelativeLayout rl_version_device;
    private RelativeLayout rl_device_name;
    private RelativeLayout rl_format;
    private RelativeLayout rl_change_password;
    private TextView tv_total;
    private TextView tv_free;
    private TextView tv_cloud_total;
    private TextView tv_cloud_free;
    private UserLoad mUserLoad;
    private RelativeLayout rl_recover;
    private View rootView;
    private DialogUtil upgradleDialog;
    private Resources mResources;
    private LinearLayout ll_device;
    private LinearLayout loading_pager;
    /**
     * True while the loading pager is shown for a connection attempt. Event 55 in onMoonEvent is
     * ignored unless this is set, so a late event from an abandoned attempt does not reset the
     * password flags.
     */
    private boolean isConnectting;

    private Context mContext;
    private LinearLayout ll_device_zoom;
    private LinearLayout ll_battery;
    private LinearLayout ll_other;
    private TextView cloud_vedio_text;
    private TextView cloud_picture_text;
    /**
     * Set once the root view is inflated. delayLoad needs both this and the base class's isVisible
     * before it looks up any view, so every view field stays null until then.
     */
    private boolean isReady = false;
    /**
     * Set only when onStateEnabled handles a Wi-Fi enable that this fragment requested. onDestroy
     * unregisters the WLAN listener only when it is true.
     */
    private boolean registerFlag = false;
    /**
     * Cleared when the user picks a network and set by event 60. The CONNECT_DV_FAILED timeout
     * acts only while it is still false, so a success that arrives first disarms the timeout
     * without cancelling the timer.
     */
    private boolean connectFlag = false;

    private static final String TAG = "DeviceFragment";
    /**
     * Message codes for handleMessage. PHONE_WARN is not a message code: it is the request code
     * for the camera intent that onActivityResult matches.
     */
    private static final int PUT_INPUT_TITLE = 11;
    private static final int CONNECT_DV_FAILED = 600;
    private static final int GET_CLOUD_SUCCESS = 400;
    private static final int BATTERY_STATE = 123;
    private static final int PHONE_WARN = 567;
    /**
     * Pixel width of a progress view. It is read again just before each progress update because
     * the value taken during delayLoad can precede layout.
     */
    private int width;
    /**
     * Drives the 60-second battery polling started by batteryStatus. It is cancelled on destroy,
     * on event 200 and on disconnect when the device is no longer registered.
     */
    private Timer mTimer;
    /**
     * One-shot connection timeout timer, replaced on every network pick. Only the most recent
     * attempt can post CONNECT_DV_FAILED.
     */
    private Timer timer;
    /**
     * Absolute path of the JPEG that the camera app is asked to write. onActivityResult compresses
     * and uploads that file when the PHONE_WARN result is RESULT_OK.
     */
    private String photoUrl;
    private RelativeLayout connect_part;
    private MyBroadcastReceiver receiver;
    private ImageView iv_device;
    private TextView tv_new_version;

    private TextView video_style_text;
    private SwitchCompat video_style_check;
    private RelativeLayout rl_new_version_device;
    private RelativeLayout rl_video_style;
    /**
     * Filled from the DEVICE_UPGRADLE_UI broadcast together with updateDetail. The update dialog
     * shows both, and the dialog hides the detail rows when updateDetail is empty.
     */
    private String newVersion;
    private String updateDetail;
    private MyUpdateReciver mReceiver;
    /**
     * Device model object chosen in setVersion from the name reported by the device. It stays null
     * until a matching name is parsed, and both the update dialog and downloadApppkg do nothing
     * useful without it.
     */
    private IDevices mDevices;
    private LocationUtil util = LocationUtil.getInstance();
    /**
     * Firmware version string parsed from the device. It is compared with newVersion by
     * VersionUtil.checkVersion and handed to mDevices as the local version.
     */
    private String oldVersion;
    /**
     * Used only below Android M. Once the user dismisses the location prompt with cancel, it is
     * set so that later connectWifi calls skip the prompt. A new successful permission result
     * clears it again.
     */
    private boolean refreshFlag;
    /**
     * Marks that Wi-Fi was switched on at this fragment's request. onStateEnabled runs the delayed
     * scan only when it is set and clears it, so each request scans once.
     */
    private boolean clickFlag = false;
    private WLANListener mWLANListener;
    private MyUploadService myUploadService;
    private WifiManager mWifiManager;
    /**
     * Set when the permission activity succeeds and cleared wherever the searching dialog is
     * shown. onStateEnabled shows that dialog only if the flag is still set.
     */
    private boolean searchWifiFlag;
    /**
     * Hotspot name and key entered in showHotspotDialog on Android O and later. Both are put into
     * every connect request; on older versions they keep whatever was set before, possibly null.
     */
    private String hotspotSsid;
    private String sharedKey;
    /**
     * Request code that onActivityResult handles by turning Wi-Fi on or scanning directly.
     */
    private static final int HOTSPOT_REQUESTCODE = 234;
    private static final int GPS_REQUEST_CODE = 9527;//GPS打开请求码

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. The detach below therefore only matters if the view ever gets
        // attached before it is returned.
        rootView = inflater.inflate(R.layout.fragment_device, null);
        isReady = true;
        // Application context, used for permission checks, FileProvider URIs and strings that must
        // not depend on the hosting activity.
        mContext = MainApplication.getContext();
        // delayLoad does nothing unless the fragment is already visible, so on a first hidden
        // creation the views are looked up later, when the base class calls it again.
        delayLoad();
        // Location tracking starts here. LocationUtil.getAddress() is read when a captured photo
        // is uploaded, so the address is only as fresh as this tracking.
        util.initGuideLocation(mActivity);
        util.startLocation();
        // A view can have only one parent, so any existing parent is removed before the view is
        // returned to the framework.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Registers only once, because onCreateView can run again for the same instance while
        // unregistering happens only in onDestroy. greenrobot EventBus rejects a second register
        // of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CONNECT_DV_FAILED:
                // Fires from the connection timeout. It acts only if no success event arrived and
                // the loading pager is still up. It also marks a password error, so the next pick
                // of any network goes through the password dialog.
                if (!connectFlag && loading_pager.isShown()) {//自动连接
                    ToastUtil.show(R.string.failtoDV);
                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                    connect_part.setEnabled(true);
                    PreferencesUtil.setWifiPasswordError(true);
                }
                break;

            case BATTERY_STATE:
                setBatteryEnergy();
                break;

            case GET_CLOUD_SUCCESS:
                // The map is expected to hold the same photo, video and total keys that
                // getCloudStatus builds.
                HashMap hashMap = (HashMap) msg.obj;
                if (hashMap != null) {
                    setCloudData(hashMap);
                }
                break;

            case PUT_INPUT_TITLE:
                // Arrives from inputTitleDialog with the typed password in msg.obj. Resetting the
                // error count lets the next event 55 show its toast again. Clearing
                // DeviceService.newPassword keeps a password set earlier from replacing the one
                // just typed.
                wifiPasswordErrorCount = 0;
                DeviceService.newPassword = null;
                String title_text = (String) msg.obj;
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "run: 开始连接设备要密码  " + System.currentTimeMillis());
                }
                requestServiceConnect(connectWifiName, title_text, 3);
                loading_pager.setVisibility(View.VISIBLE);
                isConnectting = true;
                connect_part.setEnabled(false);
                break;

        }
    }

    /**
     * Guarded by the null check so that repeated delayLoad calls register only one receiver.
     * onDestroyView sets the field back to null so that a recreated view registers again.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new MyUpdateReciver(mActivity);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConstantPool.FIRMWARE_UPDATE_ACTION);
            filter.addAction(ConstantPool.APP_WIFI_COMING);
            SystemUtil.registerAppReceiver(mActivity, mReceiver, filter);
        }
    }

    /**
     * Any exception, for example from a receiver that was never registered, is printed and
     * swallowed so that view teardown continues.
     */
    private void unRegisterReceiver() {
        try {
            mActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delayLoad() {
        if (isReady && isVisible) {
            bindService();
            registerReceiver();
            mWLANListener = new WLANListener(mActivity);
            // Assumes the first fragment in this manager is the MainFragment host. Its toolbar
            // title is cleared so that the device title view can show instead.
            MainFragment fragment = (MainFragment) getFragmentManager().getFragments().get(0);
            if (fragment != null) {
                fragment.getToolbar().setTitle("");
                fragment.getDeviceTitle().setVisibility(View.VISIBLE);
            }
            tv_device_name = (TextView) rootView.findViewById(R.id.tv_device_name);
            tv_reminder = (TextView) rootView.findViewById(R.id.tv_reminder);
            rl_video_style = (RelativeLayout) rootView.findViewById(R.id.rl_video_style);
            video_style_text = (TextView) rootView.findViewById(R.id.video_style_text);
            video_style_check = (SwitchCompat) rootView.findViewById(R.id.video_style_check);
            switch_close_led = (SwitchCompat) rootView.findViewById(R.id.switch_close_led);
            switch_weak_net = (SwitchCompat) rootView.findViewById(R.id.switch_weak_net);
            switch_user_name = (SwitchCompat) rootView.findViewById(R.id.switch_user_name);
            switch_dv_auto_light = (SwitchCompat) rootView.findViewById(R.id.switch_dv_auto_light);
            switch_private = (SwitchCompat) rootView.findViewById(R.id.switch_private);
            wifiDialogUtil = new DialogUtil(mActivity, R.string.devicefragment_wifi_search, true);
            mUserLoad = UserLoad.getInstance();
            mResources = mActivity.getResources();
            loading_pager = (LinearLayout) rootView.findViewById(R.id.loading_pager);
            mWifiManager = WifiUtil.getInstance(mActivity).getWifiManager();
            batteryState = (BatteryState) rootView.findViewById(R.id.iv_bettry_device);
            iv_device = (ImageView) rootView.findViewById(R.id.iv_device);
            connect_part = (RelativeLayout) rootView.findViewById(R.id.connect_part);
            vedio_text = (TextView) rootView.findViewById(R.id.vedio_text);
            picture_text = (TextView) rootView.findViewById(R.id.picture_text);
            other_text = (TextView) rootView.findViewById(R.id.other_text);
            switch_dv_slience = (SwitchCompat) rootView.findViewById(R.id.switch_dv_slience);
            switch_save_native = (SwitchCompat) rootView.findViewById(R.id.switch_save_native);
            tv_bettry_device = (TextView) rootView.findViewById(R.id.tv_bettry_device);
            rl_file_scan = (RelativeLayout) rootView.findViewById(R.id.rl_file_scan);
            ll_phone_warn = (LinearLayout) rootView.findViewById(R.id.ll_phone_warn);
            pv_dv = (ProgressView) rootView.findViewById(R.id.pv_dv);
            pv_cloud = (ProgressView) rootView.findViewById(R.id.pv_cloud);
            rl_power_off = (RelativeLayout) rootView.findViewById(R.id.rl_power_off);
            rl_power_off_wifi = (RelativeLayout) rootView.findViewById(R.id.rl_power_off_wifi);
            tv_version = (TextView) rootView.findViewById(R.id.tv_version);
            tv_new_version = (TextView) rootView.findViewById(R.id.tv_new_version);
            rl_version_device = (RelativeLayout) rootView.findViewById(R.id.rl_version_device);
            rl_new_version_device = (RelativeLayout) rootView.findViewById(R.id.rl_new_version_device);
            rl_device_name = (RelativeLayout) rootView.findViewById(R.id.rl_device_name);
            rl_format = (RelativeLayout) rootView.findViewById(R.id.rl_format);
            rl_change_password = (RelativeLayout) rootView.findViewById(R.id.rl_change_password);
            ll_device_zoom = (LinearLayout) rootView.findViewById(R.id.ll_device_zoom);
            ll_battery = (LinearLayout) rootView.findViewById(R.id.ll_battery);
            ll_other = (LinearLayout) rootView.findViewById(R.id.ll_other);
            tv_total = (TextView) rootView.findViewById(R.id.tv_total);
            tv_free = (TextView) rootView.findViewById(R.id.tv_free);
            tv_cloud_total = (TextView) rootView.findViewById(R.id.tv_cloud_total);
            tv_cloud_free = (TextView) rootView.findViewById(R.id.tv_cloud_free);
            cloud_vedio_text = (TextView) rootView.findViewById(R.id.cloud_vedio_text);
            cloud_picture_text = (TextView) rootView.findViewById(R.id.cloud_picture_text);
            rl_recover = (RelativeLayout) rootView.findViewById(R.id.rl_recover);
            upgradleDialog = new DialogUtil(mActivity, R.string.upgradling, false);
            ll_device = (LinearLayout) rootView.findViewById(R.id.ll_device);

            // Shows the SSID that DeviceService remembers from the last connection, even before a
            // new connection is made.
            tv_device_name.setText(DeviceService.getLastSSID());
            // Picks the charging icon from the flag that setBatteryEnergy saved last time, until
            // the first battery query answers.
            if (ServiceUtil.sDvRegistered) {
                if (PreferencesUtil.getChargeFlag()) {
                    batteryState.setImageResource(R.drawable.battery_charge);
                } else {
                    batteryState.setImageResource(R.drawable.battery);
                }
            }
            width = pv_dv.getWidth();

            // Restored before setLisenter attaches the check listener, so this change does not
            // reach onCheckedChanged.
            if (PreferencesUtil.getSaveToNative()) {
                switch_save_native.setChecked(true);
            } else {
                switch_save_native.setChecked(false);
            }

            // After this call, a setChecked that actually changes a switch state passes through
            // onCheckedChanged, subject to the click debounce. switch_private is the exception: it
            // has only a click listener, so setting its state in code shows no dialog.
            setLisenter();

            if (PreferencesUtil.getPrivate()) {
                switch_private.setChecked(true);
            } else {
                switch_private.setChecked(false);
            }

            // Weak-net mode is shown as on only while a device is registered, even if the
            // preference is still true.
            if (PreferencesUtil.getIsWeakNet() && ServiceUtil.sDvRegistered) {
                switch_weak_net.setChecked(true);
            } else {
                switch_weak_net.setChecked(false);
            }

            // The auto-light preference is forced on every time the views are set up, and the
            // silence switch starts unchecked regardless of the stored silence preference.
            PreferencesUtil.setAutoLight(true);
            switch_dv_slience.setChecked(false);

            // Disconnected layout: device sections are hidden and the photo row is shown instead.
            if (!ServiceUtil.sDvRegistered) {
                ll_other.setVisibility(View.GONE);
                ll_phone_warn.setVisibility(View.VISIBLE);
                ll_battery.setVisibility(View.GONE);
                ll_device_zoom.setVisibility(View.GONE);
                rl_video_style.setVisibility(View.GONE);
            } else {
                // Connected layout: storage, battery polling and version queries start right away,
                // and the connect area is disabled so that a second connection cannot be started.
                setStorageInfo();
                iv_device.setImageResource(R.drawable.device_conn);
                connect_part.setEnabled(false);
                batteryStatus();
                setVersion();
                tv_reminder.setVisibility(View.GONE);
                ll_other.setVisibility(View.VISIBLE);
                ll_phone_warn.setVisibility(View.GONE);
                ll_battery.setVisibility(View.VISIBLE);
                ll_device_zoom.setVisibility(View.VISIBLE);
            }
            getCloudStatus();
            // The upgrade receiver is created once per fragment instance and is unregistered in
            // onDestroy, not in onDestroyView.
            if (receiver == null) {
                receiver = new MyBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter(ConstantPool.DEVICE_UPGRADLE);
                intentFilter.addAction(ConstantPool.DEVICE_UPGRADLE_UI);
                mActivity.registerReceiver(receiver, intentFilter);
            }

            // && binds tighter than ||, so this reads (RECONNECTING and no password error) or
            // (CONNECTING and no password error). The loading pager reappears for an attempt still
            // in progress after the view is rebuilt.
            if (DeviceService.getDeviceStatus() == DeviceService.DeviceStatus.RECONNECTING && !PreferencesUtil.getWifiPasswordError() || DeviceService.getDeviceStatus() == DeviceService.DeviceStatus.CONNECTING && !PreferencesUtil.getWifiPasswordError()) {

                if (loading_pager != null) {
                    loading_pager.setVisibility(View.VISIBLE);
                    isConnectting = true;
                    connect_part.setEnabled(false);
                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * BIND_AUTO_CREATE starts the upload service if needed. myUploadService stays null until
     * conn.onServiceConnected runs, so anything that uses it before then has no service.
     */
    private void bindService() {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "bindService: -------------------");
        }
        Intent intent = new Intent(mActivity, MyUploadService.class);
        mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent messageEvent) {
        Integer msg = messageEvent.getFlag();
        if (msg != null) {
            if (msg == 60) {
                connectFlag = true;
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onMoonEvent: 连接DV成功");
                }
                // Clearing both flags lets the next connection to a saved network skip the
                // password dialog.
                PreferencesUtil.setWifiPasswordError(false);
                PreferencesUtil.setChangeDevicePassword(false);
                if (tv_reminder != null) {
                    tv_reminder.setVisibility(View.GONE);
                }

                if (switch_weak_net != null) {
                    if (PreferencesUtil.getIsWeakNet()) {
                        switch_weak_net.setChecked(true);
                    } else {
                        switch_weak_net.setChecked(false);
                    }
                }

                if (switch_close_led != null) {
                    // The LED switch is shown as on, and openLed then sends the matching command
                    // to the device.
                    switch_close_led.setChecked(true);
                }
                openLed();

                // Every device query is restarted after a successful connection. batteryStatus
                // cancels any earlier polling timer first, so polling is never duplicated.
                setStorageInfo();
                getCloudStatus();
                batteryStatus();
                setVersion();

                ToastUtil.show(R.string.successtoDV);
                setBatteryEnergy();
                if (iv_device != null) {
                    iv_device.setImageResource(R.drawable.device_conn);
                    connect_part.setEnabled(false);
                }
                // Sends the user name bitmap sized to the device's current resolution.
                showUserName();
            } else if (msg == 80) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onMoonEvent: 连接DV失败");
                }
                ToastUtil.show(R.string.failtoDV);
                loading_pager.setVisibility(View.GONE);
                isConnectting = false;
                connect_part.setEnabled(true);
            } else if (msg == 70) {

            } else if (msg == 90) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onMoonEvent: 设置STA超时");
                }
                loading_pager.setVisibility(View.GONE);
                isConnectting = false;
                connect_part.setEnabled(true);
                ToastUtil.show(R.string.timeoutSTA);
            } else if (msg == 17 || msg == 10) {

                if (batteryState != null) {
                    batteryState.setImageResource(R.drawable.battery_charge);
                }
                setBatteryEnergy();

            } else if (msg == 18 || msg == 12) {

                if (batteryState != null) {
                    batteryState.setImageResource(R.drawable.battery);
                }
                setBatteryEnergy();

            } else if (msg == 200) {

                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onReceive: DEVICE_UPGRADLE_SUCCESS");
                }
                // After this branch the device counts as unregistered: polling stops and the
                // upgrading dialog is dismissed.
                iv_device.setImageResource(R.drawable.device_disc);
                connect_part.setEnabled(true);
                ll_other.setVisibility(View.GONE);
                ll_phone_warn.setVisibility(View.VISIBLE);
                ll_battery.setVisibility(View.GONE);
                ll_device_zoom.setVisibility(View.GONE);
                rl_video_style.setVisibility(View.GONE);
                ServiceUtil.sDvRegistered = false;
                if (mTimer != null) {
                    mTimer.cancel();
                }
                if (upgradleDialog != null) {
                    upgradleDialog.dismissDialog();
                }
            } else if (msg == 55) {

                // The count makes this branch act once per attempt. It returns to 0 when an
                // attempt starts, either through PUT_INPUT_TITLE or through the saved-network path
                // in showWifi and showHotspotDialog.
                if (!isConnectting) {
                    return;
                }
                if (wifiPasswordErrorCount == 0) {
                    wifiPasswordErrorCount = 1;
                    ToastUtil.show(R.string.error_wifi_password);

                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                    connect_part.setEnabled(true);
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "onMoonEvent: setChangeDevicePassword  true");
                    }
                    // Setting both flags forces the password dialog on the next pick, even for a
                    // network the phone already has saved.
                    PreferencesUtil.setChangeDevicePassword(true);
                    PreferencesUtil.setWifiPasswordError(true);
                }
            } else if (msg == 289) {
                connect_part.setEnabled(true);
                if (loading_pager != null) {
                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                }
            } else if (msg == 26) {
                // Same view changes as the disconnected state, but unlike event 200 the battery
                // timer and upgrade dialog are left as they are.
                iv_device.setImageResource(R.drawable.device_disc);
                connect_part.setEnabled(true);
                ll_other.setVisibility(View.GONE);
                ll_phone_warn.setVisibility(View.VISIBLE);
                ll_battery.setVisibility(View.GONE);
                ll_device_zoom.setVisibility(View.GONE);
                rl_video_style.setVisibility(View.GONE);
                ServiceUtil.sDvRegistered = false;
            }
        }
    }

    /**
     * Reads the device resolution, then builds a bitmap of the user name at that width on a
     * background thread. The bitmap is written to a file under the app directory and passed to
     * LatticeUtil.write together with the device host and user-name port.
     */
    private void showUserName() {
        String url = PathUtil.getBasePath() + "getresolution.cgi?-act=get";
        ServiceManager.getWidthHeight(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("resolution")) {
                    // Takes the text between the last '=' and the last 'x'. For a reply ending in
                    // resolution=1920x1080 this gives "1920", so the bitmap is 1920 pixels wide.
                    // Integer.parseInt throws if anything else sits between those two characters.
                    String widthHeight = result.substring(result.lastIndexOf("=") + 1, result.lastIndexOf("x"));
                    final int width = Integer.parseInt(widthHeight);
                    final String userName = mUserLoad.getUserName();
                    final LatticeUtil latticeUtil = new LatticeUtil(userName, width);
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "showUserName: DeviceFragment userName = " + userName);
                    }
                    // Writing runs off the main thread because LatticeUtil.write does file and
                    // network work there. Callers get no result, and a failure is not reported
                    // back.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(PathUtil.getIpdvhero() + "Lattice" + File.separator + "userName2.bmp");
                            latticeUtil.write(file, PathUtil.HOST, PathUtil.USERNAME_PORT, PathUtil.USERNAME_FILETYPE, null);
                        }
                    }).start();
                }
            }

            @Override
            public void requestFailure(int failure_Code) {

            }
        });
    }

    /**
     * Only one polling timer exists: any earlier one is cancelled first. The task fires at once
     * and then every 60000 ms, and it only posts BATTERY_STATE so that setBatteryEnergy runs on
     * the handler thread, not the timer thread.
     */
    private void batteryStatus() {

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(BATTERY_STATE);
            }
        };
        mTimer.schedule(mTimerTask, 0, 60000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceServiceEvent(EventBusEvent eventBusEvent) {
        if (!isAdded()) {
            return;
        }
        String event = eventBusEvent.getEvent();
        switch (event) {
            case "CONNECT_FAILED":
                if (loading_pager != null) {
                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                    connect_part.setEnabled(true);
                }
                WifiUtil wifiUtil = WifiUtil.getInstance(mActivity);
                // Only on API 23, on one device brand, and only when the phone reports the target
                // network as current, the user is sent to Wi-Fi settings. getWifiName returns the
                // SSID wrapped in quotes, hence the added quotes.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "HUAWEI".equals(SystemUtil.getDeviceBrand()) && ("\"" + connectWifiName + "\"").equals(wifiUtil.getWifiName())) {
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(R.string.hint_message)
                            .setMessage(R.string.wifi_not_available)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            case "DISCONNECTED":
                // The battery timer is stopped only if the registration flag is already cleared.
                // When it is still set, polling continues and the disconnect toast is shown.
                if (!ServiceUtil.sDvRegistered) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                // dialog is the upgrade notice created in MyBroadcastReceiver; it is closed
                // together with the floating view service.
                if (dialog != null) {
                    dialog.dismiss();
                }

                mActivity.stopService(new Intent(mActivity, FloatViewService.class));
                if (ServiceUtil.sDvRegistered) {
                    ToastUtil.show(R.string.disconnected);
                }
                // ll_device is non-null only after delayLoad has looked up the views, so this
                // check also covers the other view fields used here.
                if (ll_device != null) {
                    ll_other.setVisibility(View.GONE);
                    ll_phone_warn.setVisibility(View.VISIBLE);
                    ll_battery.setVisibility(View.GONE);
                    ll_device_zoom.setVisibility(View.GONE);
                    rl_video_style.setVisibility(View.GONE);
                    iv_device.setImageResource(R.drawable.device_disc);
                    connect_part.setEnabled(true);
                }
                if (loading_pager != null) {
                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                }
                mActivity.stopService(new Intent(mActivity, FloatViewService.class));
                break;
            case "CONNECTED":
                // The floating view service runs while a device is connected; the DISCONNECTED
                // case stops it.
                mActivity.startService(new Intent(mActivity, FloatViewService.class));
                if (ll_device != null) {
                    ll_other.setVisibility(View.VISIBLE);
                    ll_phone_warn.setVisibility(View.GONE);
                    ll_battery.setVisibility(View.VISIBLE);
                    ll_device_zoom.setVisibility(View.VISIBLE);
                    iv_device.setImageResource(R.drawable.device_conn);
                    connect_part.setEnabled(false);
                    tv_device_name.setText(DeviceService.getLastSSID());
                }
                if (loading_pager != null) {
                    loading_pager.setVisibility(View.GONE);
                    isConnectting = false;
                }
                break;
            // The last three cases only close or reopen the upgrading dialog; the only user
            // message is the network error toast.
            case "UPDATE_VERSION_NET_ERROR":
                if (upgradleDialog != null) {
                    if (upgradleDialog.isDialogShowing()) {
                        upgradleDialog.dismissDialog();
                    }
                }
                ToastUtil.show(R.string.network_exception);
                break;
            case "REDOWNLOAD_UPDATEPK":
                if (upgradleDialog != null) {
                    upgradleDialog.showDialog();
                }
                break;
            case "DV_UPGRADE_FAILED":
                if (upgradleDialog != null) {
                    if (upgradleDialog.isDialogShowing()) {
                        upgradleDialog.dismissDialog();
                    }
                }
                break;
        }
    }

    /**
     * Asks the server for cloud storage use through RxJava. bindToLifecycle ends the subscription
     * with the fragment's lifecycle, and results are observed on the main thread. Errors are
     * ignored, so the cloud labels keep their old text.
     */
    private void getCloudStatus() {
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getCloudState()
                .compose(this.<CloudStateResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<CloudStateResBean>() {
                    @Override
                    public void onNext(CloudStateResBean cloudStateResBean) {
                        HashMap hashMap = new HashMap();
                        // Bytes become megabytes: photo and video as doubles, total through
                        // integer division. For example total 5368709120 bytes gives 5120 MB, and
                        // photo 1572864 bytes gives 1.5 MB.
                        double photo = (double) cloudStateResBean.data.photo / 1024.0 / 1024.0;
                        double video = (double) cloudStateResBean.data.video / 1024.0 / 1024.0;
                        long total = cloudStateResBean.data.total / 1024 / 1024;
                        hashMap.put("photo", photo);
                        hashMap.put("video", video);
                        hashMap.put("total", total);
                        setCloudData(hashMap);
                    }

                    @Override
                    protected void onError(ApiException e) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });


    }

    /**
     * Fills the cloud labels and bar from the map built in getCloudStatus. It returns early when
     * mResources is null, which means delayLoad has not run yet. The unboxing casts need exactly
     * Double, Double and Long values; any other boxed type throws ClassCastException.
     */
    private void setCloudData(HashMap hashMap) {
        if (mResources == null) {
            return;
        }
        double photo = (double) hashMap.get("photo");
        double video = (double) hashMap.get("video");
        long total = (long) hashMap.get("total");
        // Free space is what remains after photos and videos. With total 5120, video 1000.5 and
        // photo 19.5 it is 4100.0, printed as "4100.00".
        double free = total - photo - video;
        if (LogUtils.DEBUG) {
            Log.e(TAG, "setCloudData: free:" + free + "  photo:" + photo + "  video:" + video);
        }
        tv_cloud_total.setText(mResources.getString(R.string.cloudtotal) + total + "MB  ");
        tv_cloud_free.setText(mResources.getString(R.string.free) + getStringFormDouble(free) + "MB");
        cloud_vedio_text.setText(mResources.getString(R.string.video) + " " + getStringFormDouble(video) + "MB");
        cloud_picture_text.setText(mResources.getString(R.string.picture) + " " + getStringFormDouble(photo) + "MB");

        width = pv_cloud.getWidth();
        // Segment widths are proportional to usage, and the first segment is always 0. With width
        // 600 and the numbers above, video gets 600*1000.5/5120 ≈ 117.2 px and photo about 2.3 px.
        pv_cloud.setProgress(width, 0, width * video / total, width * photo / total);
    }

    /**
     * Called only for the model type chosen for "1S" names. It shows the video norm row only when
     * the reply mentions videonorm, and it hides the row on failure or on any other reply.
     */
    private void getVideoStyle() {
        String url = PathUtil.getBasePath() + "getvideonorm.cgi?-act=get";
        ServiceManager.getVideoStyle(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failure_Code) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 2131690546");
                }
                rl_video_style.setVisibility(View.GONE);
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: result = " + result);
                }
                if (result.contains("videonorm")) {
                    rl_video_style.setVisibility(View.VISIBLE);
                    // The value is whatever follows the first '='. A reply that contains PAL
                    // anywhere after it counts as PAL; everything else counts as NTSC.
                    String[] strings = result.split("=");
                    String finalNtscPal = strings[1];
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "requestSuccess: finalNtscPal = " + finalNtscPal);
                    }
                    // The colour ranges assume the label text has the PAL name in characters 0 to
                    // 3 and the NTSC name in characters 6 to 10. Blue marks the current norm and
                    // grey the other one.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.video_style_text));
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.normal_blue));
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.gray));
                    if (finalNtscPal.contains("PAL")) {
                        ssb.setSpan(fcs, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(fcs2, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The check listener is already attached, so a state change made here also
                        // reaches onCheckedChanged, which sends the same norm back to the device
                        // through setVideoStyle.
                        video_style_check.setChecked(false);
                    } else {
                        ssb.setSpan(fcs2, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(fcs, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        video_style_check.setChecked(true);
                    }
                    video_style_text.setText(ssb);
                } else {
                    rl_video_style.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sends the chosen norm with act=set and recolours the label only when the reply contains
     * Success. ntscOrpal must be exactly "PAL" or "NTSC", otherwise no colour span is set.
     */
    private void setVideoStyle(final String ntscOrpal) {
        String url = PathUtil.getBasePath() + "getvideonorm.cgi?-act=set&-videonorm=" + ntscOrpal;
        ServiceManager.getVideoStyle(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failure_Code) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 2131690546");
                }
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: result = " + result);
                }
                if (result.contains("Success")) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.video_style_text));
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.normal_blue));
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.gray));
                    if (ntscOrpal.equals("PAL")) {
                        ssb.setSpan(fcs, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(fcs2, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (ntscOrpal.equals("NTSC")) {
                        ssb.setSpan(fcs2, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(fcs, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    video_style_text.setText(ssb);
                }
            }
        });
    }

    /**
     * Reads SD card usage and draws the bar. The reply must list four quoted values separated by
     * ';' in the fixed order free, total, video, photo; names are used only to detect the reply,
     * not to find the fields. On success it also switches to the connected layout and ends the
     * loading state.
     */
    private void setStorageInfo() {
        String url = PathUtil.getBasePath() + "getsdstatus.cgi?-act=get";
        ServiceManager.storeageInfo(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failureCode) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 2131690546");
                }
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("freespace") || result.contains("totalspace")) {
                    // One trailing ';' is dropped so that split yields exactly the four fields.
                    // Each value is the text between the first and the last double quote of its
                    // field.
                    if (result.trim().endsWith(";")) {
                        result = result.substring(0, result.lastIndexOf(";"));
                    }
                    String[] strings = result.split(";");
                    String free = strings[0].substring(strings[0].indexOf("\"") + 1, strings[0].lastIndexOf("\""));
                    String total = strings[1].substring(strings[1].indexOf("\"") + 1, strings[1].lastIndexOf("\""));
                    String vedio = strings[2].substring(strings[2].indexOf("\"") + 1, strings[2].lastIndexOf("\""));
                    String photo = strings[3].substring(strings[3].indexOf("\"") + 1, strings[3].lastIndexOf("\""));
                    int totalInt = Integer.parseInt(total);
                    int freeInt = Integer.parseInt(free);
                    int vedioInt = Integer.parseInt(vedio);
                    int photoInt = Integer.parseInt(photo);
                    // Other is whatever is left. With total 30720, free 20480, video 8192 and
                    // photo 1024, other is 1024, which shows as "1.00" GB after the division by
                    // 1024.
                    int otherInt = totalInt - freeInt - vedioInt - photoInt;
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "requestSuccess: " + freeInt + "   " + totalInt + "   " + vedioInt + "   " + photoInt);
                    }
                    double disc_total = totalInt;
                    disc_total = disc_total / 1024.0;
                    if (tv_total != null) {
                        tv_total.setText(mResources.getString(R.string.total) + getStringFormDouble(disc_total) + "GB  ");
                    }
                    double disc_free = freeInt;
                    disc_free = disc_free / 1024.0;
                    if (tv_free != null) {
                        tv_free.setText(mResources.getString(R.string.free) + getStringFormDouble(disc_free) + "GB");
                    }
                    double disc_vedio = vedioInt;
                    disc_vedio = disc_vedio / 1024.0;
                    if (vedio_text != null) {
                        vedio_text.setText(mResources.getString(R.string.video) + " " + getStringFormDouble(disc_vedio) + "GB");
                    }
                    double disc_picture = photoInt;
                    disc_picture = disc_picture / 1024.0;
                    if (picture_text != null) {
                        picture_text.setText(mResources.getString(R.string.picture) + " " + getStringFormDouble(disc_picture) + "GB");
                    }

                    double disc_other = otherInt;
                    disc_other = disc_other / 1024.0;
                    if (other_text != null) {
                        other_text.setText(mResources.getString(R.string.other) + " " + getStringFormDouble(disc_other) + "GB");
                    }

                    width = pv_dv.getWidth();
                    // A total of 0 gives empty segments instead of a division by zero. With width
                    // 600 and the numbers above: other 1024*600/30720 = 20 px, photo 20 px, video
                    // 160 px.
                    int progressOther = totalInt == 0 ? 0 : otherInt * width / totalInt;
                    int progressPhoto = totalInt == 0 ? 0 : photoInt * width / totalInt;
                    int progressVedio = totalInt == 0 ? 0 : vedioInt * width / totalInt;
                    pv_dv.setProgress(width, progressOther, progressVedio, progressPhoto);
                    ll_other.setVisibility(View.VISIBLE);
                    ll_phone_warn.setVisibility(View.GONE);
                    ll_battery.setVisibility(View.VISIBLE);
                    ll_device_zoom.setVisibility(View.VISIBLE);
                    if (loading_pager != null) {
                        loading_pager.setVisibility(View.GONE);
                        isConnectting = false;
                    }
                }
            }

        });
    }

    /**
     * Formats with two decimals in the default locale. Anything not above zero, including negative
     * results and NaN, prints as "0.00", so 2.5 gives "2.50" and -0.3 gives "0.00".
     */
    private String getStringFormDouble(double disc_total) {
        if (disc_total > 0) {
            return String.format("%.2f", disc_total);
        }
        return String.format("%.2f", 0.00);
    }

    /**
     * Reads the device attributes. The firmware version fills the version rows, and the name field
     * selects the device model object, which then gets the local version and has its update method
     * called. Nothing happens on failure beyond a debug log.
     */
    private void setVersion() {
        String url = PathUtil.getBasePath() + "getdeviceattr.cgi?-act=get";
        ServiceManager.getVersion(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failure_Code) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 2131690548");
                }
            }

            @Override
            public void requestSuccess(final String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: 1 result = " + result);
                }
                String name = null;
                if (result.contains("softversion")) {
                    String res = result.trim().endsWith(";") ? result.substring(0, result.lastIndexOf(";")) : result;
                    for (String s : res.split(";")) {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "requestSuccess: s     " + s);
                        }
                        // Fields are checked for softversion first, so a field containing both
                        // words counts only as the version. Both version views get the same text,
                        // and the plain version row is shown.
                        if (s.contains("softversion")) {
                            oldVersion = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
                            tv_version.setText(oldVersion);
                            tv_new_version.setText(oldVersion);
                            rl_version_device.setVisibility(View.VISIBLE);
                            rl_new_version_device.setVisibility(View.GONE);
                        } else if (s.contains("name")) {
                            name = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "requestSuccess: nameFirst = " + name);
                            }
                            // Keeps only the part after the first '-'. For a name value like
                            // ABC-3556X this gives "3556X".
                            name = name.split("-")[1];
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "requestSuccess: name = " + name);
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // The raw substrings map to "1" and "1S". Because of upper-casing, a reported "1s"
                // also selects the second model.
                if (name.contains("3556")) {
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "requestSuccess: name == null");
                    }
                    name = "1";
                } else if (name.contains("385")) {
                    name = "1S";
                }
                if (name.toUpperCase().equals("1")) {
                    // The "1S" branch also starts the video norm query. For any other name,
                    // mDevices keeps its previous value, which is null on the first run, and the
                    // method stops at the null check.
                    mDevices = new Hero1();
                } else if (name.toUpperCase().equals("1S")) {
                    mDevices = new Hero1S();
                    getVideoStyle();
                }
                if (mDevices == null) {
                    return;
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: mDevice = " + mDevices.getClass().getSimpleName());
                }
                mDevices.setLocalVersion(oldVersion);
                mDevices.update(mActivity);
            }
        });
    }

    /**
     * Reads the battery reply as four CRLF-separated lines in the fixed order voltage, capacity,
     * temperature, charging. It takes the quoted value from each line, updates the icon and saved
     * charge flag, shows the percentage and refreshes the battery drawing.
     */
    private void setBatteryEnergy() {
        String energy_url = PathUtil.getBasePath() + "getbatterycapacity.cgi";
        ServiceManager.getBatteryEnergy(mActivity, energy_url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: result   " + result);
                }
                String capacity_text = null;
                String charge_text = null;
                String tem_text = null;
                if (result.contains("capacity")) {
                    String[] strings = result.split("\r\n");
                    String volt = strings[0];
                    String capacity = strings[1];
                    String tem = strings[2];
                    String charge = strings[3];
                    capacity_text = capacity.substring(capacity.indexOf("\"") + 1, capacity.lastIndexOf("\""));
                    charge_text = charge.substring(charge.indexOf("\"") + 1, charge.lastIndexOf("\""));
                    tem_text = tem.substring(tem.indexOf("\"") + 1, tem.lastIndexOf("\""));
                    // A charging value of 1 selects the charging icon and saves the flag that
                    // delayLoad reads on the next setup. Any other number counts as not charging.
                    if (Integer.parseInt(charge_text) == 1) {
                        if (batteryState != null) {
                            batteryState.setImageResource(R.drawable.battery_charge);
                        }
                        PreferencesUtil.setChargeFlag(true);
                    } else {
                        PreferencesUtil.setChargeFlag(false);
                        if (batteryState != null) {
                            batteryState.setImageResource(R.drawable.battery);
                        }
                    }
                    if (tv_bettry_device != null) {
                        tv_bettry_device.setText(capacity_text + "%");
                    }
                    int batteryRate = Integer.parseInt(capacity_text);
                    // Very low readings are raised so that the drawing stays visible. A capacity
                    // of 3 displays "3%" but draws 0.05; 0 stays 0, and 80 draws 0.8.
                    if (batteryRate > 0 && batteryRate < 5) {
                        batteryRate = 5;
                    }
                    batteryState.refreshPower(batteryRate * 0.01f);//判断电池电量，改变UI
                }
            }

            @Override
            public void requestFailure(int failure_Code) {
                if (mResources == null) {
                    return;
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: " + mResources.getString(R.string.get_battery_fail));
                }
            }

        });

    }

    /**
     * The private switch takes a click listener rather than a check listener. Its confirmation
     * dialog therefore appears only for user taps, never for setChecked calls made in code.
     */
    private void setLisenter() {
        switch_dv_slience.setOnCheckedChangeListener(this);
        switch_save_native.setOnCheckedChangeListener(this);
        switch_close_led.setOnCheckedChangeListener(this);
        switch_weak_net.setOnCheckedChangeListener(this);
        switch_user_name.setOnCheckedChangeListener(this);
        switch_dv_auto_light.setOnCheckedChangeListener(this);
        switch_private.setOnClickListener(this);
        video_style_check.setOnCheckedChangeListener(this);
        rl_file_scan.setOnClickListener(this);
        ll_phone_warn.setOnClickListener(this);
        rl_power_off.setOnClickListener(this);
        rl_power_off_wifi.setOnClickListener(this);
        connect_part.setOnClickListener(this);
        rl_new_version_device.setOnClickListener(this);
        rl_device_name.setOnClickListener(this);
        rl_format.setOnClickListener(this);
        rl_change_password.setOnClickListener(this);
        rl_recover.setOnClickListener(this);
    }


    /**
     * Sets a child's width as a fraction of the given width, truncating. For example 600 and 0.25
     * give 150 px. The view's layout params must be LinearLayout.LayoutParams or the cast throws.
     */
    private void setLength(int width, double vedio_rate, View view2) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view2.getLayoutParams();
        layoutParams.width = (int) (width * vedio_rate);
        view2.setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRegisterReceiver();
        mReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mTimer != null) {
            mTimer.cancel();
        }
        try {
            mActivity.unregisterReceiver(receiver);
            if (myUploadService != null) {
                mActivity.unbindService(conn);
            }
        } catch (Exception e) {
        }
        if (mWLANListener != null && registerFlag) {
            registerFlag = false;
            mWLANListener.unregister();
        }
    }

    /**
     * Static, so the one-second debounce is shared by onClick and onCheckedChanged and by every
     * instance of this fragment.
     */
    private static long lastClick = 0;
    private static final int CLICK_LIMIT_TIME = 1 * 1000;

    @Override
    public void onClick(View v) {
        // Input is dropped if the last recorded click is less than 1000 ms old. With lastClick at
        // 10000, a click at 10500 is ignored and one at 11000 passes. A lastClick in the future
        // passes too. Only branches that set lastClick start a new window; the two power-off cases
        // do not.
        if (lastClick < System.currentTimeMillis() && (System.currentTimeMillis() - lastClick < CLICK_LIMIT_TIME)) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "onClick: 点击过于频繁");
            }
            return;
        }
        switch (v.getId()) {
            case R.id.connect_part:
                // The permission activity's result comes back to onActivityResult under
                // REQUEST_CODE_PERMISSION.
                OpenActivityUtil.openActivityForResult(mActivity, DevicePermissionActivity.class, REQUEST_CODE_PERMISSION);
                lastClick = System.currentTimeMillis();
                break;

            // Takes a photo for upload. From M on, camera permission is checked at runtime and
            // requested through AndPermission if missing; older versions rely on the install-time
            // grant.
            case R.id.ll_phone_warn:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (AndPermission.hasPermission(mContext, Permission.CAMERA)) {
                        getPictureFormCamera();
                    } else {
                        AndPermission.with(mActivity)
                                .requestCode(PermissionRequestCode.CAMERA)
                                .permission(Permission.CAMERA)
                                .rationale(rationaleListener)
                                .callback(listener)
                                .start();
                    }
                } else {
                    getPictureFormCamera();
                }
                break;

            // Changes the device Wi-Fi key. The dialog stays open until an 8-character password is
            // entered; the password is URL-encoded and sent in quotes.
            case R.id.rl_change_password:
                final android.app.AlertDialog.Builder builder0 = new android.app.AlertDialog.Builder(mActivity);
                View view2 = View.inflate(mActivity, R.layout.change_device_password, null);
                final EditText editText = (EditText) view2.findViewById(R.id.et_change_password);
                builder0.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final String password = editText.getText().toString();
                        if (password.length() != 8) {
                            ToastUtil.show(R.string.devicefragment_set_password_format);
                            // Stops the button's automatic dismissal so that the user can correct
                            // the input.
                            controlDialog(dialog, false);
                            return;
                        }

                        String password_url = PathUtil.getBasePath() + "setwifi.cgi?-workmode=1&-wifikey=\"" + Uri.encode(password) + "\"";
                        ServiceManager.changeDevicePassword(mActivity, password_url, new DataCallBack() {
                            @Override
                            public void requestSuccess(String result) throws Exception {
                                if (result.contains("Success")) {
                                    ToastUtil.show(R.string.devicefragment_set_password);
                                    controlDialog(dialog, true);

                                    // The new key is remembered in DeviceService, and the change
                                    // flag makes the next pick of this network go through the
                                    // password dialog.
                                    DeviceService.newPassword = password;

                                    PreferencesUtil.setChangeDevicePassword(true);
                                    if (LogUtils.DEBUG) {
                                        Log.e(TAG, "onMoonEvent: setChangeDevicePassword  true");
                                    }
                                }
                            }

                            @Override
                            public void requestFailure(int failure_Code) {

                            }

                        });

                    }
                })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                controlDialog(dialog, true);
                            }
                        });
                android.app.AlertDialog alertDialog = builder0.create();
                alertDialog.setView(view2, 0, 0, 0, 0);
                alertDialog.show();
                lastClick = System.currentTimeMillis();
                break;
            // Renames the device network. Only 4 to 7 characters pass: "ABCD" is accepted,
            // "ABCDEFGH" is rejected.
            case R.id.rl_device_name:
                final String deviceName = tv_device_name.getText().toString();
                final android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(mActivity);
                View view3 = View.inflate(mActivity, R.layout.change_device_name, null);
                final EditText editText1 = (EditText) view3.findViewById(R.id.et_change_name);
                builder1.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final String name = editText1.getText().toString();
                        if (name.length() >= 8 || name.length() < 4) {
                            ToastUtil.show(R.string.devicefragment_set_name_format);
                            controlDialog(dialog, false);
                            return;
                        }
                        String name_url = PathUtil.getBasePath() + "setwifi.cgi?-workmode=1&-wifissid=" + Uri.encode(name);
                        ServiceManager.changeDevicePassword(mActivity, name_url, new DataCallBack() {
                            @Override
                            public void requestSuccess(String result) throws Exception {
                                if (result.contains("Success")) {
                                    ToastUtil.show(R.string.devicefragment_set_name);
                                    controlDialog(dialog, true);
                                    // The label and stored SSID keep one of two fixed prefixes,
                                    // chosen by how the old name starts. An old name with neither
                                    // start leaves both unchanged even though the device accepted
                                    // the rename.
                                    if (deviceName.startsWith("NIGHT")) {
                                        tv_device_name.setText("NIGHTHERO_" + name);
                                        DeviceService.setLastSSID("NIGHTHERO_" + name);
                                    } else if (deviceName.startsWith("HERO")) {
                                        tv_device_name.setText("HEROGOGO_" + name);
                                        DeviceService.setLastSSID("HEROGOGO_" + name);
                                    }
                                    if (LogUtils.DEBUG) {
                                        Log.e(TAG, "onMoonEvent: setChangeDevicePassword  true");
                                    }
                                }
                            }

                            @Override
                            public void requestFailure(int failure_Code) {

                            }
                        });
                    }
                })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                controlDialog(dialog, true);
                            }
                        });
                android.app.AlertDialog alertDialog1 = builder1.create();
                alertDialog1.setView(view3, 0, 0, 0, 0);
                alertDialog1.show();
                lastClick = System.currentTimeMillis();
                break;
            case R.id.rl_file_scan:
                OpenActivityUtil.openActivity(mActivity, ScanFileActivity.class);
                lastClick = System.currentTimeMillis();
                break;


            // Formats the device storage after confirmation. A reply containing freespace counts
            // as success and one containing SvrFuncResult as failure; any other reply shows
            // nothing.
            case R.id.rl_format:
                android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(mActivity);
                builder2.setTitle(R.string.warning)
                        .setMessage(R.string.format_alert)
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = PathUtil.getBasePath() + "sdcommand.cgi?-format";
                                if (LogUtils.DEBUG) {
                                    Log.e(TAG, "onClick: url = " + url);
                                }
                                ServiceManager.formatDevice(mActivity, url, new DataCallBack() {
                                    @Override
                                    public void requestSuccess(String result) throws Exception {
                                        if (LogUtils.DEBUG) {
                                            Log.e(TAG, "requestSuccess: result = " + result);
                                        }
                                        if (result.contains("freespace")) {
                                            ToastUtil.show(R.string.format_success);
                                        } else if (result.contains("SvrFuncResult")) {
                                            ToastUtil.show(R.string.format_fail);
                                        }
                                    }

                                    @Override
                                    public void requestFailure(int failure_Code) {

                                    }

                                });
                            }
                        }).show();
                lastClick = System.currentTimeMillis();
                break;


            case R.id.rl_new_version_device:
                // The window content is set only after show(), because showing an AlertDialog
                // installs its own content, which would replace a view set earlier.
                final android.support.v7.app.AlertDialog builder_update = new android.support.v7.app.AlertDialog.Builder(mActivity).create();
                builder_update.show();
                if (builder_update.getWindow() == null) {
                    return;
                }
                builder_update.getWindow().setContentView(R.layout.version_update_layout);
                TextView tv_msg = (TextView) builder_update.findViewById(R.id.tv_msg);
                TextView update_details = (TextView) builder_update.findViewById(R.id.update_details);
                TextView update_hint = (TextView) builder_update.findViewById(R.id.update_hint);
                Button btn_update = (Button) builder_update.findViewById(R.id.btn_cancle);
                Button btn_sure = (Button) builder_update.findViewById(R.id.btn_sure);

                // Any view missing from the layout aborts silently, with the dialog already shown
                // but empty.
                if (tv_msg == null || btn_update == null || btn_sure == null || update_details == null || update_hint == null) {
                    return;
                }

                tv_msg.setText(String.format(mContext.getString(R.string.upgrade_device_sure), newVersion));
                if (TextUtils.isEmpty(updateDetail)) {
                    update_details.setVisibility(View.GONE);
                    update_hint.setVisibility(View.GONE);
                } else {
                    update_details.setVisibility(View.VISIBLE);
                    update_hint.setVisibility(View.VISIBLE);
                    update_details.setText(updateDetail);
                }
                btn_update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder_update.dismiss();
                    }
                });
                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDevices == null) {
                            return;
                        }
                        // The model is passed on as a number: 1 for Hero1, 2 for Hero1S and -1 for
                        // any other type.
                        int deviceType = -1;
                        if (mDevices instanceof Hero1) {
                            deviceType = 1;
                        } else if (mDevices instanceof Hero1S) {
                            deviceType = 2;
                        }
                        mDevices.releaseUpdate(mActivity, deviceType);
                        upgradleDialog.showDialog();
                        builder_update.dismiss();
                    }
                });
                lastClick = System.currentTimeMillis();
                break;


            // Puts the device to sleep after confirmation. On success the device counts as
            // unregistered and SHUT_DOWN_DV is posted for other subscribers; this fragment updates
            // no views itself.
            case R.id.rl_power_off:
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                builder
                        .setTitle(R.string.close_device)
                        .setMessage(R.string.are_you_sure_close_device)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = PathUtil.getBasePath() + "wifisleep.cgi";
                                ServiceManager.closeDv(mActivity, url, new DataCallBack() {
                                    @Override
                                    public void requestSuccess(String result) throws Exception {
                                        if (result.contains("Success")) {
                                            ServiceUtil.sDvRegistered = false;
                                            PreferencesUtil.setAutoLightLinux(false);
                                            EventBus.getDefault().post(new EventBusEvent("SHUT_DOWN_DV"));
                                        }
                                    }

                                    @Override
                                    public void requestFailure(int failure_Code) {

                                    }

                                });
                            }
                        })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .show();
                break;

            // Same flow as power off, but through the Wi-Fi endpoint, and it posts SHUT_DOWN_WIFI.
            case R.id.rl_power_off_wifi:
                android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(mActivity);
                builder3
                        .setTitle(R.string.close_wifi)
                        .setMessage(R.string.are_you_sure_close_wifi)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = PathUtil.getBasePath() + "wifienable.cgi";
                                ServiceManager.closeWiFi(mActivity, url, new DataCallBack() {
                                    @Override
                                    public void requestSuccess(String result) throws Exception {
                                        if (result.contains("Success")) {
                                            ServiceUtil.sDvRegistered = false;
                                            PreferencesUtil.setAutoLightLinux(false);
                                            EventBus.getDefault().post(new EventBusEvent("SHUT_DOWN_WIFI"));
                                        }
                                    }

                                    @Override
                                    public void requestFailure(int failure_Code) {

                                    }

                                });
                            }
                        })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .show();
                break;

            // Factory reset after confirmation. A reply containing Success switches to the
            // disconnected layout and clears the registration flag; a request failure shows the
            // failure toast.
            case R.id.rl_recover:
                android.app.AlertDialog.Builder builder4 = new android.app.AlertDialog.Builder(mActivity);
                builder4
                        .setTitle(R.string.restore_factory_settings)
                        .setMessage(R.string.are_you_sure_restore)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String url = PathUtil.getBasePath() + "reset.cgi";
                                ServiceManager.reset(mActivity, url, new DataCallBack() {
                                    @Override
                                    public void requestSuccess(String result) throws Exception {
                                        if (LogUtils.DEBUG) {
                                            Log.e(TAG, "requestSuccess: 恢复出厂设置result = " + result);
                                        }
                                        if (result.contains("Success")) {
                                            ToastUtil.show(R.string.successful);
                                            ll_other.setVisibility(View.GONE);
                                            ll_phone_warn.setVisibility(View.VISIBLE);
                                            ll_battery.setVisibility(View.GONE);
                                            ll_device_zoom.setVisibility(View.GONE);
                                            rl_video_style.setVisibility(View.GONE);
                                            iv_device.setImageResource(R.drawable.device_disc);
                                            connect_part.setEnabled(true);
                                            ServiceUtil.sDvRegistered = false;
                                        }
                                    }

                                    @Override
                                    public void requestFailure(int failure_Code) {
                                        if (LogUtils.DEBUG) {
                                            Log.e(TAG, "requestFailure: failure_code   " + failure_Code);
                                        }
                                        ToastUtil.show(R.string.fail);
                                    }

                                });
                            }
                        })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                lastClick = System.currentTimeMillis();
                break;


            // The click arrives after the switch has toggled, so isChecked is the new state. The
            // preference is written only on OK, and cancel puts the switch back. Both directions
            // show the same title and message.
            case R.id.switch_private:
                if (switch_private.isChecked()) {
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(R.string.upload_secret)
                            .setMessage(R.string.open_private)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesUtil.setPrivate(true);
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch_private.setChecked(false);
                                }
                            })
                            .setCancelable(false)
                            .show();

                } else {
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(R.string.upload_secret)
                            .setMessage(R.string.open_private)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesUtil.setPrivate(false);
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch_private.setChecked(true);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
        }
    }

    /**
     * AlertDialog buttons dismiss the dialog after their handler returns, and that dismissal does
     * nothing while the private mShowing field of the Dialog superclass is false. Writing false
     * keeps the dialog on screen; writing true lets normal dismissal proceed. getSuperclass()
     * assumes the dialog class directly extends Dialog, as android.app.AlertDialog does. Failures
     * are only printed.
     */
    private void controlDialog(DialogInterface dialog, boolean isDismiss) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, isDismiss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets to a scan of nearby networks. From M on, scan results need location permission and
     * location services, so it requests the permission or sends the user to location settings
     * first. Below M, the settings prompt can be skipped with cancel, which sets refreshFlag.
     */
    private void connectWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mActivity, Permission.LOCATION)) {
                if (!LocationUtil.checkGPSIsOpen(mActivity) && !LocationUtil.checkNetIsOpen(mActivity)) {
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(R.string.author_location)
                            .setMessage(R.string.gotosetting)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, GPS_REQUEST_CODE);
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ToastUtil.show(R.string.needaccess);
                }
                wifiDialogUtil.showDialog();
                searchWifiFlag = false;
                // startScan only starts a scan; getScanResults returns the latest results the
                // system has. The list shown may therefore come from an earlier scan, and the
                // dialog's button can scan again.
                mWifiManager.startScan();
                ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                showWifi(results);
            } else {
                AndPermission.with(mActivity)
                        .requestCode(PermissionRequestCode.LOCATION)
                        .permission(Permission.LOCATION)
                        .rationale(rationaleListener)
                        .callback(listener)
                        .start();
            }
        } else {
            final boolean gpsIsOpen = LocationUtil.checkGPSIsOpen(mActivity);
            final boolean netIsOpen = LocationUtil.checkNetIsOpen(mActivity);
            if (!gpsIsOpen && !netIsOpen && !refreshFlag) {
                new android.app.AlertDialog.Builder(mActivity)
                        .setTitle(R.string.author_location)
                        .setMessage(R.string.gotosettingfive)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, GPS_REQUEST_CODE);
                            }
                        }).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshFlag = true;
                        wifiDialogUtil.showDialog();
                        searchWifiFlag = false;
                        mWifiManager.startScan();
                        ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                        showWifi(results);
                    }
                })
                        .setCancelable(false)
                        .show();
            } else {
                wifiDialogUtil.showDialog();
                searchWifiFlag = false;
                mWifiManager.startScan();
                ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                showWifi(results);
            }
        }
    }

    /**
     * Makes sure Wi-Fi is on, turning a running hotspot off first where possible, then waits for
     * Wi-Fi to be enabled through the WLAN listener. The scan happens only in onStateEnabled and
     * only when clickFlag was set by the caller.
     */
    private void openAndConnectWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            judgeAp();
        } else {
            if (ServiceManager.isAp()) {
                WifiUtil.getInstance(mActivity).setApEnabled(false, null);
            }
            if (mWifiManager != null) {
                mWifiManager.setWifiEnabled(true);
            }
        }

        mWLANListener.register(new WLANListener.WLANStateListener() {
            @Override
            public void onStateChanged() {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onStateChanged: ");
                }
            }

            @Override
            public void onStateDisabled() {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onStateDisabled: ");
                }
            }

            @Override
            public void onStateDisabling() {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onStateDisabling: ");
                }
            }

            @Override
            public void onStateEnabled() {
                // The searching dialog is shown only for the first enable after a permission
                // result; searchWifiFlag is cleared at once.
                if (searchWifiFlag) {
                    wifiDialogUtil.showDialog();
                    searchWifiFlag = false;
                }
                if (clickFlag) {
                    clickFlag = false;
                    registerFlag = true;
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "onStateEnabled: 表示WiFi已经打开，可用了");
                    }
                    // The Handler takes the calling thread's looper, which is the main thread when
                    // this is reached from onActivityResult. The scan starts 3000 ms after Wi-Fi
                    // reports enabled.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long begin = System.currentTimeMillis();

                            // The same permission and location checks as connectWifi are repeated
                            // here, because Wi-Fi may have come up before either was granted. Each
                            // failing check ends this attempt.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!AndPermission.hasPermission(mActivity, Permission.LOCATION)) {
                                    AndPermission.with(mActivity)
                                            .requestCode(PermissionRequestCode.LOCATION)
                                            .permission(Permission.LOCATION)
                                            .rationale(rationaleListener)
                                            .callback(listener)
                                            .start();
                                    if (wifiDialogUtil.isDialogShowing()) {
                                        wifiDialogUtil.dismissDialog();
                                    }
                                    return;
                                }
                                if (!LocationUtil.checkGPSIsOpen(mActivity) && !LocationUtil.checkNetIsOpen(mActivity)) {
                                    new android.app.AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.author_location)
                                            .setMessage(R.string.gotosetting)
                                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    startActivityForResult(intent, GPS_REQUEST_CODE);
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                    return;
                                }
                            } else {
                                if (!LocationUtil.checkGPSIsOpen(mActivity) && !LocationUtil.checkNetIsOpen(mActivity)) {
                                    new android.app.AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.author_location)
                                            .setMessage(R.string.gotosettingfive)
                                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    startActivityForResult(intent, GPS_REQUEST_CODE);
                                                }
                                            }).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                            .setCancelable(false)
                                            .show();
                                    return;
                                }
                            }
                            mWifiManager.startScan();
                            ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                            // Polls without sleeping until results arrive or 10000 ms pass since
                            // begin, then shows whatever it has. At worst this is 13 s after Wi-Fi
                            // reports enabled.
                            while (results.size() == 0) {
                                results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                                long end = System.currentTimeMillis();
                                if (end - begin > 10000) {
                                    ToastUtil.show(R.string.try_again);
                                    break;
                                }
                            }
                            showWifi(results);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onStateEnabling() {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onStateEnabling: ");
                }
            }

            @Override
            public void onStateUnknow() {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onStateUnknow: ");
                }
            }
        });

    }

    /**
     * Called from M on. If a hotspot is active, below O it is switched off and Wi-Fi switched on
     * directly; from O on the user is asked to open Wi-Fi settings instead. Without a hotspot,
     * Wi-Fi is simply switched on.
     */
    private void judgeAp() {
        if (ServiceManager.isAp()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                WifiUtil.getInstance(mActivity).setApEnabled(false, null);
                if (mWifiManager != null) {
                    mWifiManager.setWifiEnabled(true);
                }
            } else {
                new android.app.AlertDialog.Builder(mActivity)
                        .setTitle(R.string.open_wifi)
                        .setMessage(R.string.is_open_wifi)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            if (mWifiManager != null) {
                mWifiManager.setWifiEnabled(true);
            }
        }
    }

    /**
     * Asks the device for a firmware upload port, then writes the stored firmware file for the
     * current model to that port on a background thread. name is the server key from mDevices;
     * nothing is sent if the model is unknown or the file does not exist.
     */
    private void downloadApppkg(final String name) {

        final String host = PathUtil.HOST;
        String url = PathUtil.getBasePath() + "sysupgrade.cgi";
        ServiceManager.upgradeSys(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: result" + result);
                }
                // The first run of digits in the reply is taken as the port, so a reply like
                // "port:8080" gives 8080. If the reply has no digits, find() returns false and
                // group() throws IllegalStateException.
                Matcher m = Pattern.compile("\\d+").matcher(result);
                m.find();
                final int port = Integer.parseInt(m.group());
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: port =   " + port);
                }
                File fileVideo = null;
                if (mDevices instanceof Hero1) {
                    fileVideo = new File(PathUtil.getIpdvhero(), "DOWNLOAD_UPDATE_HERO1");
                } else if (mDevices instanceof Hero1S) {
                    fileVideo = new File(PathUtil.getIpdvhero(), "DOWNLOAD_UPDATE_HERO1S");
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestSuccess: fileVideo = " + fileVideo + " name = " + name);
                }
                if (fileVideo == null) {
                    return;
                }
                final File file = new File(fileVideo, name);
                if (file.exists()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WriteFirmware.write(null, mActivity, file, host, port);
                        }
                    }).start();
                }
            }

            @Override
            public void requestFailure(int failure_Code) {

            }
        });
    }


    /**
     * Connection dialog for Android O and later. Besides picking the device network, the user must
     * give a hotspot name and key, which are sent along with the connect request. Saved values are
     * pre-filled, and they are saved again only when the checkbox is ticked.
     */
    private void showHotspotDialog(final ArrayList<String> results, final ArrayList<ScanResult> scanResults, final int position, final android.app.AlertDialog wifiDialog) {
        View view = View.inflate(mActivity, R.layout.input_hotspot, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        final EditText hotspot_ssid = (EditText) view.findViewById(R.id.hotspot_ssid);
        final EditText hotspot_password = (EditText) view.findViewById(R.id.hotspot_password);
        final CheckBox hotspot_checkBox = (CheckBox) view.findViewById(R.id.cb_hotspot);
        String android8ApSsid = PreferencesUtil.getAndroid8ApSsid();
        if (android8ApSsid != null) {
            hotspot_ssid.setText(android8ApSsid);
        }
        // The cursor is hidden until the first touch, so the pre-filled name does not look like it
        // is being edited.
        hotspot_ssid.setCursorVisible(false);
        hotspot_ssid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hotspot_ssid.setCursorVisible(true);
                }
                return false;
            }
        });
        String android8ApPasssword = PreferencesUtil.getAndroid8ApPasssword();
        if (android8ApPasssword != null) {
            hotspot_password.setText(android8ApPasssword);
        }
        builder.setView(view).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wifiDialog.dismiss();
                controlDialog(dialog, true);
            }
        });
        builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ssid = hotspot_ssid.getText().toString().trim();
                // An empty name or a key shorter than 8 characters keeps the dialog open through
                // controlDialog.
                if (ssid.length() < 1) {
                    ToastUtil.show(R.string.hotspot_ssid_not_null);
                    controlDialog(dialog, false);
                    return;
                }
                String password = hotspot_password.getText().toString().trim();
                if (password.length() < 8) {
                    ToastUtil.show(R.string.hotspot_password_error);
                    controlDialog(dialog, false);
                    return;
                }

                controlDialog(dialog, true);

                hotspotSsid = ssid;
                sharedKey = password;

                if (hotspot_checkBox.isChecked()) {
                    PreferencesUtil.setAndroid8ApSsid(hotspotSsid);
                    PreferencesUtil.setAndroid8ApPasssword(sharedKey);
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onClick: hotspotSsid = " + hotspotSsid);
                }

                isConnectting = true;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "onItemClick: 取消定时器");
                    }
                }
                timer = new Timer();
                connectWifiName = results.get(position);
                // Strips the last-connected label added in showWifi by cutting at the last '(', so
                // "DEVICE_1(label)" becomes "DEVICE_1". This relies on the label text beginning
                // with '('.
                if (connectWifiName.contains(mResources.getString(R.string.last_connect))) {
                    connectWifiName = connectWifiName.substring(0, connectWifiName.lastIndexOf("("));
                }
                // A password is needed when the phone has no saved configuration for this SSID,
                // after a password change, or after a wrong-password event. Otherwise the saved
                // network is joined by BSSID, and the index into scanResults matches the list
                // position.
                if (!isExsits(connectWifiName) || PreferencesUtil.getChangeDevicePassword() || PreferencesUtil.getWifiPasswordError()) {//再次连接设备需要密码
                    inputTitleDialog();
                } else {//之前连接过,再次连接不需要密码
                    wifiPasswordErrorCount = 0;
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "run: 开始连接设备无密码  " + System.currentTimeMillis());
                    }
                    loading_pager.setVisibility(View.VISIBLE);
                    isConnectting = true;
                    connect_part.setEnabled(false);
                    requestServiceConnect(connectWifiName, scanResults.get(position).BSSID);
                }
                wifiDialog.dismiss();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(CONNECT_DV_FAILED);
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onItemClick: 90miao");
                        }
                    }
                };
                // Arms the 90-second timeout for this attempt. It posts CONNECT_DV_FAILED, which
                // acts only if no success event has set connectFlag.
                timer.schedule(task, 90 * 1000);
            }
        });
        android.app.AlertDialog android8ShowDialog = builder.create();
        android8ShowDialog.setView(view, 0, 0, 0, 0);
        android8ShowDialog.setCanceledOnTouchOutside(false);
        android8ShowDialog.show();
    }

    /**
     * SSID of the network being joined, without the last-connected label. The PUT_INPUT_TITLE
     * handler and the CONNECT_FAILED check read it.
     */
    private String connectWifiName;
    /**
     * 0 while a wrong-password event may still be reported for the current attempt; set to 1 once
     * it has been.
     */
    private int wifiPasswordErrorCount = 0;

    /**
     * Shows a dialog listing only scan results whose SSID contains one of three fixed substrings.
     * scanResults and results1 are filled in step, so a list position also indexes the matching
     * BSSID.
     */
    private void showWifi(ArrayList<ScanResult> results) {

        final android.app.AlertDialog wifiDialog = new android.app.AlertDialog.Builder(mActivity).create();
        View view = View.inflate(mActivity, R.layout.scan_wifi_layout, null);
        wifiDialog.setView(view, 0, 0, 0, 0);
        final ArrayList<ScanResult> scanResults = new ArrayList<>();
        final ArrayList<String> results1 = new ArrayList<>();
        // Sized from the still-empty list, so it has length 0; toArray then allocates an array of
        // the right size.
        final String[] strings = new String[results1.size()];
        if (results.size() != 0) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).SSID.trim().contains("star-nav_")
                        || results.get(i).SSID.trim().contains("NIGHTHERO")
                        || results.get(i).SSID.trim().contains("HEROGOGO")
                        ) {
                    scanResults.add(results.get(i));
                    results1.add(results.get(i).SSID);
                }
            }
        }
        if (results1.size() == 0) {
            ToastUtil.show(R.string.scan_no_wifi);
        } else {
            String lastWifiName = PreferencesUtil.getLastWifiName();
            // Replacing the entry in place keeps both lists aligned. After the first match,
            // lastWifiName carries the label, so only the first of several equal SSIDs is marked.
            for (int i = 0; i < results1.size(); i++) {
                if (results1.get(i).equals(lastWifiName)) {
                    results1.remove(i);
                    lastWifiName += mResources.getString(R.string.last_connect);
                    results1.add(i, lastWifiName);
                }
            }
        }
        // The searching dialog shown by the callers is closed once the list is ready.
        if (wifiDialogUtil.isDialogShowing()) {
            wifiDialogUtil.dismissDialog();
        }
        final String[] finalStrings = results1.toArray(strings);
        final Button button = (Button) view.findViewById(R.id.wifi_button);
        final ListView listView = (ListView) view.findViewById(R.id.wifi_listview);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return finalStrings.length;
            }

            @Override
            public Object getItem(int position) {
                return finalStrings[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Each row is built fresh on every call, without reusing convertView. A labelled entry
            // shows its plain SSID plus the label in red.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout linearLayout = new LinearLayout(mActivity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView textView = new TextView(mActivity);
                textView.setPadding(30, 32, 20, 32);
                textView.setTextSize(16);
                linearLayout.addView(textView);
                String string = finalStrings[position];
                if (string.contains(mResources.getString(R.string.last_connect))) {
                    TextView textView1 = new TextView(mActivity);
                    textView.setText(string.substring(0, string.lastIndexOf("(")));
                    textView1.setText(R.string.last_connect);
                    textView1.setTextColor(Color.RED);
                    linearLayout.addView(textView1);
                } else {
                    textView.setText(string);
                }
                return linearLayout;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                connectFlag = false;

                // From O on, the choice goes through the hotspot dialog; below O, the connection
                // starts directly, with a 60-second timeout instead of 90.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showHotspotDialog(results1, scanResults, position, wifiDialog);
                } else {
                    isConnectting = true;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onItemClick: 取消定时器");
                        }
                    }
                    timer = new Timer();
                    connectWifiName = results1.get(position);
                    if (connectWifiName.contains(mResources.getString(R.string.last_connect))) {//处于这样的形式wifiName（最近连接）
                        connectWifiName = connectWifiName.substring(0, connectWifiName.lastIndexOf("("));
                    }
                    if (!isExsits(connectWifiName) || PreferencesUtil.getChangeDevicePassword() || PreferencesUtil.getWifiPasswordError()) {//再次连接设备需要密码
                        inputTitleDialog();
                    } else {//之前连接过,再次连接不需要密码
                        wifiPasswordErrorCount = 0;
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "run: 开始连接设备无密码  " + System.currentTimeMillis());
                        }
                        loading_pager.setVisibility(View.VISIBLE);
                        isConnectting = true;
                        connect_part.setEnabled(false);
                        requestServiceConnect(connectWifiName, scanResults.get(position).BSSID);
                    }
                    wifiDialog.dismiss();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(CONNECT_DV_FAILED);
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "onItemClick: 60miao");
                            }
                        }
                    };
                    timer.schedule(task, 60 * 1000);
                }
            }
        });


        // Rescans by running the full connectWifi checks again and then opening a new list dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiDialog.dismiss();
                wifiDialogUtil.showDialog();
                searchWifiFlag = false;
                connectWifi();
            }
        });

        wifiDialog.show();
    }


    /**
     * Asks a camera app to save a JPEG under DCIM/Camera, shared through FileProvider. The write
     * grant is attached in a way that fits each API level: from 21 the flag alone is used, on 16
     * to 20 the URI is also put in ClipData, and below 16 each matching camera package is granted
     * the URI directly.
     */
    private void getPictureFormCamera() {
        File path = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, FileUtils.getNewFileName() + ".jpg");
        photoUrl = file.getPath();
        if (LogUtils.DEBUG) {
            Log.e(TAG, "getPictureFormCamera: photoUrl = " + photoUrl);
        }
        Uri uriForFile = FileProvider.getUriForFile(mContext, "com.elmeto.fileprovider", file);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 21) {
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            ClipData clipData = ClipData.newUri(mContext.getContentResolver(), "A photo", uriForFile);
            camera.setClipData(clipData);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, uriForFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        camera.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        startActivityForResult(camera, PHONE_WARN);
    }

    /**
     * Sends the audio-off command and re-enables the switch in every outcome. Unless the reply
     * contains Success, the switch and preference go back to not silent. setNoSilence mirrors this
     * with the opposite values.
     */
    private void setIsSilence() {
        String url = PathUtil.getBasePath() + "setaudioencode.cgi&-act=set&-enable=1";
        ServiceManager.silence(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    PreferencesUtil.setSilence(true);
                    switch_dv_slience.setChecked(true);
                    switch_dv_slience.setEnabled(true);
                } else {
                    PreferencesUtil.setSilence(false);
                    switch_dv_slience.setChecked(false);
                    switch_dv_slience.setEnabled(true);
                }
            }

            @Override
            public void requestFailure(int failure_Code) {
                switch_dv_slience.setEnabled(true);
            }

        });
    }


    private void setNoSilence() {
        String url = PathUtil.getBasePath() + "setaudioencode.cgi&-act=set&-enable=0";
        ServiceManager.silence(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    PreferencesUtil.setSilence(false);
                    switch_dv_slience.setChecked(false);
                    switch_dv_slience.setEnabled(true);
                } else {
                    PreferencesUtil.setSilence(true);
                    switch_dv_slience.setChecked(true);
                    switch_dv_slience.setEnabled(true);
                }
            }

            @Override
            public void requestFailure(int failure_Code) {
                switch_dv_slience.setEnabled(true);
            }

        });
    }


    /**
     * Connect request for a network the phone has saved: the BSSID picks the exact access point,
     * and the hotspot fields are included in every case.
     */
    private void requestServiceConnect(String ssid, String bssid) {
        HashMap data = new HashMap();
        data.put("ssid", ssid);
        data.put("bssid", bssid);
        data.put("hotspotSsid", hotspotSsid);
        data.put("sharedKey", sharedKey);
        DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.CONNECT, data);
    }

    /**
     * Connect request with the user's password. workmode goes into the map under the "type" key.
     */
    private void requestServiceConnect(String ssid, String password, int workmode) {
        HashMap data = new HashMap();
        data.put("ssid", ssid);
        data.put("password", password);
        data.put("type", workmode);
        data.put("hotspotSsid", hotspotSsid);
        data.put("sharedKey", sharedKey);
        DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.CONNECT, data);

    }


    /**
     * Password dialog for a device network. A password shorter than 8 characters after trimming
     * keeps the dialog open; a valid one goes to handleMessage as PUT_INPUT_TITLE, which starts
     * the connection.
     */
    private void inputTitleDialog() {
        View inflate = View.inflate(mActivity, R.layout.input_password, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        final EditText editText = (EditText) inflate.findViewById(R.id.input_password);
        builder.setTitle(R.string.device_password).setView(inflate).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controlDialog(dialog, true);
            }
        });
        builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message message = handler.obtainMessage(PUT_INPUT_TITLE);
                String s = editText.getText().toString().trim();
                if (s.length() < 8) {
                    ToastUtil.show(R.string.devicefragment_password_please);
                    controlDialog(dialog, false);
                    return;
                }
                message.obj = s;
                handler.sendMessage(message);
                controlDialog(dialog, true);
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setView(inflate, 0, 0, 0, 0);
        alertDialog.show();
    }

    /**
     * Saved configurations store the SSID inside double quotes, so "CAM" is compared with
     * "\"CAM\"". A null configuration list counts as not saved.
     */
    private boolean isExsits(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID != null && existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (lastClick < System.currentTimeMillis() && (System.currentTimeMillis() - lastClick < CLICK_LIMIT_TIME)) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "onClick: 点击过于频繁");
            }
            return;
        }
        switch (buttonView.getId()) {
            case R.id.switch_dv_slience:
                // The switch stays disabled until the device answers. The preference is written at
                // once here and then overwritten by the callback based on the reply.
                switch_dv_slience.setEnabled(false);
                if (isChecked) {
                    setIsSilence();
                    PreferencesUtil.setSilence(true);
                } else {
                    setNoSilence();
                    PreferencesUtil.setSilence(false);
                }
                break;

            case R.id.switch_save_native:
                // Turning saving on needs confirmation; cancel flips the switch back, which passes
                // through the unchecked branch and writes false again.
                switch_save_native.setEnabled(false);//开关按钮先不可点击
                if (isChecked) {
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(R.string.saveTo_native)
                            .setMessage(R.string.all_saveTo_native)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesUtil.setSaveToNative(true);
                                    switch_save_native.setEnabled(true);//开关按钮可点击
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch_save_native.setChecked(false);//恢复原有状态
                                    PreferencesUtil.setSaveToNative(false);
                                    switch_save_native.setEnabled(true);//开关按钮可点击
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    PreferencesUtil.setSaveToNative(false);
                    switch_save_native.setEnabled(true);//开关按钮可点击
                }
                break;

            case R.id.switch_close_led:
                // Checked sends enable=1 through openLed and unchecked sends enable=0 through
                // closeLed. The switch is disabled until the device answers.
                if (isChecked) {
                    switch_close_led.setEnabled(false);//开关按钮先不可点击
                    openLed();
                } else {
                    switch_close_led.setEnabled(false);//开关按钮先不可点击
                    closeLed();
                }
                break;

            case R.id.switch_weak_net:
                if (isChecked) {
                    PreferencesUtil.setIsWeakNet(true);
                } else {
                    PreferencesUtil.setIsWeakNet(false);
                }
                break;
            // The user-name overlay setting goes straight to the device; the reply is only logged,
            // so the switch is never reverted.
            case R.id.switch_user_name:
                String url;
                if (isChecked) {
                    url = PathUtil.getBasePath() + "setusername.cgi?-act=set&-enable=1";
                } else {
                    url = PathUtil.getBasePath() + "setusername.cgi?-act=set&-enable=0";
                }
                ServiceManager.setUserName(mActivity, url, new DataCallBack() {
                    @Override
                    public void requestSuccess(String result) throws Exception {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "requestSuccess: showusername = " + result);
                        }
                    }

                    @Override
                    public void requestFailure(int failure_Code) {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "requestSuccess: showusername = " + failure_Code);
                        }
                    }
                });
                break;
            case R.id.switch_dv_auto_light:
                if (isChecked) {
                    PreferencesUtil.setAutoLight(true);
                } else {
                    PreferencesUtil.setAutoLight(false);
                }
                break;

            // Checked means NTSC and unchecked means PAL, matching how getVideoStyle sets the
            // switch.
            case R.id.video_style_check:
                String style = "PAL";
                if (isChecked) {
                    style = "NTSC";
                } else {
                    style = "PAL";
                }
                setVideoStyle(style);
                break;
        }

    }

    /**
     * Shows the switch as off only on a Success reply and re-enables it in every case, including
     * request failure.
     */
    private void closeLed() {
        String url = PathUtil.getBasePath() + "ledstatus.cgi?-act=set&-enable=0";
        ServiceManager.closeAll(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failure_Code) {
                switch_close_led.setEnabled(true);//开关按钮可点击
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 关闭LED灯失败");
                }
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    switch_close_led.setChecked(false);
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "requestSuccess: 关闭成功");
                    }
                }
                switch_close_led.setEnabled(true);//开关按钮可点击
            }
        });
    }

    /**
     * Reached both from the switch and from the connected event, possibly before delayLoad has
     * found the switch, hence the null checks.
     */
    private void openLed() {
        String url = PathUtil.getBasePath() + "ledstatus.cgi?-act=set&-enable=1";
        ServiceManager.openAll(mActivity, url, new DataCallBack() {
            @Override
            public void requestFailure(int failure_Code) {
                if (switch_close_led != null) {
                    switch_close_led.setEnabled(true);//开关按钮可点击
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "requestFailure: 打开LED灯失败");
                }
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    if (switch_close_led != null) {
                        switch_close_led.setChecked(true);
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "requestSuccess: 打开成功");
                        }
                    }
                }
                if (switch_close_led != null) {
                    switch_close_led.setEnabled(true);//开关按钮可点击
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app settings screen: if location has been granted by now, scan and
        // list at once.
        if (requestCode == PermissionRequestCode.SETTING_LOCATION) {
            if (AndPermission.hasPermission(mActivity, Permission.LOCATION)) {
                mWifiManager.startScan();
                ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                showWifi(results);
            } else {
                ToastUtil.show(R.string.permission_fail);
            }
        } else if (requestCode == GPS_REQUEST_CODE) {
            if (!LocationUtil.checkGPSIsOpen(mActivity) && !LocationUtil.checkNetIsOpen(mActivity)) {
                ToastUtil.show(R.string.location_failure);
            } else {
                mWifiManager.startScan();
                ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                showWifi(results);
            }
        } else if (requestCode == HOTSPOT_REQUESTCODE) {
            if (!mWifiManager.isWifiEnabled()) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onClick: 在Android 8.0用户没有打开WiFi的情况下，帮用户打开WiFi");
                }
                clickFlag = true;
                openAndConnectWifi();
            } else {
                connectWifi();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == PHONE_WARN) {
            String address = LocationUtil.getAddress();
            Bitmap bitmap = BitmapFactory.decodeFile(photoUrl);
            if (bitmap != null) {
                // The captured file is compressed in place before upload. myUploadService must
                // already be bound at this point.
                NativeUtil.compressBitmap(bitmap, photoUrl, 1024);
                File file = new File(photoUrl);
                if (file.exists()) {
                    ToastUtil.show(R.string.track_start);
                    myUploadService.upLoadPhotoForPhoneFile(null, photoUrl, PictureType.TRACK, address, false);
                }
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION && resultCode == REQUEST_CODE_PERMISSION_SUCCESS) {
            // A new search starts with both flags reset: the pre-M location prompt is offered
            // again, and onStateEnabled will show the searching dialog.
            refreshFlag = false;
            searchWifiFlag = true;
            if (!mWifiManager.isWifiEnabled()) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onClick: 在用户没有打开WiFi的情况下，帮用户打开WiFi");
                }
                clickFlag = true;
                openAndConnectWifi();
            } else {
                connectWifi();
            }
        }
    }

    /**
     * 申请定位或者拍摄照片权限时的解释回调，不管哪种权限，都走此方法
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            // Only camera and location requests get an explanation dialog. For any other request
            // code the pending request is neither resumed nor cancelled.
            if (requestCode == PermissionRequestCode.CAMERA) {
                AlertDialog.newBuilder(mActivity)
                        .setTitle(R.string.apply_camera_fail)
                        .setMessage(R.string.refuse_camera_right)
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
            } else if (requestCode == PermissionRequestCode.LOCATION) {
                AlertDialog.newBuilder(mActivity)
                        .setTitle(R.string.apply_address_fail)
                        .setMessage(R.string.refuse_address_right)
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
     * 申请定位或者拍摄照片权限的结果回调，不管哪种权限，都走此处
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            if (requestCode == PermissionRequestCode.CAMERA) {
                getPictureFormCamera();
            } else if (requestCode == PermissionRequestCode.LOCATION) {
                // A granted location permission goes straight to scanning, without the
                // location-services check that connectWifi performs.
                mWifiManager.startScan();
                ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWifiManager.getScanResults();
                showWifi(results);
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (requestCode == PermissionRequestCode.CAMERA) {
                // The settings dialog appears only when the permission was denied for good; a
                // plain denial ends silently. SETTING_LOCATION brings the user back through
                // onActivityResult.
                if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_CAMERA)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.no_camera_right)
                            .setPositiveButton(R.string.to_setting)
                            .setNegativeButton(R.string.lable_cancel, null)
                            .show();
                }
            } else if (requestCode == PermissionRequestCode.LOCATION) {
                if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_LOCATION)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.no_address_right)
                            .setPositiveButton(R.string.to_setting)
                            .setNegativeButton(R.string.lable_cancel, null)
                            .show();
                }
            }
        }
    };

    /**
     * 与上传服务进行通讯
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MyUploadService.MyBinder, so this connection only works with
            // that service. The fragment is registered for upload callbacks, and uploads paused as
            // a group are resumed.
            MyUploadService.MyBinder myBinder = (MyUploadService.MyBinder) service;
            myUploadService = myBinder.getService();
            myUploadService.registerUploadStateListener(DeviceFragment.this);
            boolean pauseAll = myUploadService.isPauseAll();
            if (pauseAll) {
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
    public void uploadState(String key, ScanPhoneEntity scanPhoneEntity, double progress, MyUploadService.UploadState uploadState) {
        if (uploadState == MyUploadService.UploadState.UPLOAD_SUCCESS) {
            ToastUtil.show(R.string.track_success);
        }
        if (uploadState == MyUploadService.UploadState.UPLOAD_FAILED) {
            ToastUtil.show(R.string.track_failed);
        }
    }

    @Override
    public int setLayoutID() {
        return 0;
    }

    /**
     * Handles firmware update broadcasts. DEVICE_UPGRADLE shows a notice and starts sending the
     * stored firmware file; DEVICE_UPGRADLE_UI records the offered version and shows the
     * new-version row when it is newer than oldVersion.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConstantPool.DEVICE_UPGRADLE)) {
                dialog = new android.app.AlertDialog.Builder(mActivity)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.upgradle)
                        .setPositiveButton(R.string.lable_ok, null)
                        .setCancelable(false)
                        .create();
                dialog.show();
                // The button listener is set after show() because getButton returns null before
                // the dialog is shown. Setting it directly makes the OK click dismiss the dialog
                // explicitly.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Needs mDevices to be set, which happens only after setVersion has recognised the
                // device name.
                downloadApppkg(mDevices.getServerKey());
            } else if (action.equals(ConstantPool.DEVICE_UPGRADLE_UI)) {
                newVersion = intent.getStringExtra("version");
                updateDetail = intent.getStringExtra("detail");
                boolean force_update = intent.getBooleanExtra("forceupdate", false);
                // When the offered version is newer, the update row replaces the version row. If
                // the update is not forced, performClick opens the update dialog right away,
                // subject to the same click debounce as a real tap.
                boolean checkVersion = VersionUtil.checkVersion(oldVersion, newVersion);
                if (checkVersion) {
                    rl_version_device.setVisibility(View.GONE);
                    rl_new_version_device.setVisibility(View.VISIBLE);
                    if (!force_update) {
                        rl_new_version_device.performClick();
                    }
                } else {
                    rl_version_device.setVisibility(View.VISIBLE);
                    rl_new_version_device.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Upgrade notice from MyBroadcastReceiver. The DISCONNECTED event closes it if it is still
     * showing.
     */
    private android.app.AlertDialog dialog;


}

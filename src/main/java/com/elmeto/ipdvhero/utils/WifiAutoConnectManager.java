/*
 * Joins the phone to a camera's Wi‑Fi network, then has the camera join a phone hotspot and brings
 * that hotspot up, reporting results as EventBus events. A connect call registers WifiReceiver and
 * leads into setApSta, which waits for an IP on the camera network and then calls setStaAndAp.
 * setStaAndAp sends the hotspot name and password to the camera through Dv and then starts the
 * hotspot. Below O that is done through WifiUtil; from O on, the user is sent to system tether
 * settings. WifiReceiver and the waiting loop share the volatile errorPassword flag, so an
 * authentication failure reported by the system ends the wait early.
 */
package com.elmeto.ipdvhero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.communication.Cloud;
import com.elmeto.ipdvhero.communication.Dv;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.communication.util.WifiUtil;
import com.elmeto.ipdvhero.service.DeviceService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.text.RandomStringGenerator;
import org.greenrobot.eventbus.EventBus;

public class WifiAutoConnectManager {
    private static final String TAG = "WifiAutoConnectManager";
    private WifiManager wifiManager;
    /**
     * Network id from addNetwork on the M and later path; the receiver and setApSta remove it on
     * failure.
     */
    private int netID;
    private ConnectivityManager mManager;
    private Context mContext;
    private Activity mActivity;
    private String password;
    /**
     * Volatile because WifiReceiver sets it when the broadcast arrives, while setApSta reads it on
     * another thread as its loop condition.
     */
    private volatile boolean errorPassword;
    /**
     * Set true in the constructor and cleared by the receiver on an authentication error.
     */
    private boolean registered;
    private WifiReceiver wifiReceiver;
    /**
     * Network id from addNetwork on the path below M; it is removed and the configuration saved on
     * failure there.
     */
    private int netId;
    private IntentFilter mFilter;
    /**
     * Starts as the stored Android 8 AP SSID, or the one setHotspot gives. Below O, each connect
     * call replaces it with a fresh random name from getSsid().
     */
    private String ssidAp = PreferencesUtil.getAndroid8ApSsid();

    /**
     * Any context works for connecting, but setAp2 relies on mActivity, which is only set when the
     * context is an Activity.
     */
    public WifiAutoConnectManager(Context context, WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        mContext = context;
        if (mContext instanceof Activity) {
            mActivity = (Activity) mContext;
        }
        wifiReceiver = new WifiReceiver();
        mManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiUtil.getInstance(mContext).registerReceivers();
        registered = true;
        // Stored with surrounding quotes, the form setStaAndAp and setAp pass on for the hotspot
        // key.
        password = "\"" + getPassword() + "\"";
        mFilter = new IntentFilter(
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        Cloud.getInstance();
        // From M on, writing system settings needs the user's grant, so the grant screen is opened
        // if it is missing. If no activity handles that intent, the app details page is tried, and
        // if neither resolves nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.elmeto.ipdvhero"));

                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(intent);
                } else {
                    // 若没有该页面则跳转到应用信息界面
                    Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent2.setData(Uri.parse("package:" + mContext.getPackageName()));
                    if (intent2.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent2);
                    }
                }
            }
        }
    }


    /**
     * The hotspot typed in the Device tab, which the camera is told to join whether or not it is
     * remembered; a null ssid keeps the stored one.
     */
    public void setHotspot(String ssid, String key) {
        if (ssid != null) {
            ssidAp = ssid;
            password = "\"" + key + "\"";
        }
    }

    /**
     * Builds "ipdv-hero-" plus six letters from 'a' through 'z', for example "ipdv-hero-qwmkta".
     */
    public static String getSsid() {
        RandomStringGenerator randomStringGenerator = new RandomStringGenerator.Builder().withinRange('a', 'z').build();
        return "ipdv-hero-" + randomStringGenerator.generate(6);
    }

    /**
     * From O on, returns the stored hotspot password. Below that, it returns eight lowercase
     * letters drawn with SecureRandom.
     */
    public static String getPassword() {
        RandomStringGenerator randomStringGenerator = new RandomStringGenerator.Builder().withinRange('a', 'z')
                .usingRandom(new SecureRandom()::nextInt).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PreferencesUtil.getAndroid8ApPasssword();
        }
        return randomStringGenerator.generate(8);
    }

    /**
     * Returns at once: the join and all later steps run on a new thread, and results come back as
     * EventBus events. The receiver must be registered before the thread starts so an
     * authentication error during the join is seen.
     */
    public void connect(String SSID, String mPassword, int Type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ssidAp = getSsid();
        }
        mContext.registerReceiver(wifiReceiver, mFilter);
        errorPassword = false;
        Thread connectThread = new Thread(new ConnectRunnable(SSID, mPassword, Type));
        connectThread.start();
    }

    /**
     * Retries setDvSta until it returns a response, giving up after 30 s. A response that took
     * more than 10 s still counts as a failure. On success the receiver is unregistered before the
     * hotspot is started.
     */
    public void setStaAndAp() {
        final long start = System.currentTimeMillis();
        Response result = null;
        while (null == result) {
            if (System.currentTimeMillis() - start > 30000) {
                if (LogUtils.DEBUG)
                    Log.e(TAG, "Dv.getInstance().setDvSta(ssid, PASSWORD) 超时：");
                EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                mContext.unregisterReceiver(wifiReceiver);
                return;
            }
            result = Dv.getInstance().setDvSta(ssidAp, password);

            if (LogUtils.DEBUG) {
                Log.e(TAG, "setStaAndAp run: result=   " + result);
            }
        }
        if (result != null) {
            final long finalStart = System.currentTimeMillis() - start;
            if (finalStart > 10 * 1000) {//如果10s还未连接上当前wifi,则判断超时
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "setDvSta超时：");
                }
                EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                mContext.unregisterReceiver(wifiReceiver);
            } else {
                if (result.isSuccessful()) {
                    mContext.unregisterReceiver(wifiReceiver);
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "run: 开始正在设置Ap");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setAp2(ssidAp);
                    } else {
                        setAp(ssidAp);
                    }
                    // Polls until getApState returns 13, giving up once 10 s have passed since
                    // start.
                    while (WifiUtil.getInstance(mContext).getApState() != 13) {
                        if (System.currentTimeMillis() - start > 10 * 1000) {
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "setAP超时：");
                            }
                            EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                            break;
                        }
                    }
                    EventBus.getDefault().post(new EventBusEvent("AP_COMPLETE"));
                    return;
                } else {
                    //摄像机请求回的结果有误
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "请求失败：" + result.message());
                    }
                    EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                    mContext.unregisterReceiver(wifiReceiver);
                }
            }
        }
    }

    /**
     * Unlike the three-argument form, this runs setApSta on the caller's thread, so it blocks
     * until the camera network is ready, the 15 s limit passes, or an authentication error
     * arrives. The second argument, not SSID, is what isMacConnected is checked against.
     */
    public void connect(String SSID, String mPassword) {
        mContext.registerReceiver(wifiReceiver, mFilter);
        String ssid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ssid = mPassword;
        } else {
            ssidAp = getSsid();
            ssid = mPassword;
        }
        if (WifiUtil.getInstance(mContext).isMacConnected(ssid)) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "已连接" + SSID + "的wifi, 开始设置sta...");
            }
            setApSta(SSID);
        } else {
            // The saved entry, if any, is looked up before other networks are disabled. It is then
            // enabled three times with disableOthers set.
            WifiConfiguration exsits = isExsits(SSID);
            disableOtherNetworks(SSID);
            if (exsits != null) {
                for (int i = 0; i < 3; i++) {
                    wifiManager.enableNetwork(exsits.networkId, true);
                }
            }
            setApSta(SSID);
        }
    }

    /**
     * The path used below O: WifiUtil's AP receivers are registered first so the state change from
     * setApEnabled is caught, then the hotspot is started with the quoted password.
     */
    public void setAp(String ssid) {
        WifiUtil wifiUtil = WifiUtil.getInstance(mContext);
        wifiUtil.registerReceivers();//注册Ap监听广播
        wifiUtil.setApEnabled(true, ssid, password);
    }

    /**
     * From O on, the hotspot is not started by code. A dialog the user cannot dismiss opens the
     * system tether settings screen when OK is pressed, so the user can switch the hotspot on
     * there.
     */
    public void setAp2(String ssid) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "setAp2: " + "Android 8.0 正在设置AP ssid = " + ssid);
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.open_hotspot)
                        .setMessage(R.string.is_open_hotspot)
                        .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                                intent.setAction(Intent.ACTION_VIEW);
                                mContext.startActivity(intent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /****
     * 获取操控手机Ap热点的方法
     */
    private Method getApMethod() {
        Class aClass = null;
        try {
            aClass = Class.forName("android.net.ConnectivityManager");
            Class[] declaredClasses = aClass.getDeclaredClasses();

            Method[] declaredMethods = aClass.getDeclaredMethods();
            for (int i = 0; i < declaredMethods.length; i++) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "getApMethod: declaredMethods = " + declaredMethods[i].getName());
                }
            }
            for (Class classname : declaredClasses)
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "getApMethod: classname = " + classname);
                }

            Field TETHERING_INVALID = Class.forName(ConnectivityManager.class.getName()).getField("TETHERING_INVALID");
            TETHERING_INVALID.get(aClass);
            if (LogUtils.DEBUG) {
                Log.e(TAG, "getApMethod: field = " + TETHERING_INVALID);
            }

            if (LogUtils.DEBUG) {
                Log.e(TAG, "getApMethod: aClass = " + aClass);
            }
        } catch (ClassNotFoundException e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "ClassNotFoundException = " + e);
            }
        } catch (NoSuchFieldException e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "NoSuchFieldException = " + e);
            }
        } catch (IllegalAccessException e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "IllegalAccessException = " + e);
            }
        }
        Method startTethering = null;
        try {
            startTethering = mManager.getClass().getMethod("startTethering", int.class, boolean.class, aClass);
        } catch (Exception e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "getApMethod: ex = " + e.toString());
            }
        }
        return startTethering;
    }

    /**
     * Only WifiUtil's receivers are released here; WifiReceiver is unregistered by the connect
     * flow itself.
     */
    public void unRegister() {
        WifiUtil.getInstance(mContext).unregisterReceivers();
    }

    /**
     * Compares against the quoted form the system uses for SSIDs, so "Cam" matches a stored
     * "\"Cam\"". Returns null when nothing matches or the list is null.
     */
    public WifiConfiguration isExsits(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager
                .getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (("\"" + SSID + "\"").equals(existingConfig.SSID)) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Type 1 builds an open network, 2 a WEP network, and 3 a WPA/WPA2 PSK network with TKIP and
     * CCMP allowed. Any other value returns a config with only the quoted SSID set.
     */
    private WifiConfiguration createWifiInfo(String SSID, String Password,
                                             int Type) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "createWifiInfo: type = " + Type);
        }

        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + SSID + "\"";

        // nopass
        if (Type == 1) {
            config.priority = 10;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // wep
        if (Type == 2) {

            // A key of 10, 26 or 58 hex digits such as "0a1b2c3d4e" is stored raw, while "abcde"
            // becomes "\"abcde\"". An empty or null key leaves wepKeys untouched.
            if (!TextUtils.isEmpty(Password)) {
                if (isHexWepKey(Password)) {
                    config.wepKeys[0] = Password;
                } else {
                    config.wepKeys[0] = "\"" + Password + "\"";
                }
            }
            config.hiddenSSID = true;
            config.priority = 10;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        // wpa
        if (Type == 3) {
            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;
            config.priority = 10;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    /**
     * Registered with the supplicant-state filter from connect. It only acts when the broadcast
     * carries ERROR_AUTHENTICATING; other states and errors are ignored.
     */
    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                if (LogUtils.DEBUG) {
                    Log.e("WifiReceiver", ">>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");
                }
                SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onReceive:supl_error =  " + supl_error);
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onReceive:WifiManager.ERROR_AUTHENTICATING =  " + WifiManager.ERROR_AUTHENTICATING);
                }
                // Setting errorPassword ends setApSta's loop. The persisted flag records the
                // failure, and the joined network is removed so the system does not keep retrying
                // the wrong key.
                if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                    errorPassword = true;
                    PreferencesUtil.setWifiPasswordError(true);

                    if (LogUtils.DEBUG) {
                        Log.e("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!密码错误!!!!!!!!!!!!");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A failed addNetwork returns -1, so an id that is not positive is not
                        // removed.
                        if (netID > 0) {
                            wifiManager.removeNetwork(netID);
                            wifiManager.disableNetwork(netID);
                        }
                        EventBus.getDefault().post(new MessageEvent(55));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(55));
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onReceive: 禁止重连");
                        }
                        wifiManager.removeNetwork(netId);
                        wifiManager.saveConfiguration();
                    }
                    if (registered) {
                        registered = false;
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onReceive: 注销");
                        }
                    }
                    return;
                }
            }
        }
    }

    /***
     * 禁用除指定SSID以外的已保存网络
     */
    private void disableOtherNetworks(String SSID) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            Iterator iterator = configs.iterator();
            while (iterator.hasNext()) {
                WifiConfiguration config = (WifiConfiguration) iterator.next();
                if (config.SSID != null) {
                    if (!config.SSID.equals("\"" + SSID + "\"")) {
                        wifiManager.disableNetwork(config.networkId);
                        wifiManager.getConfiguredNetworks().remove(config);
                    }
                }
            }
        }
    }

    /***
     * 当前操控设备Sta关联摄像机的热点
     */

    private void setApSta(String ssid) {
        // Busy-waits without sleeping until the phone is on the given network with an IP, or stops
        // on the 15 s limit or on errorPassword.
        long start = System.currentTimeMillis();
        WifiUtil wifiUtil = WifiUtil.getInstance(mContext);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "run: WifiUtil  " + wifiUtil.getWifiName());
        }

        while (!errorPassword) {
            if (System.currentTimeMillis() - start > 15 * 1000) {
                EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                mContext.unregisterReceiver(wifiReceiver);
                // From M on, netID is removed. Below M, netId is removed and saved,
                // and both paths record a password error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    wifiManager.removeNetwork(netID);
                    wifiManager.disableNetwork(netID);
                    PreferencesUtil.setWifiPasswordError(true);
                } else {
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "onReceive: 禁止重连");
                    }
                    wifiManager.removeNetwork(netId);
                    wifiManager.saveConfiguration();
                    PreferencesUtil.setWifiPasswordError(true);
                }
                return;
            }
            String wifiName = wifiUtil.getWifiName().trim();
            NetworkInfo networkInfo = mManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // While another network is current, it is disabled and the saved entry for ssid is
            // re-enabled, then the loop checks again.
            if (!wifiName.equals("\"" + ssid + "\"")) {
                wifiManager.disableNetwork(wifiUtil.getWifiManager().getConnectionInfo().getNetworkId());
                WifiConfiguration exsits = isExsits(ssid);
                if (exsits != null)
                    wifiManager.enableNetwork(exsits.networkId, true);
                continue;
            }
            String ip = WifiUtil.getStringIp();
            if (LogUtils.DEBUG) {
                Log.e(TAG, "setApSta: ip = " + ip);
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // All three checks must pass: a non-zero IP, a connected Wi‑Fi NetworkInfo, and a
            // completed supplicant handshake.
            if (!ip.equals("0.0.0.0")
                    && networkInfo.isConnected()
                    && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "setApSta: connectionInfo =   " + wifiInfo.toString());
                }
                DeviceService.setLastSSID(ssid);
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "已获取 " + ssid + "的ip :  " + ip + " " + DeviceService.getLastSSID());
                }
                DeviceService.setLastBSSID(wifiManager.getConnectionInfo().getBSSID());
                PreferencesUtil.setLastWifiName(ssid);

                PathUtil.HOST = ip.substring(0, ip.lastIndexOf(".")) + ".1";
                setStaAndAp();
                return;
            }
        }
    }

    /**
     * Runs on the thread started by connect(SSID, mPassword, Type); any exception is printed and
     * ends the attempt.
     */
    class ConnectRunnable implements Runnable {
        private String SSID;
        private String Password;
        private int Type;

        public ConnectRunnable(String SSID, String Password, int Type) {
            this.SSID = SSID;
            this.Password = Password;
            this.Type = Type;
        }

        @Override
        public void run() {
            try {
                WifiConfiguration wifiConfig = createWifiInfo(SSID, Password, Type);
                if (wifiConfig == null) {
                    return;
                }
                WifiConfiguration tempConfig = isExsits(SSID);
                // From M on, the new config is added and enabled, with reconnect, three times.
                // Below M, a saved entry for the SSID is removed first so the new password
                // replaces it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    disableOtherNetworks(SSID);
                    netID = wifiManager.addNetwork(wifiConfig);
                    for (int i = 0; i < 3; i++) {
                        wifiManager.enableNetwork(netID, true);
                        wifiManager.reconnect();
                    }
                } else {
                    if (tempConfig != null) {
                        wifiManager.removeNetwork(tempConfig.networkId);
                        wifiManager.saveConfiguration();
                    }
                    netId = wifiManager.addNetwork(wifiConfig);
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "run: netId = " + netId);
                    }
                    for (int i = 0; i < 3; i++) {
                        wifiManager.enableNetwork(netId, true);
                    }
                }
                setApSta(SSID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only lengths 10, 26 and 58, all hex digits, count as a raw hex key; any other length is
     * rejected before the characters are checked.
     */
    private static boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        return isHex(wepKey);
    }

    /**
     * Accepts 0–9, A–F and a–f, scanning from the last character and stopping at the first other
     * one.
     */
    private static boolean isHex(String key) {
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
                    && c <= 'f')) {
                return false;
            }
        }
        return true;
    }
}

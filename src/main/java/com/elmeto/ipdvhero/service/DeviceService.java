/*
 * Runs as a long-lived sticky background service that keeps the user's login token and temporary
 * STS credentials fresh, registers the phone with a camera device over Wi-Fi or the phone's
 * hotspot, and watches that link with a socket heartbeat. Callers use the static sendCommand,
 * which wraps a DeviceServiceCommand in a Message and either hands it to the service's background
 * handler thread or parks it in a static queue that onCreate replays. Device and app events arrive
 * through EventBus in onServiceEvent, which updates status, restarts registration or passes upload
 * work to MyUploadService. Connection state sits in static fields (sDeviceStatus, isReconnecting,
 * ServiceUtil.sDvRegistered) that the handler thread, the RxJava single scheduler, OkHttp
 * callbacks and the heartbeat Timer all read and write.
 */
package com.elmeto.ipdvhero.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.facebook.AccessToken;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.LoginActivity;
import com.elmeto.ipdvhero.communication.CommandServer;
import com.elmeto.ipdvhero.communication.Dv;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.communication.util.WifiUtil;
import com.elmeto.ipdvhero.daemon.AbsWorkService;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.WifiAutoConnectManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Of the AbsWorkService hooks, only shouldStopService returns real state here; the real work is
 * driven by the private handler, EventBus events and OkHttp callbacks.
 */
public class DeviceService extends AbsWorkService {

    public static final String TAG = "DeviceService";
    /**
     * Notification id for both notify on API 26+ and startForeground below; closeApp and the
     * destroy event cancel the literal 10, which equals this value.
     */
    private static final int FOREGROUND_ID = 10;
    /**
     * Seconds allowed for a whole Wi-Fi reconnect in reconnectWifi; since that source never emits
     * an item, the timeout fires 60 seconds after subscription unless it has completed first.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * SharedPreferences file that holds the last device SSID and BSSID under the two keys below.
     */
    private static final String SHARE_PREFERENCES_NAME = "save.state";
    private static final String SSID = "DEVICE_SSID";
    private static final String BSSID = "DEVICE_BSSID";
    /**
     * Holding area for commands sent before the handler exists; sendCommand adds to it and
     * processMessageQueue replays and empties it in onCreate.
     */
    private static ArrayList<Message> mMessageQueue = new ArrayList<>();
    /**
     * When non-null, connect ignores the password and type in its params and connects with this
     * value and type 3.
     */
    public static String newPassword = null;
    /**
     * Set true when reconnect starts work, and set false again by its early returns, the reconnect
     * callbacks and both registration outcomes.
     */
    public static boolean isReconnecting = false;
    /**
     * Published late in onCreate and cleared by stopService and onDestroy; the static SSID and
     * BSSID setters and getLastBSSID dereference it, so they need a live service.
     */
    private static DeviceService sInstance = null;
    private static DeviceStatus sDeviceStatus = DeviceStatus.DISCONNECTED;
    /**
     * Last Activity passed to sendCommand; used as the context for WifiAutoConnectManager and for
     * the LOGINOUT command after a failed login, and cleared by closeApp.
     */
    private static Activity mActivity;
    /**
     * Current login token and its expiry in milliseconds since the epoch, compared against
     * System.currentTimeMillis; an expiry of 0 means unknown and forces a full login.
     */
    private static String mToken;
    private static long mTokenTargetTime;
    /**
     * Polled every 100 ms by the waiter thread in getSTSFirstTime, so no STS request is made until
     * the token side has reported in.
     */
    private static boolean mIsCheckTokenOver;
    private static STSBean mSTSBean;
    /**
     * Exposed through isFirstCheckSTSOver; set true whenever an STS bean arrives or an STS check
     * finds no refresh needed.
     */
    private static boolean mIsCheckSTSOver;
    private String className = DeviceService.class.getName();
    /**
     * Starts false and is set true after each registration failure, so the first failure in a
     * service's life posts no CONNECT_FAILED and every later one does.
     */
    private boolean flag = false;
    /**
     * Set by LOGINOUT; LOGIN only restarts token and STS tracking while this is true.
     */
    private boolean isLoginOut = false;
    /**
     * Stops a second startService request in the gap between asking the system for the service and
     * onCreate running, where sInstance is still null.
     */
    private static boolean sInstanceCreating;
    /**
     * Port on PathUtil.HOST that the heartbeat socket connects to.
     */
    private static final int SOCKET_PORT = 3457;
    private Handler mServiceHandler;
    private UserLoad mUserLoad;
    private UserDao mUserDao;
    /**
     * Reported through shouldStopService; only closeApp sets it true.
     */
    private boolean isShouldStopService = false;

    /**
     * Action on the heartbeat alarm intent; checkHeartBeat and cancelHeartBeatAlarm build
     * identical intents so the cancel matches the alarm that was set.
     */
    private static final String ACTION_ALARM = "action_alarm";
    private AlarmManager am;
    private Timer timer;
    private String notifyString;
    /**
     * Single-thread RxJava scheduler that runs the blocking work in reconnectWifi, so two
     * reconnect attempts never run their loops at once.
     */
    private Scheduler mScheduler;
    private NotificationManager notificationManager;
    private Disposable mReconnectDisposable;
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, keeping the CPU running for
     * the heartbeat while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private Socket mSocket;

    private ByteArrayInputStream byteArrayinputstream;
    private InputStream istream;
    /**
     * Counts heartbeat ticks that threw an IOException; above five the device is marked
     * unregistered. Reset by the heartbeat itself at that point and by registerDevice().
     */
    private int retryCount = 0;

    //更新token
    private Runnable tokenRun = new Runnable() {
        @Override
        public void run() {
            // checkToken returns true when it has already started a refresh; the chain then stops
            // here, and UPDATETOKEN starts a new one once the fresh token arrives.
            if (!checkToken()) {
                logMsg("start check token-----");
                mIsCheckTokenOver = true;
                // Recheck every 20 minutes against the 30-minute threshold; since a skipped check
                // saw at least 31 minutes left, the refresh starts with at least about 11 minutes
                // remaining.
                mServiceHandler.postDelayed(this, 1000 * 60 * 20);
            }
        }
    };

    //更新sts
    private Runnable stsRun = new Runnable() {
        @Override
        public void run() {
            // Same pattern as tokenRun with a 5-minute recheck and a 10-minute threshold, so a
            // refresh starts with at least about 6 minutes left on the credentials.
            if (!checkSTS()) {
                logMsg("start check sts-----");
                mIsCheckSTSOver = true;
                mServiceHandler.postDelayed(this, 1000 * 60 * 5);
            }
        }
    };

    public static DeviceStatus getDeviceStatus() {
        return sDeviceStatus;
    }

    /**
     * Set to CONNECTING by connect, RECONNECTING by reconnectWifi, CONNECTED by a successful
     * registration and DISCONNECTED by failures and the shutdown events; reconnect refuses to
     * start while it is CONNECTING or RECONNECTING.
     */
    public enum DeviceStatus {
        CONNECTED,
        DISCONNECTED,
        CONNECTING,
        RECONNECTING
    }

    /**
     * sendCommand puts the ordinal into Message.what and handleMessage maps it back through
     * values(), so both ends rely on this single declaration order.
     */
    public enum DeviceServiceCommand {
        CONNECT,
        DISCONNECT,
        STOP,
        RECONNECT,
        LOGINFAILED,
        UPDATETOKEN,
        UPDATESTS,
        UPDATEAUTOERROR,
        LOGINOUT,
        TOKEN_NULL,
        LOGIN,
        CLOSEAPP,
        CLICK_CONNECT
    }

    /**
     * Immutable holder pairing an icon resource, a title and the PendingIntent to fire; as an
     * inner class each instance is tied to a DeviceService.
     */
    public class DeviceServiceAction {

        public int getIcon() {
            return mIcon;
        }

        public String getTitle() {
            return mTitle;
        }

        public PendingIntent getPendingIntent() {
            return mPendingIntent;
        }

        private int mIcon;

        private String mTitle;

        private PendingIntent mPendingIntent;

        public DeviceServiceAction(int icon, String title, PendingIntent pendingIntent) {
            this.mIcon = icon;
            this.mTitle = title;
            this.mPendingIntent = pendingIntent;
        }
    }

    /**
     * Order matters: the stop flag and alarm cancel come first, then activities are finished and
     * APP_CLOSE is posted while the process is still alive, and System.exit must stay last because
     * nothing after it runs.
     */
    private void closeApp() {
        isShouldStopService = true;
        cancelJobAlarmSub();
        mActivity = null;
        // notificationManager is only assigned by setNotification on API 26+, where the
        // notification was posted with notify; older versions used startForeground instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.cancel(10);
        }
        ((MainApplication) getApplication()).finishAllActivities();
        EventBus.getDefault().post(new EventBusEvent("APP_CLOSE"));
        stopService(DeviceService.this);
        System.exit(0);
    }

    /**
     * Order matters: the handler must exist before the token check can post tokenRun, mUserDao
     * must be loaded before the user lookup, and the queue is drained only after sInstance is
     * published.
     */
    @Override
    public void onCreate() {
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        isShouldStopService = false;
        createServiceHandler();
        EventBus.getDefault().register(this);
        startCommandServer();
        mUserLoad = UserLoad.getInstance();
        mUserDao = mUserLoad.getmUserDao();
        // Token first; the STS call that follows waits on mIsCheckTokenOver when no STS bean is
        // held yet.
        getTokenFirstTime();
        getSTSFirstTime();
        // From here sendCommand delivers straight to the handler; commands that arrived while the
        // service was starting are replayed next in their original order.
        sInstance = this;
        sInstanceCreating = false;
        processMessageQueue();
        notifyString = getString(R.string.deviceservice_weclome);
        setNotification(notifyString);
        mScheduler = Schedulers.single();
        // Re-register automatically when a device BSSID is stored, the phone is running its own
        // hotspot and the device is not registered yet.
        if (hasDeviceRecord() && ServiceManager.isAp() && !ServiceUtil.sDvRegistered) {
            logMsg("reconnect  start  registerDevice");
            registerDevice();
        }
        PowerManager rpm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = rpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, className);
        wakeLock.acquire();
        super.onCreate();
    }

    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        return isShouldStopService;
    }

    /**
     * These hooks do nothing; isWorkRunning returns null rather than a Boolean value.
     */
    @Override
    public void startWork(Intent intent, int flags, int startId) {

    }

    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        return null;
    }

    @Override
    public void stopWork(Intent intent, int flags, int startId) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent, Void alwaysNull) {
        return null;
    }

    @Override
    public void onServiceKilled(Intent intent) {
    }

    /**
     * Ignores the intent, including the ACTION_ALARM intents that the heartbeat alarm sends every
     * two seconds, and asks the system to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    //获取一次token
    private void setToken() {
        String UserId = PreferencesUtil.getUserId();
        User user = UserId.equals("") ? null : mUserDao.queryUser(UserId);
        mToken = user.getToken();
        mTokenTargetTime = PreferencesUtil.getTokenExpiration();
    }

    //应用被重新打开获取用户信息 首次更新sts 是在应用首次获得有效token之后
    private void getTokenFirstTime() {
        String UserId = PreferencesUtil.getUserId();
        User user = UserId.equals("") ? null : mUserDao.queryUser(UserId);
        if (user != null) {
            mToken = user.getToken();
            mTokenTargetTime = PreferencesUtil.getTokenExpiration();
            // Either a missing token or an expiry of 0, as resetUpdateStatus leaves it, forces a
            // full login instead of a scheduled refresh.
            if (mToken == null || mTokenTargetTime == 0) {
                int regType = user.getRegType();
                if (regType == 1) {
                    String openId = user.getOpenid();
                    String accessToken = PreferencesUtil.getAccessToken();
                    String unionId = PreferencesUtil.getWxUnionid();
                    mUserLoad.loginByWx(null, openId,
                            accessToken, unionId);
                } else if (regType == 0) {
                    long phone = user.getMobile();
                    String psw = user.getPassword();
                    mUserLoad.loginByAccount(null, phone, null, psw);
                } else if (regType == 4) {
                    String email = user.getEmail();
                    String psw = user.getPassword();
                    mUserLoad.loginByAccount(null, 0, email, psw);
                } else if (regType == 2) {
                    String openId = user.getOpenid();
                    String accessToken = PreferencesUtil.getAccessTokenQQ();
                    String unionId = PreferencesUtil.getQQUnionid();
                    mUserLoad.loginByQQ(null, openId,
                            accessToken, unionId);
                } else if (regType == 3) {
                    String openId = user.getOpenid();
                    String accessToken = PreferencesUtil.getAccessTokenSina();
                    mUserLoad.loginBySina(null, openId,
                            accessToken);
                } else if (regType == 5) {
                    // An inactive Facebook session cannot be renewed here, so the user is told and
                    // FACEBOOK_TOKEN_EXPIRES is posted instead of a login attempt.
                    if (!AccessToken.isCurrentAccessTokenActive()) {
                        ToastUtil.show(R.string.login_expires);
                        EventBus.getDefault().post(new EventBusEvent("FACEBOOK_TOKEN_EXPIRES"));
                        return;
                    }
                    String openId = PreferencesUtil.getFBUid();
                    String accessToken = PreferencesUtil.getFBAccessToken();
                    String unionId = PreferencesUtil.getFbUnionId();
                    mUserLoad.loginByFaceBook(null, accessToken, openId, unionId);
                }
            } else {//application重启后token没过期 开始更新token
                logMsg("have token ,start update");
                startUpdateToken();
            }
        }
    }

    /**
     * Minutes left, truncated toward zero. At 30 or fewer, including an expired token's negative
     * value, the refresh runs now. Otherwise tokenRun is posted at once. Example: 120 minutes left
     * fails the check, and later checks at about 100, 80, 60 and 40 minutes also fail; the check
     * at about 20 minutes refreshes.
     */
    private void startUpdateToken() {
        long curTime = System.currentTimeMillis();
        long interval = (mTokenTargetTime - curTime) / (1000 * 60);
        if (interval <= 20 + 10) {
            updateToken();
        } else {
            mServiceHandler.post(tokenRun);
        }
    }

    /**
     * Clears mIsCheckTokenOver first; tokenRun sets it back when no refresh is needed, while after
     * a refresh it stays false until UPDATETOKEN or LOGINFAILED sets it.
     */
    private boolean checkToken() {
        mIsCheckTokenOver = false;
        boolean result = false;
        long curTime = System.currentTimeMillis();
        long interval = (mTokenTargetTime - curTime) / (1000 * 60);
        if (interval <= 20 + 10) {
            logMsg("checkToken start update token");
            updateToken();
            result = true;
        }
        return result;
    }

    /**
     * Same regType branches as getTokenFirstTime but without checking the current token; a missing
     * user, for any login type, shows the expiry toast and posts FACEBOOK_TOKEN_EXPIRES.
     */
    private void updateToken() {
        logMsg("updateToken -----");
        String UserId = PreferencesUtil.getUserId();
        User user = UserId.equals("") ? null : mUserDao.queryUser(UserId);
        if (user == null) {
            ToastUtil.show(R.string.login_expires);
            EventBus.getDefault().post(new EventBusEvent("FACEBOOK_TOKEN_EXPIRES"));
            return;
        }
        int regType = user.getRegType();
        if (regType == 1) {
            String openId = user.getOpenid();
            String accessToken = PreferencesUtil.getAccessToken();
            String unionId = PreferencesUtil.getWxUnionid();
            mUserLoad.loginByWx(null, openId,
                    accessToken, unionId);

        } else if (regType == 0) {
            long phone = user.getMobile();
            String psw = user.getPassword();
            mUserLoad.loginByAccount(null, phone, null, psw);
        } else if (regType == 4) {
            String email = user.getEmail();
            String psw = user.getPassword();
            mUserLoad.loginByAccount(null, 0, email, psw);
        } else if (regType == 2) {
            String openId = user.getOpenid();
            String accessToken = PreferencesUtil.getAccessTokenQQ();
            String unionId = PreferencesUtil.getQQUnionid();
            mUserLoad.loginByQQ(null, openId,
                    accessToken, unionId);
        } else if (regType == 3) {
            String openId = user.getOpenid();
            String accessToken = PreferencesUtil.getAccessTokenSina();
            mUserLoad.loginBySina(null, openId,
                    accessToken);
        } else if (regType == 5) {
            if (!AccessToken.isCurrentAccessTokenActive()) {
                ToastUtil.show(R.string.login_expires);
                EventBus.getDefault().post(new EventBusEvent("FACEBOOK_TOKEN_EXPIRES"));
                return;
            }
            String openId = PreferencesUtil.getFBUid();
            String accessToken = PreferencesUtil.getFBAccessToken();
            String unionId = PreferencesUtil.getFbUnionId();
            mUserLoad.loginByFaceBook(null, accessToken, openId, unionId);
        }
    }

    /**
     * Null before the first successful login and after resetUpdateStatus.
     */
    public static String getToken() {
        return mToken;
    }

    //第一次更新sts ,然后在原更新服务中更新
    private void getSTSFirstTime() {
        logMsg("getSTSFirstTime----------");
        if (mSTSBean == null) {
            logMsg("mSTSBean == null");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mIsCheckTokenOver) {
                            logMsg("getSTSFirstTime check token first over");
                            mUserLoad.requireSTS();
                            return;
                        }
                    }
                }
            }).start();
        } else {
            logMsg("mSTSBean != null startUpdateSTS");
            startUpdateSTS();
        }
    }

    /**
     * Requests STS at once when none is held or it has 10 minutes or less left; otherwise starts
     * the stsRun polling chain.
     */
    private void startUpdateSTS() {
        logMsg("startUpdateSTS------------");
        if (mSTSBean == null) {
            logMsg("startUpdateSTS------------mSTSBean == null");
            mUserLoad.requireSTS();
        } else {
            logMsg("startUpdateSTS------------mSTSBean != null");
            long curTime = System.currentTimeMillis();
            // LONG_EXPIRED_TIME is epoch milliseconds. Example: 35 minutes left posts stsRun,
            // which finds 35, 30, 25, 20 and 15 too many and requests new credentials at about 10.
            long interval = (mSTSBean.getLONG_EXPIRED_TIME() - curTime) / (1000 * 60);
            if (interval <= 10) {
                logMsg("startUpdateSTS------------interval <= 10");
                mUserLoad.requireSTS();
            } else {
                logMsg("startUpdateSTS------------interval > 10");
                mServiceHandler.post(stsRun);
            }
        }
    }

    /**
     * Requires mSTSBean to be non-null; this holds because only startUpdateSTS posts stsRun when a
     * bean exists, and resetUpdateStatus removes pending stsRun callbacks when it clears the bean.
     */
    private boolean checkSTS() {
        logMsg("checkSTS------------");
        boolean result = false;
        mIsCheckSTSOver = false;
        long curTime = System.currentTimeMillis();
        long interval = (mSTSBean.getLONG_EXPIRED_TIME() - curTime) / (1000 * 60);
        if (interval <= 10) {
            logMsg("checkSTS------------interval <= 10");
            mUserLoad.requireSTS();
            result = true;
        }
        return result;
    }

    public static STSBean getmSTSBean() {
        return mSTSBean;
    }

    public static boolean isFirstCheckSTSOver() {
        return mIsCheckSTSOver;
    }

    /**
     * Plain holder delivered in an UPDATESTS message; only LONG_EXPIRED_TIME is read in this
     * class, to decide when to request new credentials.
     */
    public static class STSBean {
        private long LONG_EXPIRED_TIME;
        private String ACCESS_KEY;
        private String ACCESS_KEY_SECRET;
        private String ACCESS_SECURITY_TOKEN;
        private String EXPIRED_TIME;

        public long getLONG_EXPIRED_TIME() {
            return LONG_EXPIRED_TIME;
        }

        public void setLONG_EXPIRED_TIME(long LONG_EXPIRED_TIME) {
            this.LONG_EXPIRED_TIME = LONG_EXPIRED_TIME;
        }

        public String getACCESS_KEY() {
            return ACCESS_KEY;
        }

        public void setACCESS_KEY(String ACCESS_KEY) {
            this.ACCESS_KEY = ACCESS_KEY;
        }

        public String getACCESS_KEY_SECRET() {
            return ACCESS_KEY_SECRET;
        }

        public void setACCESS_KEY_SECRET(String ACCESS_KEY_SECRET) {
            this.ACCESS_KEY_SECRET = ACCESS_KEY_SECRET;
        }

        public String getACCESS_SECURITY_TOKEN() {
            return ACCESS_SECURITY_TOKEN;
        }

        public void setACCESS_SECURITY_TOKEN(String ACCESS_SECURITY_TOKEN) {
            this.ACCESS_SECURITY_TOKEN = ACCESS_SECURITY_TOKEN;
        }

        public String getEXPIRED_TIME() {
            return EXPIRED_TIME;
        }

        public void setEXPIRED_TIME(String EXPIRED_TIME) {
            this.EXPIRED_TIME = EXPIRED_TIME;
        }
    }

    /**
     * Clears token, expiry, STS and both flags, and removes pending checks so a stale tokenRun or
     * stsRun cannot fire against the cleared state.
     */
    private void resetUpdateStatus() {
        mToken = null;
        mTokenTargetTime = 0;
        mSTSBean = null;
        mIsCheckTokenOver = false;
        mIsCheckSTSOver = false;
        if (tokenRun != null) {
            mServiceHandler.removeCallbacks(tokenRun);
        }
        if (stsRun != null) {
            mServiceHandler.removeCallbacks(stsRun);
        }
    }

    /**
     * Commands run one at a time, in order, on this background thread, so a slow command such as
     * connect delays the ones queued behind it. onDestroy quits its looper.
     */
    private void createServiceHandler() {
        HandlerThread thread = new HandlerThread("DeviceServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new DeviceServiceHandler(thread.getLooper());
    }

    public static void setServiceEnable(Context context, boolean value) {
        if (value) {
            startService(context);
        } else {
            stopService(context);
        }
    }

    /**
     * Synchronized so the instance check and the creating flag change together. Example: two
     * sendCommand calls before onCreate start the service once and both messages wait in
     * mMessageQueue.
     */
    private static synchronized void startService(Context context) {
        if (sInstance == null && !sInstanceCreating) {
            sInstanceCreating = true;
            Intent intent = new Intent(context, DeviceService.class);
            context.startService(intent);
            logMsg("正在创建新服务......");
        } else {
            logMsg("连接服务已创建" + sInstance);
        }
    }

    /**
     * Clears sInstance right away so the next startService can create a fresh service; onDestroy
     * clears it too if it still points to this instance.
     */
    private static void stopService(Context context) {
        if (sInstance != null) {
            Intent intent = new Intent(context, DeviceService.class);
            context.stopService(intent);
            sInstance = null;
        }
    }

    /**
     * Because starting the service only requests it, sInstance is normally still null right after
     * the first call, so the message goes to mMessageQueue and runs when onCreate replays it.
     */
    public static void sendCommand(Context context, DeviceServiceCommand command, Object extra) {
        Message m = new Message();
        m.what = command.ordinal();
        m.obj = extra;

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        if (sInstance == null) {
            startService(context);
        }

        if (sInstance != null && sInstance.mServiceHandler != null) {
            sInstance.mServiceHandler.sendMessage(m);
        } else {
            mMessageQueue.add(m);
        }
    }

    public static void sendCommand(Context context, DeviceServiceCommand command) {
        sendCommand(context, command, null);
    }

    /**
     * Replays in insertion order, then clears the list so no command is sent twice.
     */
    private void processMessageQueue() {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "processMessageQueue: " + mMessageQueue);
        }
        for (Message message : mMessageQueue) {
            mServiceHandler.sendMessage(message);
        }
        mMessageQueue.clear();
    }

    /**
     * Logs only when LogUtils.DEBUG is set.
     */
    private static void logMsg(String msg) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "message: " + msg);
        }
    }

    /**
     * EventBus is unregistered early so no more events reach a service that is shutting down;
     * quitting the looper drops commands still queued on the handler thread.
     */
    @Override
    public void onDestroy() {
        logMsg("服务已销毁....");
        stopCommandServer();
        EventBus.getDefault().unregister(DeviceService.this);
        wakeLock.release();
        if (timer != null) {
            timer.cancel();
        }
        cancelHeartBeat();
        mServiceHandler.getLooper().quit();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Every exception in a command is caught and dropped, so a failing step ends that command
     * silently but leaves the handler thread running.
     */
    private final class DeviceServiceHandler extends Handler {
        public DeviceServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                DeviceServiceCommand command = DeviceServiceCommand.values()[msg.what];
                switch (command) {
                    case RECONNECT:
                        logMsg("RECONNECT");
                        reconnect();
                        break;
                    case CONNECT:
                        // Expects a HashMap with ssid, hotspotSsid and sharedKey, plus either
                        // bssid or password and an Integer type.
                        HashMap<String, Object> params = (HashMap<String, Object>) msg.obj;
                        connect(params);
                        break;
                    case LOGINFAILED:
                        // Setting the flag releases any waiting STS thread. The user is logged
                        // out, LOGINOUT is queued back to this handler, and the login screen is
                        // opened. FLAG_ACTIVITY_NEW_TASK is required because an application
                        // context, not an Activity, starts it.
                        mIsCheckTokenOver = true;
                        logMsg("-------------login failed");
                        ToastUtil.show(R.string.login_overtime);
                        PreferencesUtil.loginOut();
                        mUserLoad.close();
                        sendCommand(mActivity, DeviceServiceCommand.LOGINOUT);
                        Intent intent = new Intent();
                        intent.setClass(MainApplication.getContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainApplication.getContext().startActivity(intent);
                        stopSelf();
                        break;
                    case STOP:
                        EventBus.getDefault().post(new EventBusEvent("EXIT"));
                        break;
                    case LOGINOUT:
                        logMsg("LOGINOUT ");
                        // Marks the logout so the next LOGIN knows to restart token and STS
                        // tracking; a LOGIN that comes without one is ignored.
                        isLoginOut = true;
                        resetUpdateStatus();
                        break;
                    case LOGIN:
                        if (isLoginOut) {
                            logMsg("isLoginOut ----- LOGIN");
                            getTokenFirstTime();
                            getSTSFirstTime();
                            isLoginOut = false;
                        }
                        break;
                    case UPDATETOKEN:
                        logMsg("UPDATETOKEN ");
                        // Reloads the new token, drops any pending tokenRun so only one polling
                        // chain exists, and reschedules. If the new token already has 30 minutes
                        // or less left, startUpdateToken refreshes again at once.
                        setToken();
                        if (mServiceHandler != null && tokenRun != null) {
                            mServiceHandler.removeCallbacks(tokenRun);
                        }
                        startUpdateToken();
                        mIsCheckTokenOver = true;
                        break;
                    case UPDATESTS:
                        logMsg("UPDATESTS ");
                        // obj must be an STSBean; pending stsRun callbacks are removed before
                        // rescheduling from the new expiry so chains do not pile up.
                        mSTSBean = (STSBean) msg.obj;
                        mIsCheckSTSOver = true;
                        if (mServiceHandler != null && stsRun != null) {
                            mServiceHandler.removeCallbacks(stsRun);
                        }
                        startUpdateSTS();
                        break;
                    case UPDATEAUTOERROR:
                        logMsg("UPDATEAUTOERROR");
                        // An obj of "STS" retries the STS request; any other string retries the
                        // token side.
                        if ((((String) msg.obj).equals("STS"))) {
                            logMsg("UPDATEAUTOERROR STS");
                            getSTSFirstTime();
                        } else {
                            logMsg("UPDATEAUTOERROR TOKEN");
                            getTokenFirstTime();
                        }
                        break;
                    case TOKEN_NULL:
                        // Full restart of both chains from cleared state.
                        resetUpdateStatus();
                        getTokenFirstTime();
                        getSTSFirstTime();
                        break;
                    case CLOSEAPP:
                        logMsg("需要关闭APP");
                        closeApp();
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Relies on CommandServer.getInstance for port 5566, the same port registerDevice reports to
     * the device.
     */
    private void startCommandServer() {
        CommandServer.getInstance(5566);
    }

    private void stopCommandServer() {
        CommandServer.getInstance(5566).stop();
    }

    /**
     * The heartbeat is cancelled first so the old socket and timer do not run during the switch.
     * The branch is picked in this order: newPassword if set, else bssid if present (as
     * reconnectWifi supplies), else password and type. Status stays CONNECTING until registration
     * or an event changes it.
     */
    private void connect(HashMap<String, Object> params) {
        cancelHeartBeat();
        sDeviceStatus = DeviceStatus.CONNECTING;
        WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(mActivity, WifiUtil.getInstance(this).getWifiManager());
        String ssid = (String) params.get("ssid");
        wifiAutoConnectManager.setHotspot((String) params.get("hotspotSsid"), (String) params.get("sharedKey"));
        if (newPassword != null) {
            wifiAutoConnectManager.connect(ssid, newPassword, 3);
        } else if (params.keySet().contains("bssid")) {
            wifiAutoConnectManager.connect(ssid, (String) params.get("bssid"));
        } else {
            wifiAutoConnectManager.connect(ssid, (String) params.get("password"), (Integer) params.get("type"));
        }
    }

    /**
     * Only a device with a stored BSSID is retried. Hotspot mode re-registers over HTTP, while
     * Wi-Fi mode rejoins the device network; when the device is already registered, neither branch
     * runs.
     */
    private void reconnect() {
        logMsg("reconnect  start");
        if (sDeviceStatus == DeviceStatus.RECONNECTING || sDeviceStatus == DeviceStatus.CONNECTING) {
            // An attempt already in progress keeps its own state; this call clears isReconnecting
            // and leaves.
            isReconnecting = false;
            logMsg("reconnect  return");
            return;
        }
        isReconnecting = true;
        cancelReconnect();
        if (hasDeviceRecord()) {
            if (ServiceManager.isAp() && !ServiceUtil.sDvRegistered) {
                logMsg("reconnect  start  registerDevice");
                registerDevice();
            } else if (!ServiceManager.isAp() && !ServiceUtil.sDvRegistered) {
                logMsg("reconnect  start  reconnectWifi");
                reconnectWifi();
            }
        } else {
            isReconnecting = false;
        }

    }

    /**
     * Status goes to RECONNECTING, and the old heartbeat and any earlier attempt are stopped
     * before the new one subscribes. On the single scheduler the hotspot is turned off and Wi-Fi
     * on, and the saved configuration for the last SSID is joined by BSSID. The attempt then waits
     * until the device is registered. A missing configuration, an exception or the 60-second
     * timeout goes to the error callback.
     */
    private void reconnectWifi() {
        sDeviceStatus = DeviceStatus.RECONNECTING;
        EventBus.getDefault().post(new EventBusEvent("RECONNECTING"));
        cancelHeartBeat();
        cancelReconnect();
        mReconnectDisposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // Uses the static instance as the Context, so the service must be alive when this
                // runs on the scheduler thread.
                final WifiUtil wifiUtil = WifiUtil.getInstance(DeviceService.sInstance);
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "beat 尝试开启wifi...");
                }
                wifiUtil.setApEnabled(false, null);
                wifiUtil.setWifiEnable(true);
                // Spins without sleeping until Wi-Fi reports enabled; the timeout downstream still
                // signals an error if this takes longer than CONNECT_TIMEOUT.
                while (wifiUtil.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {

                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "beat 已开启wifi...");
                }
                // Looks up the saved Wi-Fi configuration for the stored SSID; its BSSID is reused
                // for the connect call below.
                final WifiConfiguration configuration = new WifiAutoConnectManager(mActivity, wifiUtil.getWifiManager()).isExsits(getLastSSID());

                if (configuration == null) {
                    // Checking isDisposed avoids signalling an error after disposal, which RxJava
                    // would route to its global error handler instead of the callback below.
                    if (!emitter.isDisposed()) {
                        emitter.onError(new IllegalStateException("ssid not found"));
                    }
                    return;
                }
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "beat 重连找到ssid");
                }
                // Including bssid sends connect into its BSSID branch, unless newPassword is set.
                connect(new HashMap<String, Object>() {{
                    put("ssid", getLastSSID());
                    put("bssid", configuration.BSSID);
                }});

                // Ends when registration sets the flag or cancelReconnect disposes the
                // subscription.
                while (!ServiceUtil.sDvRegistered && !emitter.isDisposed()) {

                }
                emitter.onComplete();
            }
        }).subscribeOn(mScheduler)
                .timeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .subscribe(new Consumer<Boolean>() {
                               // The source never calls onNext, so this consumer never runs;
                               // outcomes arrive only through the error and completion callbacks
                               // below.
                               @Override
                               public void accept(Boolean aBoolean) throws Exception {

                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Reached on timeout, on a missing SSID configuration or on an
                                // exception thrown in the source; CONNECT_FAILED then resets
                                // status to DISCONNECTED in onServiceEvent.
                                if (LogUtils.DEBUG) {
                                    Log.e(TAG, "beat 重新连接失败!");
                                }
                                isReconnecting = false;
                                EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                isReconnecting = false;
                                if (LogUtils.DEBUG) {
                                    Log.e(TAG, "beat 重连完成!");
                                }
                            }
                        });
    }

    /**
     * Disposing ends the registration wait loop in reconnectWifi; clearing the field makes a
     * second call do nothing.
     */
    private void cancelReconnect() {
        if (mReconnectDisposable != null) {
            mReconnectDisposable.dispose();
            mReconnectDisposable = null;
        }
    }

    /**
     * Called after a successful registration. It sets a repeating wake-up alarm every 2 seconds
     * aimed at this service, then opens a blocking socket to PathUtil.HOST on SOCKET_PORT from the
     * calling thread. If the device is registered, a Timer then writes "heartbeat" every 2 seconds
     * and reads a reply. A failed connect is only logged; the Timer's later writes then fail and
     * count toward retryCount.
     */
    private void checkHeartBeat() {
        cancelHeartBeat();
        Log.e(TAG, "beat 开始检测心跳.....");
        Intent alarmIntent = new Intent(this, DeviceService.class);
        alarmIntent.setAction(ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // All three version branches make the same setRepeating call.
        if (Build.VERSION.SDK_INT < 19) {
            Log.e(TAG, "checkHeartBeat: < 19");
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, 2000, pendingIntent);
        } else if (19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 23) {
            Log.e(TAG, "checkHeartBeat: 19 <= SDK_INT < 23");
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, 2000, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 23) {
            Log.e(TAG, "checkHeartBeat: SDK_INT >= 23");
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, 2000, pendingIntent);
        }
        try {
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(PathUtil.HOST, SOCKET_PORT));
            // Limits each read to 2 seconds; a silent device makes read throw
            // SocketTimeoutException, an IOException, which counts as a failed tick.
            mSocket.setSoTimeout(2000);
        } catch (IOException e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "checkHeartBeat: e = " + e.toString());
            }
        }
        if (ServiceUtil.sDvRegistered) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Nine bytes, the same length as the heartbeat string sent each tick.
            final byte[] data = new byte[9];
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick checks registration first, so clearing ServiceUtil.sDvRegistered
                    // anywhere stops the heartbeat at its next tick.
                    if (ServiceUtil.sDvRegistered) {
                        try {
                            try {
                                byteArrayinputstream = new ByteArrayInputStream("heartbeat".getBytes());
                                if (byteArrayinputstream != null) {
                                    if (LogUtils.DEBUG) {
                                        Log.e(TAG, "run: mSocket.isConnected = " + mSocket.isConnected());
                                    }
                                    if (!mSocket.isClosed()) {
                                        mSocket.getOutputStream().write("heartbeat".getBytes());
                                    }
                                }
                                if (mSocket.isConnected()) {
                                    if (!mSocket.isInputShutdown()) {
                                        //得到mSocket的输入流
                                        istream = mSocket.getInputStream();
                                        // The count returned by read is not checked; the whole
                                        // buffer becomes the logged line.
                                        istream.read(data);
                                        String line = new String(data);
                                        if (LogUtils.DEBUG) {
                                            Log.e(TAG, "run: line = " + line);
                                        }
                                    } else {
                                        if (LogUtils.DEBUG) {
                                            Log.e(TAG, "subscribe: mSocket shutdown");
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                if (LogUtils.DEBUG) {
                                    Log.e(TAG, "run:发送 catch e = " + e);
                                }
                                retryCount++;
                            }
                        } finally {
                            if (LogUtils.DEBUG) {
                                Log.e(TAG, "run: isAP = " + ServiceManager.isAp());
                            }
                            // Example: on the sixth failed tick counted since the last reset, the
                            // counter goes back to 0, the device is marked unregistered and
                            // DISCONNECTED is posted. The next tick then takes the else branch and
                            // shuts the timer down.
                            if (retryCount > 5) {
                                retryCount = 0;
                                ServiceUtil.sDvRegistered = false;
                                EventBus.getDefault().post(new EventBusEvent("DISCONNECTED"));
                            }
                        }
                    } else {
                        // The timer cancels itself from inside its own task, then closes the
                        // socket and streams it used.
                        timer.cancel();
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "run: 关闭定时器");
                        }
                        try {
                            if (mSocket != null && !mSocket.isClosed()) {
                                mSocket.close();
                            }
                            if (byteArrayinputstream != null) {
                                byteArrayinputstream.close();
                            }
                            if (istream != null) {
                                istream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 2000);
        }
    }

    /**
     * Cancelling the timer without clearing the field is harmless, because checkHeartBeat cancels
     * it again before replacing it. Called before every connect and reconnect, on shutdown events
     * and in onDestroy.
     */
    private void cancelHeartBeat() {
        if (timer != null) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "cancelHeartBeat: 取消心跳");
            }
            timer.cancel();
        }
        cancelHeartBeatAlarm();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same component, action and request code 0 as in checkHeartBeat, so this PendingIntent
     * matches the one the repeating alarm holds, and cancel removes it.
     */
    private void cancelHeartBeatAlarm() {
        Intent alarmIntent = new Intent(this, DeviceService.class);
        alarmIntent.setAction(ACTION_ALARM);
        am.cancel(PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getLastBSSID() {
        return sInstance.getSharedPreferences(SHARE_PREFERENCES_NAME, MODE_PRIVATE).getString(BSSID, "");
    }

    public static void setLastBSSID(String bssid) {
        sInstance.getSharedPreferences(SHARE_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(BSSID, bssid)
                .apply();
    }

    /**
     * Unlike the BSSID getter, returns null instead of failing when no service instance exists.
     */
    public static String getLastSSID() {
        if (sInstance == null) {
            return null;
        } else {
            return sInstance.getSharedPreferences(SHARE_PREFERENCES_NAME, MODE_PRIVATE).getString(SSID, "");
        }
    }

    public static void setLastSSID(String ssid) {
        sInstance.getSharedPreferences(SHARE_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(SSID, ssid)
                .apply();
    }

    /**
     * A non-empty stored BSSID is what counts as a known device for reconnect and for the
     * automatic registration in onCreate.
     */
    public boolean hasDeviceRecord() {
        String record = getLastBSSID();
        return record != null && !record.isEmpty();
    }

    public boolean hasLastIp() {
        String lastIp = PreferencesUtil.getDvip();
        return lastIp != null && !lastIp.equals("");
    }

    /**
     * True when WifiUtil reports that the MAC of the current connection matches the stored device
     * BSSID.
     */
    private boolean mobileConnectedToDv() {
        WifiUtil singleton = WifiUtil.getInstance(this);
        String savedBSSID = getLastBSSID();
        return singleton.isMacConnected(savedBSSID);
    }

    /**
     * Registration only runs in hotspot mode while the device is unregistered. It needs the device
     * IP saved in preferences and posts CONNECT_FAILED when there is none. The IP becomes the
     * global PathUtil.HOST that the heartbeat socket and device commands also use, and an OkHttp
     * GET then reports the phone's IP and port 5566 to the device.
     */
    private void registerDevice(boolean isFromScan) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "ap devices: " + WifiUtil.getApClientList() + " isAp: " + ServiceManager.isAp() + " isRegistered: " + ServiceUtil.sDvRegistered);
        }
        if (ServiceManager.isAp() && !ServiceUtil.sDvRegistered) {
            String ip = PreferencesUtil.getDvip();
            if (ip == null || ip.equals("")) {
                EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                return;
            }
            PathUtil.HOST = ip;
            CommandServer.getInstance(5566);
            String phoneip = PreferencesUtil.getPhoneip();
            // The phone IP and port are appended as query arguments to client.cgi with act=set and
            // operation=register under the device's base path.
            String path = PathUtil.getBasePath() + "client.cgi?-act=set&-operation=register&-ip=" + phoneip + "&-port=5566";
            if (LogUtils.DEBUG) {
                Log.e(TAG, "正在注册设备: " + path);
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(path).build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                // Also reached from onResponse for non-2xx replies. It resets status and
                // isReconnecting; because of flag, the first failure only sets flag and later ones
                // post CONNECT_FAILED.
                @Override
                public void onFailure(Call call, IOException e) {
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "注册失败: " + e.getMessage());
                    }
                    ServiceUtil.sDvRegistered = false;
                    sDeviceStatus = DeviceStatus.DISCONNECTED;
                    if (flag) {
                        EventBus.getDefault().post(new EventBusEvent("CONNECT_FAILED"));
                    }
                    flag = true;
                    isReconnecting = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is never read, so it is closed first to release the connection
                    // before any return.
                    response.body().close();
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("Unexpected code " + response.code()));
                        return;
                    }
                    // The registered flag must be true before checkHeartBeat runs, because its
                    // Timer is only started when ServiceUtil.sDvRegistered is set. Status and
                    // notification are updated first, the pending reconnect is released, and the
                    // heartbeat's blocking socket connect runs on this OkHttp callback thread.
                    ServiceUtil.sDvRegistered = true;
                    sDeviceStatus = DeviceStatus.CONNECTED;
                    EventBus.getDefault().post(new MessageEvent(60));
                    EventBus.getDefault().post(new EventBusEvent("CONNECTED"));
                    notifyString = getString(R.string.deviceservice_protecting);
                    setNotification(notifyString);
                    isReconnecting = false;
                    cancelReconnect();
                    checkHeartBeat();
                    setDvTime();
                }
            });
        }
    }

    /**
     * Entry point for each new registration; clears the heartbeat failure count first.
     */
    private void registerDevice() {
        this.retryCount = 0;
        registerDevice(false);
    }

    /**
     * Sends the phone's current time to the device through setsystime.cgi; a non-null reply from
     * Dv.sendCommand is logged as success, and the outcome changes nothing else.
     */
    private void setDvTime() {
        String args = "-act=set&-time=" + TimeUtils.getTime() + "&-timeformat=0&-timezone=64";
        String path = PathUtil.getBasePath() + "setsystime.cgi?" + args;
        if (Dv.getInstance().sendCommand(path) != null) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "setDvTime: 成功");
            }
        } else {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "setDvTime: 失败");
            }
        }
    }


    /**
     * With EventBus's default thread mode this runs on whichever thread posted the event, such as
     * an OkHttp callback or the heartbeat timer. Events posted from inside it, like DISCONNECTED,
     * come back into this same method.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent eventBus) {
        switch (eventBus.getEvent()) {
            case "CONNECTED":
                break;
            case "DISCONNECTED":
                // Only the alarm is cancelled here; clearing the registration flag makes the
                // heartbeat Timer stop itself at its next tick.
                cancelHeartBeatAlarm();
                notifyString = getString(R.string.deviceservice_device_killing);
                setNotification(notifyString);
                ServiceUtil.sDvRegistered = false;
                sDeviceStatus = DeviceStatus.DISCONNECTED;
                break;
            case "CONNECT_FAILED":
                ToastUtil.show(R.string.deviceservice_not_connect);
                ServiceUtil.sDvRegistered = false;
                sDeviceStatus = DeviceStatus.DISCONNECTED;
                break;
            case "WIFI_STATE_CHANGED":
                break;
            case "AP_COMPLETE":
                logMsg("已建立Ap");
                startCommandServer();
                break;
            case "DV_IP_RECEIVED":
                registerDevice();
                break;
            case "FOREWARN":
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onServiceEvent: FOREWARN");
                }
                // The extra must be the NanoHTTPD session of the device's request; FOREWARN and
                // FOREWARN_LAST differ only in the isFirstUpload flag passed on.
                NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) eventBus.getExtra();
                uploadForewarnVideo(session, true);
                break;
            case "FOREWARN_LAST":
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onServiceEvent: FOREWARN_LAST");
                }
                NanoHTTPD.IHTTPSession session_last = (NanoHTTPD.IHTTPSession) eventBus.getExtra();
                uploadForewarnVideo(session_last, false);
                break;
            case "WARN_CAPTURE":
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onServiceEvent: WARN_CAPTURE");
                }
                NanoHTTPD.IHTTPSession session1 = (NanoHTTPD.IHTTPSession) eventBus.getExtra();
                uploadForewarnPicture(session1);
                break;
            // Both shutdown events stop the heartbeat and any reconnect, then post DISCONNECTED so
            // the notification and registration flag update in its case.
            case "SHUT_DOWN_DV":
            case "SHUT_DOWN_WIFI":
                cancelHeartBeat();
                cancelReconnect();
                sDeviceStatus = DeviceStatus.DISCONNECTED;
                EventBus.getDefault().post(new EventBusEvent("DISCONNECTED"));
                break;
            case "LOWER_POWER_TURN_OFF":
                cancelHeartBeat();
                // The toast is shown from the main looper because this handler may run on a
                // background thread.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.devide_turn_off);
                        EventBus.getDefault().post(new EventBusEvent("DISCONNECTED"));
                        cancelReconnect();
                    }
                });
                break;
            case "UPDATE_HERO_SUCCRSS":
                cancelReconnect();
                break;
            case "ONE_KEY_TRANSMISSION":
                String filePath = (String) eventBus.getExtra();
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onServiceEvent: ONE_KEY_TRANSMISSION");
                }
                // Only paths containing "sd/DCIM" are forwarded for upload; others are dropped.
                if (filePath.contains("sd/DCIM")) {
                    oneKeyTransmission(filePath);
                }
                break;
            // Cancels the notification before closeApp ends the process.
            case "com.elmeto.ipdvhero.mainactivity.destroy":
                if (notificationManager != null) {
                    notificationManager.cancel(10);
                }
                closeApp();
                break;

        }
    }

    /**
     * Builds the upload request for MyUploadService. The thumbnail path swaps the extension for
     * THM, so "sd/DCIM/A/B.MP4" gives "sd/DCIM/A/B.THM" and the name "B.MP4", and a path without a
     * dot gives just "THM". The address is added only when position sharing is enabled.
     * startService(intent) takes an Intent, so Java picks the inherited instance method, not the
     * static startService(Context).
     */
    private void oneKeyTransmission(String filePath) {
        boolean privateVideo = PreferencesUtil.getPrivate();
        String firstFrame = filePath.substring(0, filePath.lastIndexOf(".") + 1) + "THM";
        Intent intent = new Intent(sInstance, MyUploadService.class);
        intent.setAction(ConstantPool.ONE_KEY_TRANSMITION);
        Bundle bundle = new Bundle();
        String requestDownloadUrl = PathUtil.getDownloadPath() + filePath;
        String name = filePath.substring(filePath.lastIndexOf("/") + 1);
        String address = LocationUtil.getAddress();
        bundle.putString("requestDownloadUrl", requestDownloadUrl);
        bundle.putString("downloadName", name);
        if (PreferencesUtil.getOpenPosition()) {
            bundle.putString("address", address);
        }
        bundle.putString("thmUrl", firstFrame);
        bundle.putBoolean("private", privateVideo);
        intent.putExtra("bundle", bundle);
        startService(intent);
    }

    private void uploadForewarnVideo(NanoHTTPD.IHTTPSession session, boolean isFirstUpload) {
        Map<String, String> parms = session.getParms();
        downloadVideo(parms, isFirstUpload);
    }


    /**
     * Needs a numeric count and ignores anything other than 10 or 1. For 10, the last four
     * characters of evtinfo are dropped and the final character is replaced by each digit.
     * Example: "sd/EVT/IMG_0003.JPG" becomes "sd/EVT/IMG_0000.JPG" through "sd/EVT/IMG_0009.JPG".
     * For 1, evtinfo is passed through as a single path.
     */
    private void uploadForewarnPicture(NanoHTTPD.IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        if (!parms.containsKey("count")) {
            return;
        }
        int count;
        try {
            count = Integer.parseInt(parms.get("count"));
        } catch (NumberFormatException e) {
            return;
        }
        Bundle bundle;
        Intent intent;
        if (count == 10) {
            String evtinfo = parms.get("evtinfo");
            if (evtinfo == null || evtinfo.length() <= 4) {
                return;
            }
            ArrayList<String> paths = new ArrayList<>();
            String substring = evtinfo.substring(0, evtinfo.length() - 4);
            StringBuilder builder = new StringBuilder(substring);
            for (int i = 0; i < count; i++) {
                // Each pass overwrites only the final character, so the digits never accumulate.
                builder.replace(builder.length() - 1, builder.length(), i + "");
                paths.add(builder.toString() + ".JPG");
            }
            bundle = new Bundle();
            bundle.putStringArrayList("paths", paths);
            intent = new Intent(sInstance, MyUploadService.class);
            intent.setAction(ConstantPool.WARN_PICTURE_UPLOAD_FIRST);
            intent.putExtra("bundle", bundle);
            startService(intent);
        } else if (count == 1) {
            String evtinfo = parms.get("evtinfo");
            bundle = new Bundle();
            bundle.putString("path", evtinfo);
            intent = new Intent(sInstance, MyUploadService.class);
            intent.setAction(ConstantPool.WARN_PICTURE_UPLOAD_LAST);
            intent.putExtra("bundle", bundle);
            startService(intent);
        }
    }

    /**
     * Needs evtinfo and a numeric flag, and returns quietly without them. flag 1 marks the upload
     * as manual. The download URL is the download base path plus evtinfo, and the name and THM
     * thumbnail are derived as in oneKeyTransmission. Example: "sd/EVT/V1.MP4" gives the name
     * "V1.MP4" and the thumbnail "sd/EVT/V1.THM".
     */
    private void downloadVideo(Map<String, String> parms, boolean isFirstUpload) {
        String evtinfo = parms.get("evtinfo");
        if (evtinfo == null) {
            return;
        }
        int flag;
        try {
            flag = Integer.parseInt(parms.get("flag"));
        } catch (NumberFormatException e) {
            return;
        }

        String address = LocationUtil.getAddress();
        String name = evtinfo.substring(evtinfo.lastIndexOf("/") + 1);
        String pathUrl = PathUtil.getDownloadPath() + evtinfo;
        String thmUrl = evtinfo.substring(0, evtinfo.lastIndexOf(".") + 1) + "THM";
        Bundle bundle = new Bundle();
        bundle.putString("pathUrl", pathUrl);
        bundle.putString("name", name);
        bundle.putString("address", address);
        bundle.putString("description", null);
        bundle.putString("thmUrl", thmUrl);
        bundle.putBoolean("manual", flag == 1);
        bundle.putBoolean("first", isFirstUpload);
        bundle.putInt("cate_id", 1);

        Intent intent = new Intent(sInstance, MyUploadService.class);
        intent.setAction(ConstantPool.VIDEO_DOWNLOAD_UPLOAD_ACTION);
        intent.putExtra("bundle", bundle);
        startService(intent);
    }

    /**
     * Rebuilds the status notification with new text and is called again on each state change. The
     * layout follows the dark or white preference, the close icon fires the close broadcast and a
     * tap fires the open broadcast. The two PendingIntents share request code 0 but differ in
     * action, so they stay distinct. On API 26+ the channel is created and the notification posted
     * with notify; earlier versions use startForeground, which also updates the text.
     */
    private void setNotification(String firstMessage) {
        RemoteViews views;
        if (PreferencesUtil.getNotifycationColor()) {
            views = new RemoteViews(getPackageName(), R.layout.deviceservice_dark_notify_layout);
        } else {
            views = new RemoteViews(getPackageName(), R.layout.deviceservice_white_notify_layout);
        }
        views.setTextViewText(R.id.first_msg, firstMessage);
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elmeto.ipdvhero.app.process.close");
        PendingIntent stopAppPendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntentOpenPage = new Intent();
        notificationIntentOpenPage.setAction("com.elmeto.ipdvhero.aap.process.open");
        PendingIntent openPagePendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntentOpenPage, PendingIntent.FLAG_UPDATE_CURRENT);

        // Draws a 20 dp gray close icon from the Material icon font as a bitmap, since RemoteViews
        // cannot take the drawable directly.
        views.setImageViewBitmap(R.id.close_image, new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_close).color(Color.parseColor("#cccccc")).sizeDp(20).toBitmap());
        views.setOnClickPendingIntent(R.id.close_image, stopAppPendingIntent);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Creating a channel that already exists changes nothing important, so calling this on
            // every update is harmless; sound, lights and vibration are off so text changes stay
            // silent.
            NotificationChannel notificationChannel = new NotificationChannel("ipdv_hero", "SERVICE_NOTIFY", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("SERVICE_NOTIFY");
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableLights(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, "ipdv_hero");
            builder.setGroup("mygroup")
                    .setOngoing(true)
                    .setContentIntent(openPagePendingIntent)
                    .setCustomContentView(views)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.herogogo);
            notification = builder.build();
            notification.flags = Notification.FLAG_NO_CLEAR;
            notificationManager.notify(FOREGROUND_ID, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setGroup("mygroup")
                    .setOngoing(true)
                    .setContentIntent(openPagePendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCustomContentView(views)
                    .setSmallIcon(R.mipmap.herogogo);
            notification = builder.build();
            notification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(FOREGROUND_ID, notification);
        }
    }

    private void checkConnectionStatus() {
    }


}

/*
 * Shows the live RTSP preview from the connected camera device and drives the device through HTTP
 * CGI requests made with ServiceManager: recording, photo capture, video mode, warning trigger,
 * one-key transmission, lens correction and crash detection. The surface callbacks own the
 * HiCamPlayer: surfaceCreated builds it and surfaceDestroyed releases it. Player callbacks, timers
 * and EventBus events all reach the UI as handler message codes. The recflag and warnflag fields
 * hold the device's recording and warning state; they decide which buttons are enabled and whether
 * preview gestures are accepted. When saving to the phone is on, a PlayerRecordThread writes the
 * stream into an MP4 while recflag is 1, and stopRecord joins that thread once the flag has been
 * cleared.
 */
package com.elmeto.ipdvhero.device;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hisilicon.camplayer.HiCamPlayer;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.account.MyOnTouchListener;
import com.elmeto.ipdvhero.account.UploadActivity;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.communication.VideoRotatedEvent;
import com.elmeto.ipdvhero.device.scanfile.ScanPhoneEntity;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.DialogUtil;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.FlashLightManager;
import com.elmeto.ipdvhero.utils.JudgeLanguageutil;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.MemoryInfo;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadListner;
import com.elmeto.ipdvhero.utils.okhttputils.DownloadManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 车机界面
 */

public class DvPreviewFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback, UserLoad.APKDownLoadStatusListener, CompoundButton.OnCheckedChangeListener, MyUploadService.MyUploadStateListener {

    private static final String TAG = "DvPreviewFragment";
    private Resources mResources;

    // 播放中的最大帧尺寸
    private static final int MAX_VIDEO_FRAME_SIZE = 1024 * 1024;
    private static final int MAX_AUDIO_FRAME_SIZE = 192000;  // 1 second of 48khz 32bit audio
    private static final int MAX_YUV_FRAME_SIZE = 1920 * 1080 * 2;

    private boolean isWarnFlag = false;
    /**
     * Stops the camera-permission request from repeating. Event 29 asks only while this is true
     * and then sets it false; event 30 asks only while it is false and then sets it true, so the
     * two events take turns.
     */
    private boolean autoLight = true;
    private Button mButtonRecord;
    private Button mButtonWarning;
    private View rootView;
    private TextView tv_mode;
    private CommonTitleBar mCommonTitleBar;
    /**
     * 0 when the device is idle and 1 while it records. It is set from the device replies and from
     * events. Touch handling, back handling, the record thread loop and player.setRecordFlag all
     * read it.
     */
    private int recflag = 0;
    /**
     * 1 while a warning trigger is active. While either this or recflag is 1, the preview touch
     * listener swallows every gesture.
     */
    private int warnflag = 0;
    private Button mButtonCamera;
    private Button mButtonTransmission;
    private Timer timer;
    private AlphaAnimation mAnimation;
    private FragmentActivity mActivity;
    private TextView tv_normal;
    private TextView tv_lowspeed;
    private TextView tv_sport;
    private TextView tv_snow;
    private PopupWindow popupWindow;
    private int mWindowWidth = 0;
    private int mWindowHeight = 0;
    private SurfaceView mMovieView;
    private SurfaceHolder mHolder;
    private int mSarNum;
    private int mSarDen;
    private int mVideoWidth;
    private int mVideoHeight;
    private AudioManager audioManager;
    private int mUiVisibility = -1;
    private String videoName;
    private int count = 0;
    private DialogUtil mDialogUtil;
    private int shareFlag = 0;
    private HiCamPlayer player = null;
    ByteBuffer vidReadBuf;//存放视频帧的缓存;
    ByteBuffer audReadBuf;//存放音频帧的缓存;
    private View mdialogView = null;
    private TextView mdialogText = null;
    /**
     * Timestamp text that saveVideo sets when a save-to-phone recording starts. PlayerRecordThread
     * uses it to name its MP4 and stopDeviceRecord uses it to name the upload. stopDeviceRecord
     * fills it in when it is still empty.
     */
    String time;
    private SwitchCompat switch_dv_cloud_service;
    private SwitchCompat switch_open_position;
    private SwitchCompat switch_dv_crash;
    private String address;
    private UserLoad mUserLoad;//暴力验证用户信息类
    /**
     * Static, so the native libraries load at most once per process however many times the
     * fragment is created.
     */
    private static boolean sLoaded;
    /**
     * Decoded frame size read from the player in updateSurfaceView. Both stay 0 until the first
     * aspect-ratio change, so double-tap resizing and pinch mapping do nothing useful before then.
     */
    private int videoHeight;
    private int videoWidth;
    /**
     * Set to 1 after the first zoom request of a pinch, so only that first request is sent at
     * once. ACTION_POINTER_UP clears it.
     */
    private int countFlag = 0;
    /**
     * Time of the last ACTION_DOWN on a preview of 1080 pixels or more; two downs less than 250 ms
     * apart count as a double tap.
     */
    private long lastClickTime;
    private SwitchCompat switch_dv_distortion;
    /**
     * Live stream address on port 554 of the device host, passed to player.setDataSource in
     * createPlayer.
     */
    private String mfilePath = "rtsp://" + PathUtil.HOST + ":554" + "/" + "livestream" + "/" + "12";
    /**
     * Non-null from startVideoRecordThread until stopRecord has joined the thread; saveVideo
     * starts a new thread only while this is null.
     */
    private PlayerRecordThread mRecordThread;
    private DownloadManager mDownloadManager;
    private UploadManager uploadManager;
    /**
     * Cleared by every MessageEvent. Handler message 5 acts only while it is true.
     */
    private boolean warnFlag = false;
    private AudioManager mAudioManager;
    private TextView tv_discribe;
    private LinearLayout ll_bottom;
    private boolean isRecordLocation;
    private FlashLightManager mLightManager;
    /**
     * Frame size taken from the last VideoRotatedEvent; 0 means no such event yet, and the
     * double-tap code then falls back to videoWidth and videoHeight.
     */
    private int rotateWidth;
    private int rotateHeight;
    private LinearLayout ll_surfaceview;
    /**
     * Midpoint of the two pinch fingers, converted from surface pixels to video pixels and sent
     * with each setcrop request.
     */
    private float x;
    private float y;
    /**
     * Finger distance taken when the second finger lands. It is not updated during the move, so
     * every zoom direction is measured against the start of the pinch.
     */
    private double olddist;
    private double newdist;
    /**
     * Number of fingers down, kept up to date by the preview touch listener; pinch zoom needs at
     * least 2.
     */
    private int number;
    /**
     * Overlay shown for 50 ms after a successful device photo, sized like the landscape preview.
     */
    private View surface_background;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onDestroy unbinds only while
     * it is non-null, and photo uploads call it directly.
     */
    private MyUploadService myUploadService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        mResources = mActivity.getResources();
        audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mDownloadManager = DownloadManager.getInstance();
        String userId = PreferencesUtil.getUserId();

        if (LogUtils.DEBUG) Log.e(TAG, "init: userID = " + userId);
    }

    @Override
    protected void initView() {
        // Paired with the unregister in onDestroy; from here on, device events can change button
        // state.
        EventBus.getDefault().register(this);
        mButtonWarning = (Button) findViewById(R.id.warning_button);
        bindService();
        mMovieView = (SurfaceView) findViewById(R.id.playView);
        ll_surfaceview = (LinearLayout) findViewById(R.id.ll_surfaceview);
        // From here on the surface lifecycle drives the player: surfaceCreated creates it,
        // surfaceChanged records the view size and surfaceDestroyed releases it.
        mMovieView.getHolder().addCallback(this);
        uploadManager = UploadManager.getInstance();
        uploadManager.initUploadManager();

        surface_background = findViewById(R.id.surface_background);

        if (isWarnFlag) {
            mButtonWarning.setVisibility(View.GONE);
        }
        mLightManager = new FlashLightManager(mActivity);
        mLightManager.init();

        //用户验证信息类的获取
        mUserLoad = UserLoad.getInstance();
        mUserLoad.setApkDownLoadStatusListener(this);

        // Takes the first fragment in the manager. Its root view later receives the back-key
        // listener in BackPress; when that view is null, BackPress installs nothing.
        BaseFragment baseFragment = (BaseFragment) getFragmentManager().getFragments().get(0);
        if (baseFragment != null) {
            rootView = baseFragment.getRootView();
        }
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        mButtonRecord = (Button) findViewById(R.id.record_button);
        tv_discribe = (TextView) findViewById(R.id.tv_discribe);
        mButtonCamera = (Button) findViewById(R.id.camera_button);
        mButtonTransmission = (Button) findViewById(R.id.onekey_transmission);
        switch_dv_crash = (SwitchCompat) findViewById(R.id.switch_dv_crash);
        switch_dv_cloud_service = (SwitchCompat) findViewById(R.id.switch_dv_cloud_service);
        switch_open_position = (SwitchCompat) findViewById(R.id.switch_open_position);
        switch_dv_distortion = (SwitchCompat) findViewById(R.id.switch_dv_distortion);
        mDialogUtil = new DialogUtil(mActivity, getString(R.string.saving), true);
        mdialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_dialog, null);
        mdialogText = (TextView) mdialogView.findViewById(R.id.txtDialog);
        // Must run before setListener, which registers listeners on the popup window and its four
        // mode TextViews created here.
        initMode();
        // Loads the native player libraries, once per process; the return value is not used.
        loadLibs();
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        // Direct buffers sized from MAX_VIDEO_FRAME_SIZE and MAX_AUDIO_FRAME_SIZE; clear() sets
        // position 0 and limit to capacity.
        vidReadBuf = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);//媒体内容中获取视频的缓存大小;
        vidReadBuf.clear();
        audReadBuf = ByteBuffer.allocateDirect(MAX_AUDIO_FRAME_SIZE);//媒体内容中获取音频的缓存大小;
        audReadBuf.clear();

        mCommonTitleBar = (CommonTitleBar) findViewById(R.id.ct_dv);

        // Screen size kept by MainApplication. Every preview layout computed in this class scales
        // from these two values.
        mWindowWidth = MainApplication.Width;
        mWindowHeight = MainApplication.Height;

        getDistortionStatus();
        setIsOSD();

        // On first launch getIsFrist is false, so the flag is stored and the cloud service is
        // switched on by default. Later launches restore the stored choice.
        if (PreferencesUtil.getIsFrist()) {
            switch_dv_cloud_service.setChecked(PreferencesUtil.getCloudService());
        } else {
            PreferencesUtil.setIsFrist(true);
            PreferencesUtil.setCloudService(true);
            switch_dv_cloud_service.setChecked(true);
        }

        //加载后台定位获取地址
        address = LocationUtil.getAddress();
        mAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.onekey_alpha);

        // On each entry the crash-detection switch is checked and the device is told to enable it,
        // whatever was set before.
        if (switch_dv_crash != null) {
            switch_dv_crash.setChecked(true);
            setCrash();
        }

        if (PreferencesUtil.getOpenPosition()) {
            switch_open_position.setChecked(true);
        } else {
            switch_open_position.setChecked(false);
        }

        setMode();
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // Both queries resync the buttons with what the device is already doing, such as a
        // recording or warning that began before the screen opened.
        getRecordState();
        getWarnState();
    }

    private void setMode() {
        // Reads the current video mode from the device. setMode(String) further down is the
        // overload that changes it.
        String url = "http://" + PathUtil.HOST + "/cgi-bin/hi3510/getvideomode.cgi?-act=get";
        ServiceManager.getMode(mActivity, url, new DataCallBack() {

            @Override
            public void requestSuccess(String result) throws Exception {
                // A reply containing SvrFuncResult is treated as an error and changes nothing.
                if (!result.contains("SvrFuncResult")) {
                    // Only the single character after the first '=' is read. A reply such as
                    // "mode=2" gives 2, the sport label. A value outside 0–3 leaves the label
                    // unchanged, and a non-digit makes parseInt throw out of the callback.
                    int index = result.indexOf("=");
                    String resultMode = result.substring(index + 1, index + 2);
                    int mode = Integer.parseInt(resultMode);

                    switch (mode) {
                        case 0:
                            //低速模式
                            tv_mode.setText(mResources.getText(R.string.low_speed_mode));
                            break;
                        case 1:
                            //常规模式
                            tv_mode.setText(mResources.getText(R.string.normal_mode));
                            break;

                        case 2:
                            //运动模式
                            tv_mode.setText(mResources.getText(R.string.sport_mode));
                            break;
                        case 3:
                            //雪地模式
                            tv_mode.setText(mResources.getText(R.string.snow_mode));
                            break;
                    }
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    /**
     * 加载播放库
     */
    private static boolean loadLibs() {
        if (sLoaded) return true;

        int sdk_version = Build.VERSION.SDK_INT;
        String phone_type = String.valueOf(Build.MODEL);

        if (LogUtils.DEBUG) {
            Log.e(TAG, "phone_type:" + phone_type);
        }

        System.loadLibrary("ffmpeg");
        if (sdk_version < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || sdk_version == 18) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "load libhi_camplayer_ffmpeg.so");
            }
            System.loadLibrary("hi_camplayer_ffmpeg");
        } else if (sdk_version < android.os.Build.VERSION_CODES.KITKAT) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "load libhi_camplayer_ics.so");
            }
            System.loadLibrary("hi_camplayer_ics");
        } else if (sdk_version < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "load libhi_camplayer_kitkat.so");
            }
            System.loadLibrary("hi_camplayer_kitkat");
        } else if (sdk_version < android.os.Build.VERSION_CODES.N) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "load libhi_camplayer_mediacodec.so");
            }
            System.loadLibrary("hi_camplayer_mediacodec");
        } else {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "load libhi_camplayer_mediacodec70.so");
            }
            System.loadLibrary("hi_camplayer_mediacodec70");
        }

        sLoaded = true;
        return sLoaded;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        warnFlag = false;
        // getFlag returns a boxed value; the null check keeps the unboxing below from throwing.
        if (event.getFlag() != null) {
            //warnflag的值来判断是不是已经发出一次预警触发,当warnflag的值为0表示未执行过预警触发,当warnflag的值为1表示执行过预警触发
            int code = event.getFlag();
            switch (code) {
                case 20:
                    warnflag = 1;
                    // Message 0 locks the settings and the record button and starts the blinking
                    // warning timer.
                    handler.sendEmptyMessage(0);
                    break;
                case 21:
                    warnflag = 0;
                    cancelDanger();
                    break;
                case 23:
                    recflag = 1;
                    setEnable(false);
                    mButtonWarning.setEnabled(true);
                    mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                    break;
                case 15:
                    // Acts only during a recording: it shows the warning dialog and then asks the
                    // device to stop, which also triggers the upload prompt.
                    if (recflag == 1) {
                        new android.app.AlertDialog.Builder(mActivity).setTitle(getString(R.string.hint))
                                .setMessage(getString(R.string.devicefragment_low_power_warn))
                                .setPositiveButton(getString(R.string.lable_ok), null)
                                .show();
                        stopDeviceRecord();
                    }

                    break;
                case 24:
                    recflag = 0;
                    setEnable(true);
                    mButtonWarning.setEnabled(true);
                    mButtonRecord.setBackgroundResource(R.drawable.vedio);
                    break;
                case 27:
                    mButtonTransmission.startAnimation(mAnimation);
                    setEnable(false);
                    mButtonWarning.setEnabled(false);
                    mButtonRecord.setEnabled(false);
                    mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                    break;
                case 29:
                    // Only when the auto-light preference is on. On Marshmallow and later, if the
                    // camera permission is missing, this asks for it once per autoLight toggle,
                    // and the shared listener then switches the flash. Otherwise the flash is
                    // turned on, if auto light is set and the flash is not already on.
                    if (PreferencesUtil.getAutoLightLinux()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!AndPermission.hasPermission(mActivity, Permission.CAMERA) && autoLight) {
                                autoLight = false;

                                AndPermission.with(mActivity)
                                        .requestCode(PermissionRequestCode.CAMERA)
                                        .permission(Permission.CAMERA)
                                        .rationale(rationaleListener)
                                        .callback(listener)
                                        .start();
                            } else {
                                if (PreferencesUtil.getAutoLight() && !mLightManager.isTurnOnFlash()) {
                                    mLightManager.turnOn();
                                }
                            }
                        } else {
                            if (PreferencesUtil.getAutoLight() && !mLightManager.isTurnOnFlash()) {
                                mLightManager.turnOn();
                            }
                        }
                    }
                    break;
                case 30:
                    // With the permission missing, this request's own callback turns the flash off
                    // in both branches, whatever isTurnOnFlash reports. With the permission
                    // present, or before Marshmallow, the flash is turned off only if it is on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!AndPermission.hasPermission(mActivity, Permission.CAMERA) && !autoLight) {
                            autoLight = true;

                            AndPermission.with(mActivity)
                                    .requestCode(PermissionRequestCode.CAMERA)
                                    .rationale(rationaleListener)
                                    .callback(new PermissionListener() {
                                        @Override
                                        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                                            if (requestCode == PermissionRequestCode.CAMERA) {
                                                if (mLightManager.isTurnOnFlash()) {
                                                    if (PreferencesUtil.getAutoLight()) {
                                                        mLightManager.turnOff();
                                                    }
                                                } else {
                                                    if (PreferencesUtil.getAutoLight()) {
                                                        mLightManager.turnOff();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                            if (requestCode == PermissionRequestCode.CAMERA) {
                                                if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                                                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_CAMERA)
                                                            .setTitle(R.string.hint)
                                                            .setMessage(R.string.no_camera_flash)
                                                            .setPositiveButton(R.string.to_setting)
                                                            .setNegativeButton(R.string.lable_cancel, null)
                                                            .show();
                                                }
                                            }
                                        }
                                    })
                                    .permission(Permission.CAMERA)
                                    .start();
                        } else {
                            if (mLightManager.isTurnOnFlash()) {
                                mLightManager.turnOff();
                            }
                        }
                    } else {
                        if (mLightManager.isTurnOnFlash()) {
                            mLightManager.turnOff();
                        }
                    }
                    break;
                case 44:
                    // Ends the one-key transmission blink. The settings and the record icon come
                    // back only if no recording is running, while both buttons are re-enabled in
                    // every case.
                    if (mAnimation != null) {
                        mAnimation.cancel();
                    }
                    if (recflag != 1) {//如果不在录的话就把录制按钮分亮
                        if (LogUtils.DEBUG) Log.e(TAG, "onMoonEvent: 还原");
                        setEnable(true);
                        mButtonRecord.setBackgroundResource(R.drawable.vedio);
                    }
                    mButtonWarning.setEnabled(true);
                    mButtonRecord.setEnabled(true);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoRotated(VideoRotatedEvent event) {
        // Expects "WIDTHxHEIGHT". A string with no 'x' gives a single element, so reading split[1]
        // throws; the elements themselves are never null.
        String s = event.getS();
        String[] split = s.split("x");
        int width = 0;
        int height = 0;
        if (split[0] != null) {
            width = Integer.parseInt(split[0]);
        }
        if (split[1] != null) {
            height = Integer.parseInt(split[1]);
        }

        rotateWidth = width;
        rotateHeight = height;
        ViewGroup.LayoutParams layoutParams = mMovieView.getLayoutParams();

        // Landscape preview: the height is 4/5 of the window width, so a 1080-wide window gives
        // 864. The buffer takes the window size and the bottom bar goes below the view with id
        // relative.
        if (width > height) {
            layoutParams.width = mWindowWidth;
            layoutParams.height = layoutParams.width * 4 / 5;
            mMovieView.setLayoutParams(layoutParams);
            ll_surfaceview.setPadding(0, 0, 0, 0);
            mMovieView.invalidate();

            mMovieView.getHolder().setFixedSize(mWindowWidth, mWindowHeight);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(mWindowWidth, ViewGroup.LayoutParams.FILL_PARENT);
            layoutParams1.addRule(RelativeLayout.BELOW, R.id.relative);
            ll_bottom.setLayoutParams(layoutParams1);

        } else {
            // Portrait preview: the height is 1.25 times the width, so 1080 gives 1350. The buffer
            // size is the window size swapped and the bottom bar is pinned to the parent's bottom.
            layoutParams.width = mWindowWidth;
            layoutParams.height = (int) (layoutParams.width * 1.25);
            mMovieView.setLayoutParams(layoutParams);
            ll_surfaceview.setPadding(0, 0, 0, 0);
            mMovieView.invalidate();

            mMovieView.getHolder().setFixedSize(mWindowHeight, mWindowWidth);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(mWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ll_bottom.setLayoutParams(layoutParams1);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                setEnable(false);
                startTimer();
                mButtonTransmission.setEnabled(false);
                mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                mButtonRecord.setEnabled(false);
                break;

            case 1:
                ToastUtil.show(R.string.upload_finish);
                restore();
                break;

            case 2:
                // Messages 2 and 3 arrive 500 ms apart from the startTimer task, which makes the
                // warning icon blink once a second.
                mButtonWarning.setBackgroundResource(R.drawable.warning2);
                break;

            case 3:
                mButtonWarning.setBackgroundResource(R.drawable.warn);
                break;

            case 4:

                break;

            case 6:
                cancelDanger();
                break;

            case 7:
                ToastUtil.show(R.string.disconnected);
                // Sent from onServiceEvent when the connection drops; it closes the whole
                // activity.
                mActivity.finish();
                break;

            case 8:
                break;

            case 5:
                // Acts only while warnFlag is true; it undoes the warning lock, stops the blink
                // and reports that the warning video upload failed.
                if (warnFlag) {
                    setEnable(true);
                    stopTimer();
                    ToastUtil.show(R.string.upload_warnvideo_fail);
                    mButtonWarning.setBackgroundResource(R.drawable.warn);
                    mButtonRecord.setBackgroundResource(R.drawable.vedio);
                }
                break;

            case 9:
                // Posted 12 s after a successful one-key transmission to ask the device whether
                // the trigger is still running.
                getWarnState();
                break;

            case PLAYER_START_ERR:
                // Retries at most once, then closes the activity; see repeatCreatePlayer.
                repeatCreatePlayer();
                if (LogUtils.DEBUG) Log.e(TAG, "handleMessage: " + "create player unsuccessfully, please try again!");
                break;

            case PLAYER_PLAY_ERR:
                if (null != mRecordThread) {
                    // recflag is still 1 here, so only the interrupt ends the record thread that
                    // stopRecord joins.
                    mRecordThread.interrupt();
                    stopRecord();
                }
                // The error text is put in the bundle under "MSG" by mPlayerListener.onError.
                Bundle bun = msg.getData();
                String Errstr = bun.getCharSequence("MSG").toString();
                if (LogUtils.DEBUG) Log.e(TAG, "handleMessage: Errstr =    " + Errstr);
                break;

            case PLAYER_ASR_CHANGE:
                updateSurfaceView();
                break;

            case PLAYER_ONPLAYED:
                if (LogUtils.DEBUG) Log.e(TAG, "handleMessage: PLAYER_ONPLAYED  ");
                break;
        }
    }

    private void cancelDanger() {
        // Ends the warning lock. The settings and record icon are restored only when no recording
        // is running, so a running recording keeps its locked state. The blink timer is always
        // stopped.
        if (recflag != 1) {
            setEnable(true);
            mButtonRecord.setBackgroundResource(R.drawable.vedio);
        }
        mButtonTransmission.setEnabled(true);
        mButtonRecord.setEnabled(true);
        stopTimer();
    }

    private void restore() {
        // Unlike cancelDanger, this restores the warning icon and the settings unconditionally and
        // cancels the transmission animation; it leaves the transmission button's enabled state
        // alone.
        mButtonWarning.setBackgroundResource(R.drawable.warn);
        setEnable(true);
        mButtonRecord.setBackgroundResource(R.drawable.vedio);
        if (mAnimation != null) {
            mAnimation.cancel();
        }
        mButtonRecord.setEnabled(true);
        stopTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Music stays muted from every start until onDestroy, which unmutes it; onStop does not.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        // onStop turns the flash off, so starting again turns it back on when both auto-light
        // preferences are set.
        if (!mLightManager.isTurnOnFlash()) {
            if (PreferencesUtil.getAutoLightLinux() && PreferencesUtil.getAutoLight()) {
                mLightManager.turnOn();
            }
        }

        setLogo();
    }

    private void setLogo() {
        // The language "zh" sends type 0 and any other language sends 1, so "en" gives "-type=1".
        // The reply is ignored.
        int logo = 0;

        String language = JudgeLanguageutil.getLanguage();
        if (language.equals("zh")) {
            logo = 0;
        } else {
            logo = 1;
        }

        final String url = PathUtil.getBasePath() + "setlanguageswitch.cgi?-act=set&-type=" + logo;
        ServiceManager.setLogo(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Reverses initView and onStart: events stop, the blink timer is cancelled and music is
        // unmuted. The service is unbound only if it actually connected.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopTimer();
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        if (myUploadService != null) {
            mActivity.unbindService(conn);
        }
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        if (LogUtils.DEBUG) Log.e(TAG, "onServiceEvent: ");
        String s = event.getEvent();

        switch (s) {
            case "FOREWARN":
                break;

            case "FOREWARN_LAST":
                break;

            case "DISCONNECTED":
                // 断开连接
                Message message = handler.obtainMessage(7);
                handler.sendMessage(message);
                if (mLightManager.isTurnOnFlash()) {
                    mLightManager.turnOff();
                }
                break;
        }
    }

    @Override
    protected void setListener() {
        /*
        * 设置 Button 监听
        * */
        mButtonWarning.setOnClickListener(this);
        mButtonRecord.setOnClickListener(this);
        tv_normal.setOnClickListener(this);
        tv_lowspeed.setOnClickListener(this);
        tv_sport.setOnClickListener(this);
        tv_snow.setOnClickListener(this);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#500C2C5D")));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tv_mode.setVisibility(View.VISIBLE);
            }
        });
        mButtonRecord.setOnTouchListener(new MyOnTouchListener());
        mButtonWarning.setOnTouchListener(new MyOnTouchListener());
        mButtonCamera.setOnTouchListener(new MyOnTouchListener());
        mButtonTransmission.setOnTouchListener(new MyOnTouchListener());
        mButtonCamera.setOnClickListener(this);
        mButtonTransmission.setOnClickListener(this);
        tv_mode.setOnClickListener(this);
        switch_open_position.setOnCheckedChangeListener(this);
        switch_dv_distortion.setOnCheckedChangeListener(this);
        switch_dv_cloud_service.setOnCheckedChangeListener(this);
        switch_dv_crash.setOnCheckedChangeListener(this);

        mCommonTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While recording, leaving goes through the stop-or-keep dialog; otherwise the
                // activity closes at once.
                if (recflag == 1) {
                    videoDialog();
                } else {
                    mActivity.finish();
                }
            }
        });

        BackPress();
        // One-element array so the anonymous listener can update it; it holds the time of the last
        // finger change or timed zoom request and drives the 500 ms repeat.
        final long[] timestamp = new long[1];
        mMovieView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                /**
                 * 如果正在录像或开启预警触发的话直接拦截手势事件
                 */
                if (recflag == 1 | warnflag == 1) {
                    // Consuming the event here also freezes number, olddist and the pinch midpoint
                    // until the lock ends.
                    return true;
                }
                // The mask removes the pointer index, so POINTER_DOWN and POINTER_UP match
                // whichever finger moves.
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        long currentTimeMillis = System.currentTimeMillis();
                        // Double tap works only once the stream is 1080 pixels or more on either
                        // side. lastClickTime is updated only inside this branch.
                        if (videoHeight >= 1080 || videoWidth >= 1080) {
                            if (currentTimeMillis - lastClickTime < 250) {
                                tv_mode.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams layoutParams = mMovieView.getLayoutParams();
                                int width;
                                int height;
                                if (rotateWidth == 0) {
                                    width = videoWidth;
                                } else {
                                    width = rotateWidth;
                                }
                                if (rotateHeight == 0) {
                                    height = videoHeight;
                                } else {
                                    height = rotateHeight;
                                }

                                // clickFlag true fits the whole frame to the window width. For a
                                // 1920x1080 frame in a 1080-wide window the height is
                                // 1080*1080/1920 = 607. A portrait frame uses the same formula, so
                                // 1080x1920 gives 1920.
                                if (clickFlag) {
                                    if (width > height) {
                                        mMovieView.getHolder().setFixedSize(videoWidth, videoHeight);
                                        layoutParams.width = mWindowWidth;
                                        layoutParams.height = (layoutParams.width * height) / width;
                                        ll_surfaceview.setPadding(0, 0, 0, 0);
                                        mMovieView.setLayoutParams(layoutParams);
                                        mMovieView.invalidate();
                                        tv_discribe.setVisibility(View.VISIBLE);
                                    } else {
                                        mMovieView.getHolder().setFixedSize(videoHeight, videoWidth);
                                        layoutParams.width = mWindowWidth;
                                        layoutParams.height = layoutParams.width * height / width;
                                        ll_surfaceview.setPadding(0, 0, 0, 0);
                                        mMovieView.setLayoutParams(layoutParams);
                                        mMovieView.invalidate();
                                    }
                                    clickFlag = false;
                                } else {
                                    // clickFlag false zooms in. Landscape sets the height to 4/5
                                    // of the window width (864 for 1080) and the width to 16/9 of
                                    // that (1536), which is wider than the window; the -100
                                    // padding shifts it left. Portrait returns to the 1.25 ratio.
                                    if (width > height) {
                                        mMovieView.getHolder().setFixedSize(mWindowWidth, mWindowHeight);
                                        layoutParams.height = mWindowWidth * 4 / 5;
                                        layoutParams.width = layoutParams.height * 16 / 9;
                                        ll_surfaceview.setPadding(-100, 0, 0, 0);
                                        mMovieView.setLayoutParams(layoutParams);
                                        mMovieView.invalidate();
                                        tv_discribe.setVisibility(View.GONE);
                                    } else {
                                        mMovieView.getHolder().setFixedSize(mWindowHeight, mWindowWidth);
                                        layoutParams.width = mWindowWidth;
                                        layoutParams.height = (int) (mWindowWidth * 1.25);
                                        ll_surfaceview.setPadding(0, 0, 0, 0);
                                        mMovieView.setLayoutParams(layoutParams);
                                        mMovieView.invalidate();
                                    }
                                    clickFlag = true;
                                }
                            }
                            lastClickTime = currentTimeMillis;
                        }
                        number = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        timestamp[0] = System.currentTimeMillis();
                        number++;
                        // Converts the finger midpoint from view pixels to video pixels: a
                        // midpoint at x 540 on a 1080-wide surface with a 1920-wide video gives
                        // 960. Before surfaceChanged has run, the divisor is 0.
                        x = (motionEvent.getX(0) + motionEvent.getX(1)) / 2 * videoWidth / surfaceViewWidth;
                        y = (motionEvent.getY(0) + motionEvent.getY(1)) / 2 * videoHeight / surfaceViewHeight;
                        olddist = distance(motionEvent);
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        countFlag = 0;
                        number -= 1;
                        break;

                    case MotionEvent.ACTION_UP:
                        timestamp[0] = System.currentTimeMillis();
                        number = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Two fingers must have moved more than 10 pixels from the starting
                        // distance; a spread sends zoom 1 and a pinch sends -1, so olddist 300 and
                        // newdist 320 give 1. The first request goes out at once, then repeats
                        // every 500 ms or more while the fingers stay past the dead zone.
                        if (number >= 2){
                            if (LogUtils.DEBUG)
                                Log.e(TAG, "run:currentThread =  " + Thread.currentThread());
                            newdist = distance(motionEvent);
                            if (LogUtils.DEBUG)
                                Log.e(TAG, "onTouch: newdist = " + newdist);
                            if (LogUtils.DEBUG)
                                Log.e(TAG, "onTouch: olddist = " + olddist);
                            if (Math.abs(newdist - olddist) > 10) {
                                int zoom = 0;
                                if (newdist - olddist > 0) {
                                    zoom = 1;
                                } else {
                                    zoom = -1;
                                }
                                if (LogUtils.DEBUG)
                                    Log.e(TAG, "onTouch: " + (System.currentTimeMillis() - timestamp[0]));
                                if (countFlag == 0) {
                                    countFlag = 1;
                                    videoScale(zoom);
                                }
                                long l = System.currentTimeMillis();
                                if (l - timestamp[0] > 500) {
                                    timestamp[0] = System.currentTimeMillis();
                                    videoScale(zoom);
                                }
                            }
                        }
                        break;
                }
                // Every touch is consumed, so the preview never passes gestures to its parent.
                return true;
            }
        });
    }

    private void videoScale(int zoom) {
        // x and y are floats, so the query carries values such as "-x=960.0&-y=540.0&-zoom=1". The
        // reply is only logged.
        String scaleUrl = PathUtil.getBasePath() + "setcrop.cgi?-act=set&-x=" + x + "&-y=" + y + "&-zoom=" + zoom;
        if (LogUtils.DEBUG) Log.e(TAG, "onTouch: scaleUrl = " + scaleUrl);
        ServiceManager.previewScale(mActivity, scaleUrl, new DataCallBack() {
            @Override
            public void requestFailure(int code) {
            }

            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: res = " + result);
            }
        });
    }

    private double distance(MotionEvent motionEvent) {
        // Straight-line distance between pointer 0 and pointer 1: offsets of 30 and 40 give 50.
        // Callers reach it only when at least two fingers are down.
        float x = motionEvent.getX(1) - motionEvent.getX(0);
        float y = motionEvent.getY(1) - motionEvent.getY(0);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * true means the next double tap fits the frame; false means it zooms. It starts true and each
     * double tap flips it.
     */
    private boolean clickFlag = true;
    private void videoDialog() {
        // Both buttons close the activity. OK first asks the device to stop and clears recflag;
        // Cancel leaves the device recording.
        new android.app.AlertDialog.Builder(mActivity).setMessage(getString(R.string.dvpreviewfragment_recoding_warn))
                .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopDeviceRecord();
                        ToastUtil.show(getString(R.string.dvpreviewfragment_out_recod));
                        recflag = 0;
                        mActivity.finish();
                    }
                }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtil.show(getString(R.string.dvpreviewfragment_out_recod_still));
                mActivity.finish();
            }
        }).show();
    }

    private void BackPress() {
        // The root view must be focusable and hold focus for its key listener to receive the back
        // key. Only back presses during a recording are consumed, and every other key returns
        // false for normal handling.
        if (rootView == null) {
            return;
        }
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && recflag == 1) {
                        videoDialog();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_button:
                // From idle, the work mode is set first and recording starts only after that
                // succeeds; while recording, the click stops it.
                if (recflag == 0) {
                    setRecordMode();
                } else if (recflag == 1) {
                    stopDeviceRecord();
                }
                break;

            case R.id.warning_button:
                // Only the reply is checked here: a reply naming an .MP4 sets warnflag. Button
                // locking happens through event 20 and getWarnState.
                final String warnUrl = PathUtil.getBasePath() + "triggerwarn.cgi";
                ServiceManager.warnStart(mActivity, warnUrl, new DataCallBack() {
                    @Override
                    public void requestSuccess(String result) throws Exception {
                        if (result.contains(".MP4")) {
                            warnflag = 1;
                        }
                    }

                    @Override
                    public void requestFailure(int code) {
                    }
                });
                break;

            case R.id.tv_mode:
                // The popup opens 30 pixels left of and 50 pixels above tv_mode's bottom-left
                // corner; tv_mode stays hidden until the popup closes.
                popupWindow.showAsDropDown(tv_mode, -30, -50);
                tv_mode.setVisibility(View.GONE);
                break;

            case R.id.onekey_transmission:
                final String url = PathUtil.getBasePath() + "triggeroneclickup.cgi";
                ServiceManager.oneKeyTransmission(mActivity, url, new DataCallBack() {
                    @Override
                    public void requestSuccess(String result) throws Exception {
                        // On success the buttons are locked and the blink starts, with no further
                        // reply from the device. Message 9, twelve seconds later, rereads the
                        // trigger state, and a state of 0 there undoes the lock.
                        if (result.contains("Success")) {
                            mButtonTransmission.startAnimation(mAnimation);
                            setEnable(false);
                            mButtonWarning.setEnabled(false);
                            mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(9);
                                }
                            }, 12 * 1000);
                        }
                    }

                    @Override
                    public void requestFailure(int code) {
                    }
                });

                break;

            case R.id.low_speed:
                // The label changes at once, without waiting for the reply; a failed request is
                // only logged, so the label can show a mode the device did not accept.
                setMode(PathUtil.getBasePath() + "setvideomode.cgi?-act=set&-type=0");
                tv_mode.setText(getString(R.string.low_speed_mode));
                tv_mode.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                break;

            case R.id.normal:
                setMode(PathUtil.getBasePath() + "setvideomode.cgi?-act=set&-type=1");
                tv_mode.setText(getString(R.string.normal_mode));
                tv_mode.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                break;

            case R.id.sport:
                setMode(PathUtil.getBasePath() + "setvideomode.cgi?-act=set&-type=2");
                tv_mode.setText(getString(R.string.sport_mode));
                tv_mode.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                break;

            case R.id.snow:
                setMode(PathUtil.getBasePath() + "setvideomode.cgi?-act=set&-type=3");
                tv_mode.setText(getString(R.string.snow_mode));
                tv_mode.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                break;

            case R.id.camera_button:
                // The camera button stays disabled until the capture and its thumbnail download end.
                mButtonCamera.setEnabled(false);
                if (!PreferencesUtil.getSilence()) {
                    // The shutter sound plays only when silence is off and the notification volume
                    // is above 0; the MediaPlayer releases itself when the sound ends.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                        MediaPlayer mp = MediaPlayer.create(mActivity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                        if (mp != null) {
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                }
                            });
                            mp.start();
                        }
                    }
                }
                // Writes a snapshot of the local preview to temp.jpg on a worker thread while
                // capture() asks the device for its own photo. savePicture later renames temp.jpg
                // once the device thumbnail has downloaded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String saveDir = PathUtil.getIpdvhero() + PathUtil.getDownloadPicture() + File.separator;

                        File file = new File(saveDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        try {
                            // A failed snapshot is only logged; savePicture then finds no temp.jpg
                            // and skips the rename.
                            player.snapJpegFile(saveDir + "temp" + ".jpg");
                        } catch (IOException e) {
                            if (LogUtils.DEBUG) Log.e(TAG, "run: eeeeee = " + e);
                        }

                    }
                }).start();
                capture();
                break;
        }
    }


    private void stopDeviceRecord() {
        // A reply naming an .LRV or .MP4 file counts as stopped; any other reply shows the
        // USB-connect toast.
        String stopRecordUrl = PathUtil.getBasePath() + "record.cgi?-cmd=stop";
        ServiceManager.stopRecord(mActivity, stopRecordUrl, new DataCallBack() {
            @Override
            public void requestSuccess(final String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: result1    " + result);
                if (result.contains(".LRV") || result.contains(".MP4")) {
                    // This also ends the record thread's loop. stopRecord then joins that thread
                    // on the calling thread, so it waits until the MP4 is finished and registered.
                    recflag = 0;
                    if (PreferencesUtil.getSaveToNative()) {
                        if (null != mRecordThread) {
                            stopRecord();
                        }
                    }
                    mButtonRecord.setBackgroundResource(R.drawable.vedio);
                    setEnable(true);
                    mButtonWarning.setEnabled(true);
                    int index = result.lastIndexOf("/");
                    int index2 = result.lastIndexOf(".");
                    final String title = result.substring(index + 1, index2);
                    final String s = title + ".MP4";

                    // Empty when this recording never went through saveVideo, for example with
                    // save-to-phone off; the stop time then names the file.
                    if (TextUtils.isEmpty(time)) {
                        time = TimeUtils.time("" + System.currentTimeMillis());
                    }

                    // For example, a reply ending in "A001.LRV" gives title "A001" and name
                    // "Hero-<time>-A001.MP4"; with save to phone on, the name of the file that
                    // PlayerRecordThread saved, "Hero-<time>.mp4".
                    final String name = PreferencesUtil.getSaveToNative() ? "Hero-" + time + ".mp4" : "Hero-" + time + "-" + s;
                    // Local path in the video download folder where the upload screen expects the
                    // file.
                    final String url = PathUtil.getIpdvhero() + PathUtil.getDownloadVideo() + File.separator + name;

                    /**
                     * 弹出提示框，用户可以选择是否上传
                     */
                    new android.app.AlertDialog.Builder(mActivity).setTitle(getString(R.string.video_upload))
                            .setMessage(getString(R.string.upload_to_cloud))
                            .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Upload opens only with the cloud service on; otherwise an
                                    // information dialog explains why it is unavailable.
                                    if (PreferencesUtil.getCloudService()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", title);
                                        bundle.putString("name", name);
                                        bundle.putString("url", url);
                                        if (PreferencesUtil.getOpenPosition()) {
                                            bundle.putString("address", address);
                                        }
                                        // Keeps the directory part of the device reply and puts
                                        // the .MP4 name after it, so ".../A001.LRV" becomes
                                        // ".../A001.MP4".
                                        bundle.putString("result", result.substring(0, result.lastIndexOf("/") + 1) + s);
                                        if (PreferencesUtil.getSaveToNative()) {
                                            bundle.putBoolean("flag", true);
                                        } else {
                                            bundle.putBoolean("flag", false);
                                        }

                                        OpenActivityUtil.openActivity(mActivity, bundle, UploadActivity.class);
                                    } else {
                                        new android.app.AlertDialog.Builder(mActivity)
                                                .setTitle(R.string.hint)
                                                .setMessage(R.string.recorder_video_upload_invisable)
                                                .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                } else {
                    ToastUtil.show(R.string.usb_connect);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    private void setRecordMode() {
        // Switches the device to work mode 20 first; record() runs after any successful reply,
        // whatever it contains.
        String recordModeUrl = PathUtil.getBasePath() + "setworkmode.cgi?-act=set&-workmode=20";
        ServiceManager.setRecordMode(mActivity, recordModeUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                record();
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    private void record() {
        String recordUrl = PathUtil.getBasePath() + "record.cgi?-cmd=start";
        ServiceManager.startRecord(mActivity, recordUrl, new DataCallBack() {
            @Override
            public void requestSuccess(final String result) throws Exception {
                // A reply naming an .LRV or .MP4 file means recording started. Other replies are
                // matched against three status texts, and anything else is ignored.
                if (result.contains(".LRV") || result.contains(".MP4")) {
                    int index = result.lastIndexOf("/");
                    int index2 = result.lastIndexOf(".");
                    videoName = result.substring(index + 1, index2);

                    mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                    // Set before saveVideo so that player.setRecordFlag receives 1 and the record
                    // thread's loop runs.
                    recflag = 1;
                    setEnable(false);
                    mButtonWarning.setEnabled(true);
                    // Cuts from after the last '/' to the first '.', so "/sd/A001.MP4" gives
                    // "A001".
                    final String name = result.substring(result.lastIndexOf("/") + 1, result.indexOf("."));
                    if (PreferencesUtil.getSaveToNative()) {
                        long avalible = MemoryInfo.getmem_UNUSED(mActivity);
                        // The unit of the threshold comes from MemoryInfo. Below it, OK saves
                        // anyway and Cancel records only on the device.
                        if (avalible < 200) {
                            new android.app.AlertDialog.Builder(mActivity).setTitle(getString(R.string.hint)).setMessage(getString(R.string.dvpreviewfragment_out_merry))
                                    .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    saveVideo(result, name);
                                                }
                                            }
                                    ).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        } else {
                            saveVideo(result, name);
                        }
                    }
                } else if (result.contains("NO_AVAILABLE")) {
                    ToastUtil.show(R.string.device_space_full);
                } else if (result.contains("LowPower&NoUsb")) {
                    ToastUtil.show(R.string.device_low_battery);
                } else if (result.contains("Usb Charge")) {
                    ToastUtil.show(R.string.usb_connect);
                }
            }

            @Override
            public void requestFailure(int code) {

            }
        });
    }

    private void saveVideo(String result, String name) {
        // Sets the shared timestamp used for this thumbnail, the thread's MP4 name and the later
        // upload name.
        time = TimeUtils.time("" + System.currentTimeMillis());
        String thmName = "Hero-" + time + ".THM";
        String saveDir = PathUtil.getIpdvhero() + PathUtil.getDownloadVideo() + File.separator;
        // Keeps the reply from "sd" up to and including the last dot and appends THM, so
        // ".../sd/x/A001.MP4" gives download path + "sd/x/A001.THM". A reply without "sd" makes
        // substring throw.
        String thmUrl = PathUtil.getDownloadPath() + result.substring(result.indexOf("sd"), result.lastIndexOf(".") + 1) + "THM";
        player.setRecordFlag(recflag);
        // A thread still running from earlier is reused rather than replaced.
        if (mRecordThread == null) {
            startVideoRecordThread();
        }

        if (LogUtils.DEBUG) {
            Log.e(TAG, "saveVideo: thmName = " + thmName);
        }

        // The download result is ignored; the .THM file is saved next to the MP4 under the same
        // timestamp.
        mDownloadManager.add(thmUrl, saveDir, thmName, new DownloadListner() {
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
        mDownloadManager.download(thmUrl);
    }

    private void capture() {
        final String captureUrl = PathUtil.getBasePath() + "photo.cgi?-type=0";
        ServiceManager.capture(mActivity, captureUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: result  " + result);
                // A reply naming a .JPG means the device took the photo. savePicture takes over,
                // and its download callbacks re-enable the camera button.
                if (result.contains(".JPG")) {
                    savePicture(result);
                    ViewGroup.LayoutParams layoutParams = surface_background.getLayoutParams();
                    layoutParams.width = mWindowWidth;
                    // Same 4:5 ratio as the landscape preview; hiding it 50 ms later gives a brief
                    // flash.
                    layoutParams.height = mWindowWidth * 4 / 5;
                    surface_background.setLayoutParams(layoutParams);
                    surface_background.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            surface_background.setVisibility(View.GONE);
                        }
                    },50);

                } else if (result.contains("NO_AVAILABLE_SPACE")) {
                    ToastUtil.show(R.string.device_space_full);
                } else if (result.contains("Usb Charge")) {
                    ToastUtil.show(R.string.usb_connect);
                }
                // For every reply that is not a photo the button comes back here, so it is never
                // left disabled.
                if (!result.contains(".JPG")) {
                    mButtonCamera.setEnabled(true);
                }
            }

            @Override
            public void requestFailure(int code) {
                mButtonCamera.setEnabled(true);
            }
        });
    }

    private void savePicture(String result) {
        // Without a player no snapshot could have been taken, so the button is released and
        // nothing is saved.
        if (null == player) {
            mButtonCamera.setEnabled(true);
            return;
        } else {
            String thumbUrl = PathUtil.getDownloadPath() + result.substring(result.indexOf("sd"), result.lastIndexOf(".") + 1) + "THM";
            String saveDir = PathUtil.getIpdvhero() + PathUtil.getDownloadPicture() + File.separator;
            // One timestamp names both the thumbnail and the final picture, so the pair share a
            // name.
            String stamp = TimeUtils.time("" + System.currentTimeMillis());
            final String thumName = "Hero-" + stamp + ".THM";
            final String finalName = "Hero-" + stamp + ".jpg";

            if (LogUtils.DEBUG) Log.e(TAG, "savePicture: thumName = " + thumName);
            if (LogUtils.DEBUG) Log.e(TAG, "savePicture: finalName = " + finalName);

            mDownloadManager.add(thumbUrl, saveDir, thumName, new DownloadListner() {
                @Override
                public void onFinished() {
                    File file2 = new File(saveDir, "temp" + ".jpg");
                    File dir = new File(saveDir, finalName);
                    boolean re = false;
                    re = file2.renameTo(dir);
                    // Retries the rename while temp.jpg still exists, so the callback waits until
                    // the snapshot thread's file can be moved. The loop ends with no picture if
                    // temp.jpg is missing.
                    while (!re && file2.exists()){
                        re = file2.renameTo(dir);
                    }

                    // Only Marshmallow and later insert the picture into MediaStore and send the
                    // scan broadcast.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                        ContentResolver contentResolver = mActivity.getContentResolver();
                        ContentValues contentValues = getImageContentValues(dir, System.currentTimeMillis());
                        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dir.getPath()))));//刷新手机相册
                    }
                    // Re-enables the camera button disabled in onClick.
                    mButtonCamera.setEnabled(true);
                    if (PreferencesUtil.getCloudService()) {
                        String path = dir.getPath();
                        String address = LocationUtil.getAddress();
                        if (LogUtils.DEBUG) Log.e(TAG, "onFinished: path = " + path);
                        // Needs the upload service to be connected by now; the path is the renamed
                        // picture and a new address is read for it.
                        myUploadService.upLoadPhotoForPhoneFile(null, path, PictureType.CAPTUREUPLOAD, address, PreferencesUtil.getPrivate());
                    }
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
                    mButtonCamera.setEnabled(true);
                }
            });
            mDownloadManager.download(thumbUrl);
        }
    }

    /**
     * Build a contentvalues object for an image to be saved
     *
     * @param file      the picture
     * @param dateTaken the date taken as System.currentTimeMillis()
     * @return the contentvalues object for the picture
     */
    private ContentValues getImageContentValues(File file, long dateTaken) {
        // All three date columns get the same milliseconds. SIZE is read from the file as it is
        // now, after the rename.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        return values;
    }


    /**
     * Cancels any running timer, then creates a new one. stopTimer cancels the one stored in the field.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        // Runs at once and then every 1000 ms: the alert icon, then 500 ms later on the timer
        // thread the normal icon. Both go through handler messages.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(2);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(3);
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // A cancelled Timer cannot be reused, which is why startTimer always makes a new one.
        // Cancelling twice does no harm.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void initMode() {
        // Creates the mode popup and its four option views; setListener and onClick depend on
        // these fields.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.popupwindow, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_normal = (TextView) view.findViewById(R.id.normal);
        tv_lowspeed = (TextView) view.findViewById(R.id.low_speed);
        tv_sport = (TextView) view.findViewById(R.id.sport);
        tv_snow = (TextView) view.findViewById(R.id.snow);
    }

    private void setMode(String url) {
        // Sends a mode change without waiting for the result; both outcomes are only logged.
        ServiceManager.setMode(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: 设置模式成功");
            }

            @Override
            public void requestFailure(int code) {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: 设置模式失败");
            }
        });
    }

    /**
     * 设置时间水印
     */
    private void setIsOSD() {
        // Turns the on-screen time on every time the view is built; the stored OSD flag is set
        // only on a Success reply.
        String showUrl = PathUtil.getBasePath() + "settimeosd.cgi?-act=set&-enable=1";
        ServiceManager.showTime(mActivity, showUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    PreferencesUtil.setOSD(true);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    /**
     * 启动播流录制线程
     */
    private void startVideoRecordThread() {
        // Must run after saveVideo has set time and recflag, because the thread reads both when it
        // starts.
        mRecordThread = new PlayerRecordThread();
        if (mRecordThread != null) {
            if (LogUtils.DEBUG) Log.e(TAG, "video record thread start");
            mRecordThread.start();
        }
    }

    private class PlayerRecordThread extends Thread {
        /**
         * Creates the folder and names the file "Hero-<time>.mp4", overwriting videoName. It then
         * pulls frames until recflag leaves 1 or the thread is interrupted. A negative return from
         * writeFrame2MP4File means no frame was written, so the loop sleeps 4 ms. The finished
         * file is added to MediaStore and scanned, and finishMP4File runs in finally whether or
         * not anything failed.
         */
        @Override
        public void run() {
            String saveDir = PathUtil.getIpdvhero() + PathUtil.getDownloadVideo() + File.separator;
            File file = new File(saveDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            videoName = "Hero-" + time + ".mp4";
            saveDir += videoName;

            if (LogUtils.DEBUG) Log.e(TAG, "run: saveDir = " + saveDir);
            try {
                player.createMP4File(saveDir);

                while ((recflag == 1) && !interrupted()) {
                    int ret = player.writeFrame2MP4File();
                    if (ret < 0) {
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The sleep cleared the interrupt: set it again so the loop ends.
                            interrupt();
                        }
                    }
                }

                File file1 = new File(saveDir);
                if (file1.exists()) {
                    ContentResolver contentResolver = mActivity.getContentResolver();
                    ContentValues contentValues = getVideoContentValues(mActivity, file1, System.currentTimeMillis());
                    contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                    mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file1)));
                }
            } catch (Exception e) {
                if (LogUtils.DEBUG) Log.e(TAG, "fail to open record video file!");
            } finally {
                try {
                    player.finishMP4File();
                } catch (Exception e) {
                    if (LogUtils.DEBUG) Log.e(TAG, "fail to close record video file!");
                }
            }
        }
    }

    /**
     * Build a contentvalues object for a video to be saved
     *
     * @param file      the video
     * @param dateTaken the date taken as System.currentTimeMillis()
     * @return the contentvalues object for the video
     */
    public ContentValues getVideoContentValues(Context context, File file, long dateTaken) {
        // The Images column constants name the same shared media columns that video rows use, so
        // this works for an MP4. The context parameter is not read.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");

        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        return values;
    }

    private void setEnable(boolean isEnable) {
        // Locks or unlocks the mode label and three switches; the cloud service switch is left
        // alone. Null checks let events call it before initView has found the views.
        if (tv_mode != null) {
            tv_mode.setEnabled(isEnable);
        }
        if (switch_open_position != null) {
            switch_open_position.setEnabled(isEnable);
        }
        if (switch_dv_crash != null) {
            switch_dv_crash.setEnabled(isEnable);
        }
        if (switch_dv_distortion != null) {
            switch_dv_distortion.setEnabled(isEnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only stores the last known video size again; setSurfaceSize ignores the call while
        // either dimension is 0.
        setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onStop has already turned the flash off by this point; here the camera is released and
        // the reference dropped.
        if (mLightManager != null) {
            mLightManager.closeCamera();
            mLightManager = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_open_position:
                // Position only changes the local preference; no device request is sent.
                if (isChecked) {
                    PreferencesUtil.setOpenPosition(true);
                } else {
                    PreferencesUtil.setOpenPosition(false);
                }
                break;

            case R.id.switch_dv_distortion:
                // The device is asked, and its reply sets the switch. Changing a switch from code
                // runs this listener again, so a failed enable flips the switch off and sends the
                // disable request.
                if (isChecked) {
                    setDistortion();
                } else {
                    setNoDistortion();
                }
                break;

            case R.id.switch_dv_cloud_service:
                if (isChecked) {
                    PreferencesUtil.setCloudService(true);
                } else {
                    // Turning cloud service off needs confirmation. Cancel checks the switch
                    // again, which runs this listener with true and stores true. A dialog closed
                    // by back leaves the switch off while the preference stays on.
                    new android.app.AlertDialog.Builder(mActivity).setTitle(R.string.hint)
                            .setMessage(R.string.close_cloud_service)
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesUtil.setCloudService(true);
                                    switch_dv_cloud_service.setChecked(true);
                                }
                            }).setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferencesUtil.setCloudService(false);
                            switch_dv_cloud_service.setChecked(false);
                        }
                    }).show();
                }
                break;

            case R.id.switch_dv_crash:
                if (isChecked) {
                    // Both crash dialogs cannot be cancelled and have only OK, so the device
                    // request always follows the switch change.
                    new android.app.AlertDialog.Builder(mActivity).setTitle(R.string.open_crash)
                            .setMessage(R.string.open_crash_detail)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setCrash();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    new android.app.AlertDialog.Builder(mActivity).setTitle(R.string.close_crash)
                            .setMessage(R.string.close_crash_detail)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setNoCrash();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;

        }
    }

    private void setNoCrash() {
        // Disables crash detection on the device. The reply changes no local state, so the switch
        // shows the requested value, not the device's.
        String crashUrl = PathUtil.getBasePath() + "setwarn.cgi?-act=set&-enable=0";
        ServiceManager.startCrash(mActivity, crashUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                }
            }

            @Override
            public void requestFailure(int code) {

            }
        });
    }

    private void setCrash() {
        String crashUrl = PathUtil.getBasePath() + "setwarn.cgi?-act=set&-enable=1";
        ServiceManager.startCrash(mActivity, crashUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                }
            }

            @Override
            public void requestFailure(int code) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Turns the flash off on every stop; onStart turns it back on when the auto-light
        // preferences allow.
        if (mLightManager.isTurnOnFlash()) {
            mLightManager.turnOff();
        }
    }

    private void getDistortionStatus() {
        String statusUrl = PathUtil.getBasePath() + "getldc.cgi?-act=get";
        ServiceManager.getDistortionStatus(mActivity, statusUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: 畸变校正 " + result);
                // "1" is checked before "0", so a reply containing both shows correction on; a
                // reply with neither leaves the switch alone.
                if (result.contains("1")) {
                    switch_dv_distortion.setChecked(true);
                } else if (result.contains("0")) {
                    switch_dv_distortion.setChecked(false);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    private void getWarnState() {
        String stateUrl = PathUtil.getBasePath() + "gettriggerstate.cgi";
        ServiceManager.getWarnState(mActivity, stateUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG)
                    Log.e(TAG, "requestSuccess: state = " + result.substring(result.lastIndexOf("=") + 1));

                // Reads the single digit after the first '='. 1 is an active warning: lock, and
                // start the blink only if warnflag was not already 1. 2 is a transmission in
                // progress. 0 is idle: cancel the blink and unlock unless recording.
                int index = result.indexOf("=");
                String state = result.substring(index + 1, index + 2);
                int recodState = Integer.parseInt(state);
                switch (recodState) {
                    case 1:
                        setEnable(false);
                        if (warnflag != 1) {
                            warnflag = 1;
                            startTimer();
                        }
                        mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                        mButtonRecord.setEnabled(false);
                        break;
                    case 2:
                        mButtonTransmission.startAnimation(mAnimation);
                        setEnable(false);
                        mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                        break;
                    case 0:
                        if (mAnimation != null) {
                            mAnimation.cancel();
                        }
                        stopTimer();
                        if (recflag != 1) {
                            setEnable(true);
                            mButtonRecord.setBackgroundResource(R.drawable.vedio);
                        }
                        break;
                }
            }

            @Override
            public void requestFailure(int code) {
                // If the device cannot answer, every control is unlocked, including the record and
                // transmission buttons.
                mAnimation.cancel();
                setEnable(true);
                mButtonRecord.setBackgroundResource(R.drawable.vedio);
                mButtonRecord.setEnabled(true);
                mButtonWarning.setEnabled(true);
                mButtonTransmission.setEnabled(true);
            }
        });
    }

    private void getRecordState() {
        String recordStateUrl = PathUtil.getBasePath() + "isrecording.cgi";
        ServiceManager.getRecordState(mActivity, recordStateUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (LogUtils.DEBUG) Log.e(TAG, "requestSuccess: result状态  " + result);
                // Any '1' anywhere in the reply counts as recording.
                if (result.contains("1")) {
                    recflag = 1;
                    setEnable(false);
                    mButtonWarning.setEnabled(true);
                    mButtonRecord.setBackgroundResource(R.drawable.stopvedio);
                } else {
                    recflag = 0;
                    mButtonRecord.setBackgroundResource(R.drawable.vedio);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    private void setDistortion() {
        // Sets the switch from the device's reply. A change runs onCheckedChanged again, which
        // sends the request that matches the new state.
        String distortionUrl = PathUtil.getBasePath() + "setldc.cgi?-act=set&-enable=1";
        ServiceManager.distortion(mActivity, distortionUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    switch_dv_distortion.setChecked(true);
                } else {
                    switch_dv_distortion.setChecked(false);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    private void setNoDistortion() {
        String distortionUrl = PathUtil.getBasePath() + "setldc.cgi?-act=set&-enable=0";
        ServiceManager.distortion(mActivity, distortionUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result.contains("Success")) {
                    switch_dv_distortion.setChecked(false);
                } else {
                    switch_dv_distortion.setChecked(true);
                }
            }

            @Override
            public void requestFailure(int code) {
            }
        });
    }

    /**
     * Last surface size from surfaceChanged; it converts pinch positions into video pixels.
     */
    private int surfaceViewWidth;
    private int surfaceViewHeight;

    /**
     * 记录视频尺寸和采样宽高比，尺寸为 0 时忽略
     *
     * @param width   frame width
     * @param height  frame height
     * @param sar_num sample aspect ratio numerator
     * @param sar_den sample aspect ratio denominator
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        // Either dimension being 0 leaves the stored size unchanged.
        if (width * height == 0)
            return;

        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
    }

    public void stopRecord() {
        // Joins the record thread, which only ends once recflag is no longer 1 (or it is
        // interrupted). Callers clear recflag or interrupt the thread first, then this call passes
        // recflag on to the player.
        if (null != mRecordThread) {
            joinThread(mRecordThread);
            mRecordThread = null;
        }

        // After a normal stop recflag is already 0; after an error or a lost surface it may still
        // be 1.
        player.setRecordFlag(recflag);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "stoprecord() end");
        }
    }

    private void joinThread(Thread thread) {
        // Waits with no timeout. If the waiting thread is interrupted, the error is only logged
        // and the method returns before the thread has ended.
        if (null != thread) {
            if (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "fail to join");
                    }
                }
            }
        }
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_dv_preview;
    }

    private ServiceConnection conn = new ServiceConnection() {
        // Registers this fragment for upload state callbacks and resumes uploads that were all
        // paused, clearing the pause state so it is not resumed again.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myUploadService = ((MyUploadService.MyBinder) service).getService();
            myUploadService.registerUploadStateListener(DvPreviewFragment.this);
            if (myUploadService.isPauseAll()){
                myUploadService.resumeAll();
                myUploadService.setPauseState(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myUploadService = null;
        }
    };

    private void bindService() {
        if (LogUtils.DEBUG) Log.e(TAG, "bindService: -------------------");
        Intent intent = new Intent(mActivity, MyUploadService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // conn.
        mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void uploadState(String url, ScanPhoneEntity entity, double per, MyUploadService.UploadState state) {

    }

    @Override
    public void noNet() {
        // Message 4 has an empty case in handleMessage, so the lost network causes no visible
        // change.
        handler.sendEmptyMessage(4);
    }

    /**
     * Shared camera permission callback used by event 29. Once the permission is granted it
     * toggles the flash to the opposite of its current state when auto light is set.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。

            // 这里的requestCode就是申请时设置的requestCode。
            // 和在onActivityResult()中的requestCode一样，用来区分多个不同的请求。
            if (requestCode == PermissionRequestCode.CAMERA) {
                if (mLightManager.isTurnOnFlash()) {
                    if (PreferencesUtil.getAutoLight()) {
                        mLightManager.turnOff();
                    }
                } else {
                    if (PreferencesUtil.getAutoLight()) {
                        mLightManager.turnOn();
                    }
                }
            }

        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            if (requestCode == PermissionRequestCode.CAMERA) {
                // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                    // 用默认的提示语。
                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_CAMERA)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.no_camera_flash)
                            .setPositiveButton(R.string.to_setting)
                            .setNegativeButton(R.string.lable_cancel, null)
                            .show();
                }
            }
        }
    };

    //Rationale, 翻译：合理，有理性的。
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            // Only request code CAMERA, the camera request used for the flash, gets the rationale
            // dialog.
            if (requestCode == PermissionRequestCode.CAMERA) {
                // 这里使用一个Dialog询问用户是否继续授权。
                AlertDialog.newBuilder(mActivity)
                        .setTitle(R.string.apply_camera_fail)
                        .setMessage(R.string.refuse_camera_right)
                        .setPositiveButton(R.string.again_apply, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 如果用户继续：
                                rationale.resume();
                            }
                        })
                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 如果用户中断：
                                rationale.cancel();
                            }
                        }).show();
            }
        }
    };


    /**
     * 根据视频宽高调整预览画面尺寸
     */
    private void updateSurfaceView() {
        // Sizes the preview from the player's frame size, returning early while either side is 0.
        // A 1920x1080 stream in a 1080-wide window gets 1080x864; a portrait stream gets 1080x1350
        // with the bottom bar pinned to the bottom. Streams of 1080 pixels or more also show the
        // mode label.
        if (LogUtils.DEBUG) Log.e(TAG, "update_surface_view");
        if (null != player) {

            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();

            if (videoWidth == 0 || videoHeight == 0) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = mMovieView.getLayoutParams();
            if (LogUtils.DEBUG)
                Log.e(TAG, "player video width : " + videoWidth + "   height:" + videoHeight);

            if (LogUtils.DEBUG) Log.e(TAG, "updateSurfaceView: mWindowWidth = " + mWindowWidth);
            if (LogUtils.DEBUG) Log.e(TAG, "updateSurfaceView: mWindowHeight = " + mWindowHeight);

            if (videoHeight >= 1080 || videoWidth >= 1080){
                tv_mode.setVisibility(View.VISIBLE);
            }

            if (videoWidth > videoHeight) {
                mMovieView.getHolder().setFixedSize(mWindowWidth, mWindowHeight);

                layoutParams.width = mWindowWidth;
                layoutParams.height = layoutParams.width * 4 / 5;
                mMovieView.setLayoutParams(layoutParams);
                mMovieView.invalidate();
            } else {
                mMovieView.getHolder().setFixedSize(mWindowHeight, mWindowWidth);
                layoutParams.width = mWindowWidth;
                layoutParams.height = (int) (mWindowWidth * 1.25);
                mMovieView.setLayoutParams(layoutParams);
                mMovieView.invalidate();

                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(mWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ll_bottom.setLayoutParams(layoutParams1);
            }
        }
    }

    private void handlePlayerStartErr() {
        // Reported through the handler so that repeatCreatePlayer runs from handleMessage and not
        // inside createPlayer's catch block.
        handler.sendEmptyMessage(PLAYER_START_ERR);
    }

    /**
     * Player message codes for the shared handler; they are separate from the EventBus flag
     * numbers even where the values match.
     */
    private static final int PLAYER_START_ERR = 29;
    private static final int PLAYER_PLAY_ERR = 30;
    private static final int PLAYER_ASR_CHANGE = 31;
    private static final int PLAYER_ONPLAYED = 37;
    private static final int PLAYER_ONPAUSED = 36;
    private static final int SEEK_BAR_SETVISIBLE = 33;

    /**
     * Turns every player callback into a handler message code; buffering updates are ignored.
     */
    private HiCamPlayer.HiCamPlayerStateListener mPlayerListener = new HiCamPlayer.HiCamPlayerStateListener() {
        @Override
        public void onStateChange(HiCamPlayer mp, HiCamPlayer.HiCamPlayerState curstate) {

            if (LogUtils.DEBUG) Log.e(TAG, "onStateChange curstate: " + curstate);
            if (curstate == HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PAUSE)
                handler.sendEmptyMessage(PLAYER_ONPAUSED);
            else if (curstate == HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PLAY)
                handler.sendEmptyMessage(PLAYER_ONPLAYED);
        }

        @Override
        public void onFinish(HiCamPlayer mp) {
            if (LogUtils.DEBUG) Log.e(TAG, "onFinish");
            handler.sendEmptyMessage(SEEK_BAR_SETVISIBLE);
        }

        @Override
        public void onError(HiCamPlayer mp, String Errstr, int Errcode) {
            Bundle bundle = new Bundle();
            Message msg = new Message();
            msg.what = PLAYER_PLAY_ERR;
            bundle.putCharSequence("MSG", Errstr);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onASRChange(HiCamPlayer mp) {
            handler.sendEmptyMessage(PLAYER_ASR_CHANGE);

        }

        @Override
        public void onBufferingUpdate(HiCamPlayer mp, int percent) {

        }
    };

    int num = 0;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (LogUtils.DEBUG) Log.e(TAG, "surfaceCreated");
        // The holder is kept so that repeatCreatePlayer can retry with the same surface.
        this.mHolder = holder;
        createPlayer(holder);
    }

    /**
     * Counts start retries: 0 allows one new attempt, and a second failure closes the activity
     * without a toast. The toast appears only if a third failure arrives.
     */
    private int loopCount = 0;

    private void createPlayer(SurfaceHolder holder) {
        // Does nothing while a player exists. The display, listener, pixel format and data source
        // are set before prepare and start. Any exception releases the partial player, sets it to
        // null and reports PLAYER_START_ERR.
        try {
            if (null == player) {
                if (LogUtils.DEBUG) Log.e(TAG, "surfaceCreated: mfilePath    " + mfilePath);
                player = new HiCamPlayer();
                player.setDisplay(holder);
                player.setHiCamPlayerListener(mPlayerListener);
                mMovieView.getHolder().setFormat(PixelFormat.RGB_565);
                player.setDataSource(mfilePath);
                player.prepare();

                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != player) {
                player.release();
                player = null;
            }
            handlePlayerStartErr();
            if (LogUtils.DEBUG) Log.e(TAG, "createPlayer: Exception");
        }
    }

    private void repeatCreatePlayer() {
        if (loopCount == 0) {
            loopCount = 1;
            Log.e(TAG, "repeatCreatePlayer: loop = " + loopCount);
            createPlayer(mHolder);
        } else if (loopCount == 1) {
            loopCount = 2;
            Log.e(TAG, "repeatCreatePlayer: loop = " + loopCount);
            mActivity.finish();
        } else if (loopCount == 2) {
            ToastUtil.show(R.string.dv_preview_failed);
            Log.e(TAG, "repeatCreatePlayer: loop = " + loopCount);
            mActivity.finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (LogUtils.DEBUG)
            Log.e(TAG, "surfaceChanged formate : " + format + " w =  " + w + " h =  " + h);

        // Stored for the pinch mapping in the touch listener.
        surfaceViewWidth = w;
        surfaceViewHeight = h;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (LogUtils.DEBUG) Log.e(TAG, "surfaceDestroyed");
        // The player is released and nulled here. Everything that uses player afterwards, such as
        // snapshots and recording, needs a surface to exist. A save-to-phone recording writes
        // through the player, so its thread is ended first, as on a player error.
        if (null != player) {
            if (null != mRecordThread) {
                mRecordThread.interrupt();
                stopRecord();
            }
            // Reset comes before release; after this, savePicture and the camera snapshot find no
            // player.
            player.reset();
            player.release();
            player = null;
        }
    }
}

/*
 * Gathers the app's shared constants in three groups: integer codes for login methods, integer
 * codes for permission requests, and broadcast action strings for update, upload, refresh, network
 * and firmware events. The integer groups overlap in value: PHONE_LOGIN and APP_PRODUCT are both
 * 0, and WECHAT_LOGIN and PERMISSION_STORAGE are both 1. An integer therefore only has meaning
 * together with the group it was taken from.
 */
package com.elmeto.ipdvhero.utils;

public class ConstantPool {
    /**
     * 微信登录
     */
    public static final int WECHAT_LOGIN = 1;
    /**
     * QQ登录
     */
    public static final int QQ_LOGIN = 2;
    /**
     * 新浪
     */
    public static final int SINA_LOGIN = 3;
    /**
     * 邮箱登录
     */
    public static final int EMAIL_LOGIN = 4;
    /**
     * facebook登录
     */
    public static final int FACEBOOK_LOGIN = 5;
    /**
     * Twitter登录
     */
    public static final int TWITTER_LOGIN = 6;
    /**
     * AppId
     */
    public static final String APPID = "YOUR_WECHAT_APP_ID";
    /**
     * 手机登陆
     */
    public static final int PHONE_LOGIN = 0;
    /**
     * 正式版
     */
    public static final int APP_PRODUCT = 0;
    /**
     * 用户权限
     */
    public static final int PERMISSION_STORAGE = 1;
    /**
     * The permission codes in use are 1 to 5 and 7, so a new permission code needs a value not
     * already in this list to stay distinguishable from the others.
     */
    public static final int PERMISSION_OVERLAY = 0x02;
    public static final int PERMISSION_BOOTSTRAP_MANAGEMENT = 0x03;
    public static final int PERMISSION_LOCATION = 0x04;
    public static final int PERMISSION_MODIFY_PHONE_SETTINGS = 0x05;
    public static final int PERMISSION_GPS = 0x07;
    // App 禁止静默升级
    public static final String FORCE_UPDATE_ACTION = "com.elmeto.video.download.forceUpdate";
    // App更新，静默升级
    public static final String APP_UPDATE_ACTION = "com.elmeto.ipdvhero.videoinfo.app.update";
    // 固件升级更新，静默升级
    public static final String FIRMWARE_UPDATE_ACTION = "com.elmeto.ipdvhero.videoinfo.firmware.update";
    // 用户Wi-Fi 接入
    public static final String APP_WIFI_COMING = "com.elmeto.ipdvhero.videoinfo.app.wifi.coming";
    // 一键传输
    public static final String ONE_KEY_TRANSMITION = "com.elmeto.video.oneKey.transmission";
    // 拍摄视频下载
    public static final String VIDEO_DOWNLOAD_UPLOAD_ACTION = "com.elmeto.video.download.upload";
    // 拍摄视频上传成功
    public static final String VIDEO_UPLOAD_ACTION = "com.elmeto.video.upload";
    // 拍摄预警开始前图片上传
    public static final String WARN_PICTURE_UPLOAD_FIRST = "com.elmeto.video.warn.picture.upload.first";
    // 拍摄预警结束后图片上传
    public static final String WARN_PICTURE_UPLOAD_LAST = "com.elmeto.video.warn.picture.upload.last";
    // 拍摄的视频的详情需要更新
    public static final String ACTIONS_VIDEOINFO_JOURNALFRAG = "com.elmeto.ipdvhero.videoinfo.journalfrag.referesh.video";
    // 写信界面刷新
    public static final String LETTER_ACTIVITY_UPDATE = "com.elmeto.ipdvhero.videoinfo.letter_activity_update";
    // 日志上传界面刷新
    public static final String REFRESH_JOURNAL_UI = "com.elmeto.ipdvhero.videoinfo.upload.journal.ui";
    // 网络状态监听
    public static final String APP_NET_STATUS = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Like APP_NET_STATUS, these two are Android's own system broadcast actions for Wi-Fi state
     * and network state changes, so the strings must match the platform's exactly rather than
     * follow the app's naming.
     */
    public static final String APP_NET_STATUS_1 = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String APP_NET_STATUS_2 = "android.net.wifi.STATE_CHANGE";
    // 固件升级
    public static final String DEVICE_UPGRADLE_UI = "com.elmeto.ipdvhero.device.update.ui";
    /**
     * Differs from DEVICE_UPGRADLE_UI only by the trailing .ui segment; the two are separate
     * actions, and a filter on one does not match the other.
     */
    public static final String DEVICE_UPGRADLE = "com.elmeto.ipdvhero.device.update";
}

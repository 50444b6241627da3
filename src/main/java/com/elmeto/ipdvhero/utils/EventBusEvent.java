/*
 * Wraps one event for an event bus: a string key naming what happened, plus an optional extra
 * payload and an optional second argument, both typed as Object so receivers must cast them. Most
 * of the class is a catalog of keys; some values repeat their constant name, others are dotted
 * names, and no two share a value, so each key is distinguishable by its string. The one-argument
 * constructor delegates to the two-argument one, and only the three-argument constructor sets the
 * second argument.
 */
package com.elmeto.ipdvhero.utils;

public class EventBusEvent {
    /**
     * 通知APP退出
     */
    public static final String EXIT               = "EXIT";
    /**
     * 通知DV连接状态变化
     */
    public static final String CONNECT_FAILED     = "CONNECT_FAILED";
    /**
     * Further connection-state keys; their values equal their names, so string comparisons and
     * logs see exactly these words.
     */
    public static final String CONNECTED          = "CONNECTED";
    public static final String RECONNECTING       = "RECONNECTING";
    public static final String DISCONNECTED       = "DISCONNECTED";
    public static final String WIFI_STATE_CHANGED = "WIFI_STATE_CHANGED";
    /**
     * 连接断开，需要重新扫描
     */
    public static final String AP_COMPLETE        = "AP_COMPLETE";
    /**
     * Wi-Fi名称和密码接收完成
     */
    public static final String DV_IP_RECEIVED     = "DV_IP_RECEIVED";
    /**
     * 一键传输和浏览
     */
    public static final String ONE_KEY_TRANSMISSION = "ONE_KEY_TRANSMISSION";
    public static final String JOURNAL_DELETE_PLAYER_REFRESH = "JOURNAL_DELETE_PLAYER_REFRESH";
    /**
     * 动态点赞时需要刷新
     */
    public static final String LIKE_VIDEO_NEED_REFRESH = "LIKE_VIDEO_NEED_REFRESH";
    /**
     * 动态评论时需要刷新
     */
    public static final String COMMENT_VIDEO_NEED_REFRESH = "COMMENT_VIDEO_NEED_REFRESH";
    /**
     * 删除动态评论时需要刷新
     */
    public static final String DELETE_COMMENT_VIDEO_NEED_REFRESH = "DELETE_COMMENT_VIDEO_NEED_REFRESH";
    /**
     * 好友未删除且屏蔽后，需要刷新
     */
    public static final String SHIELD_NEED_REFRESH="SHIELD_NEED_REFRESH";
    /**
     * 同意添加好友,需要加载更多
     */
    public static final String NEED_LOAD_MORE="NEED_LOAD_MORE";
    /**
     * 好友屏蔽取消后刷新列表
     */
    public static final String CANCEL_SHIELD_NEED_REFRESH="CANCEL_SHIELD_NEED_REFRESH";
    /**
     * 新好友点击后需要刷新
     */
    public static final String FRIENDFRAGMENT_NEED_REFRESH="com.elmeto.ipdvhero.friend.add.delete";
    /**
     * 视频上传到OBS成功后刷新日志列表
     */
    public static final String JOURNALFRAGMENT_NEED_REFRESH="com.elmeto.ipdvhero.phonefile.upload.video";
    /**
     * 图片上传到网明后刷新日志列表
     */
    public static final String PICFRAGMENT_NEED_REFRESH="com.elmeto.ipdvhero.phonefile.upload.picture";
    /**
     * 触发点击X
     */
    public static final String CLICK_X_SEND = "com.elmeto.ipdvhero.myrelativelayout.click.x";
    /**
     * 屏蔽图片对应的图片踪迹需要刷新
     */
    public static final String SHIELD_PICTURE_TRACK_NEED_REFRESH = "com.elmeto.nightpro.shield.picture.track.refresh";

    //其他个人刷新广播，视频播放界面
    public static final String SHIELD_VIDEO_PLAYER_REFRESH = "com.elmeto.ipdvhero.shield.video.player.refresh";

    //点击其他个人视频屏蔽过后的刷新的广播
    public static final String SHIELD_VIDEO_FRIEND_REFRESH = "com.elmeto.ipdvhero.shield.video.friend.refresh";

    //点击其他个人刷新广播，视频播放界面
    public static final String SHIELD_USER_PLAYER_REFRESH = "com.elmeto.ipdvhero.shield.user.player.refresh";
    //点击其他个人视频屏蔽过后的刷新的广播
    public static final String SHIELD_USER_FRIEND_REFRESH = "com.elmeto.ipdvhero.shield.user.friend.refresh";
    //点击其他个人视频屏蔽过后的刷新的广播
    public static final String SHIELD_USER_TRACK_POST = "com.elmeto.ipdvhero.shield.user.track.post";
    //系统通知服务器删除了该条视频
    public static final String VIDEO_NOT_EXIST="com.elmeto.ipdvhero.videoinfo.video.noexist";
    /**
     * Picture counterpart of VIDEO_NOT_EXIST; the two values differ, so each needs its own check.
     */
    public static final String PICTURE_NOT_EXIST="com.elmeto.ipdvhero.picinfo.picture.noexist";
    //在OtherVideoFragment需要跳转到视频滚动查看的用户地址更改了，刷新一下。
    public static final String OTHERVIDEOFRAGMENT_USERNAME_COMING="OTHERVIDEOFRAGMENT_USERNAME_COMING";
    //视频界面删除我的动态视频之后需要刷新用户信息界面的粉丝数和动态数
    public static final String VIDEOINFOFRAGMENT_DEL_MY_VIDEO_REFRESH="VIDEOINFOFRAGMENT_DEL_MY_VIDEO_REFRESH";
    //MainActivity销毁
    public static final String MAIN_ACTIVITY_DESTROY="com.elmeto.ipdvhero.mainactivity.destroy";
    /**
     * 关闭程序提示
     */
    public static final String APP_CLOSE = "APP_CLOSE";
    /**
     * 更新用户信息
     */
    public static final String UPDATE_USERINFO_SUCCESS = "UPDATE_USERINFO_SUCCESS";

    /**
     * 删除图片信息页面的图片,刷新图片列表的广播
     */
    public static final String DELETE_PICTURE_NEED_REFRESH = "com.elmeto.ipdvhero.pictureinfo.delete.picture";

    public static final String REMARK_NEED_REFRESH = "REMARK_NEED_REFRESH";// 评论

    //语音评论标点点赞刷新
    public static final String PICTURE_LIKE_NEED_REFRESH = "com.elmeto.ipdvhero.picture.like.need.refresh";
    /**
     * Comment counterpart of PICTURE_LIKE_NEED_REFRESH, sharing its dotted prefix and differing
     * only in the last segments.
     */
    public static final String PICTURE_COMMENT_NEED_REFRESH = "com.elmeto.ipdvhero.picture.comment.need.refresh";

    // 有听者，刷新已听人数，点击事件
    // 赶紧来听吧信息推送,通过此广播取消通知
    public static final String MESSAGE_COMMING = "com.elmeto.ipdvhero.jpush.message.come";
    // 好友申请信息推送通知，刷新好友列表
    public static final String REFRESH_OTHER_FRAGMENT = "com.elmeto.ipdvhero.jpush.friend.receive";

    //退出登录清空未读消息
    public static final String CLEAR_MSG_FRIEND = "CLEAR_MSG_FRIEND";//清除RedTextView对应的消息
    /**
     * Each of the three CLEAR_MSG keys carries its own category name, so clearing one category
     * needs its specific key.
     */
    public static final String CLEAR_MSG_COMMENT = "CLEAR_MSG_COMMENT";//清除RedTextView对应的消息
    public static final String CLEAR_MSG_SYSTEM = "CLEAR_MSG_SYSTEM";//清除RedTextView对应的消息

    // DV报警或主动抓拍
    public static final String FOREWARN = "FOREWARN";
    /**
     * These are three distinct keys for this alarm-or-capture group; FOREWARN_LAST is a separate
     * value, not a variant that matches FOREWARN.
     */
    public static final String FOREWARN_LAST = "FOREWARN_LAST";
    public static final String WARN_CAPTURE = "WARN_CAPTURE";

    /**
     * 头像上传成功的广播通知
     */
    public static final String HEAD_PHOTO_UPLOAD_SUCCESS="HEAD_PHOTO_UPLOAD_SUCCESS";

    //facebook的access_token过期了
    public static final String FACEBOOK_TOKEN_EXPIRES="FACEBOOK_TOKEN_EXPIRES";

    /**
     * Edit-state keys: one for the initial state and one each for a click in the video list and in
     * the picture list, all sharing the same dotted prefix.
     */
    public static final String JOURNAL_CLICK_EDIT_INIT = "com.elmeto.ipdvhero.edit.status.init";
    public static final String JOURNAL_CLICK_EDIT_VIDEO = "com.elmeto.ipdvhero.video.edit.status.click";
    public static final String JOURNAL_CLICK_EDIT_PICTURE = "com.elmeto.ipdvhero.picture.edit.status.click";

    public static final String JOURNAL_DELETEVIDS_SUCCESS = "com.elmeto.ipdvhero.videos.delete";
    public static final String REDOWNLOAD_UPDATEPK = "REDOWNLOAD_UPDATEPK";//重新下载更新包
	//升级版本服务器报错，还是继续升级
	public static final String UPDATE_VERSION_NET_ERROR = "UPDATE_VERSION_NET_ERROR";

    public static final String SHUT_DOWN_DV = "SHUT_DOWN_DV";
    public static final String SHUT_DOWN_WIFI = "SHUT_DOWN_WIFI";
    /**
     * The value matches the identifier letter for letter, so code that compares raw strings must
     * use this exact spelling.
     */
    public static final String UPDATE_HERO_SUCCRSS = "UPDATE_HERO_SUCCRSS";
    public static final String LOWER_POWER_TURN_OFF = "LOWER_POWER_TURN_OFF";
    public static final String DV_UPGRADE_FAILED = "DV_UPGRADE_FAILED";

    /**
     * Key of this event; every constructor sets it, to null if the caller passes null.
     */
    private String mEvent;
    /**
     * Payload; null when the event is built with the one-argument constructor.
     */
    private Object mExtra;
    /**
     * Second payload; stays null unless the three-argument constructor is used.
     */
    private Object mArg;

    /**
     * Passes null as the extra, leaving both payloads null.
     */
    public EventBusEvent(String event) {
        this(event, null);
    }

    public EventBusEvent(String event, Object extra) {
        mEvent = event;
        mExtra = extra;
    }

    /**
     * Assigns all three fields directly instead of delegating, so a change to the two-argument
     * constructor does not reach this one.
     */
    public EventBusEvent(String event, Object extra, Object arg) {
        mEvent = event;
        mExtra = extra;
        mArg = arg;
    }

    public String getEvent() {
        return mEvent;
    }

    public Object getExtra() {
        return mExtra;
    }
    /**
     * Returns the stored reference as is, with no copy; null for events created with one or two
     * arguments.
     */
    public Object getmArg() {
        return mArg;
    }
}

/*
 * Turns JPush custom messages into EventBus events, stored new-message text and either a
 * lock-screen activity or a local notification, and cancels those notifications again on request.
 * onReceive parses the message's extra JSON and branches on its numeric "type". It stores the text
 * through PreferencesUtil and posts a "jpush.message.come" event, then calls jumpActivityIfLocked
 * when PhoneUntil.isLocked is set and defaultNotify otherwise. defaultNotify draws an id from
 * createNotifyID and records it against msgID in the static mid_notifyID map and notifyIDSet. A
 * refresh broadcast cancels one notification by mid, and the CLEAR_MSG_* events cancel all tracked
 * ones.
 */
package com.obsalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器，处理 JPush 自定义消息并弹出本地通知
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";
    /**
     * Assigned at the start of onReceive; onServiceEvent and defaultNotify use it, so on a given
     * instance it is set only after that instance has handled a broadcast with a non-null action.
     */
    private NotificationManager messageNotificationManager = null;
    /**
     * Application context taken in the constructor and used for strings, broadcasts, activity
     * starts and notifications, instead of the context passed to onReceive.
     */
    private Context mContext = null;
    /**
     * Maps a push message id ("mid") to the local notification id posted for it, so that a later
     * refresh broadcast can cancel exactly that notification. It is static and shared by all
     * receiver instances, as is notifyIDSet.
     */
    private static Map<String, Integer> mid_notifyID = new HashMap<>();
    /**
     * Notification ids currently reserved, each in 0..999; createNotifyID adds to it, while a
     * refresh broadcast or a CLEAR_MSG_* event removes ids.
     */
    private static Set<Integer> notifyIDSet = new HashSet<>();
    /**
     * Set once the first receiver instance has registered with EventBus.
     */
    private static boolean eventBusRegistered = false;
    /**
     * The "mid" of the message being handled; each notifying branch of onReceive sets it before
     * calling defaultNotify, which uses it as the key into mid_notifyID, so it must be set first.
     */
    private String msgID;

    /**
     * Values of the "type" field in the push JSON; NotifyClickReceiver reuses them to choose which
     * activity a clicked notification opens.
     */
    public static final int FRIENDASK = 1, FRIENDRESPOND = 2, VIDEOCOMMENT = 3, PICTURECOMMENT = 4, LETTER = 5, SYSTEM = 6,LIKEVIDEO = 9,LIKEPHOTO = 10;

    /**
     * Registers the first instance with the default EventBus so the CLEAR_MSG_* events reach
     * onServiceEvent. Later instances are not registered; the shared notifyIDSet covers them.
     */
    public MyReceiver() {
        mContext = MainApplication.getContext();
        // isRegistered is checked as well because EventBus throws when the same subscriber is
        // registered twice.
        if (!eventBusRegistered && !EventBus.getDefault().isRegistered(this)) {
            eventBusRegistered = true;
            EventBus.getDefault().register(this);
        }
    }


    /**
     * 生成本地Notify IDs
     */
    private int createNotifyID() {
        int notifyId = new Random().nextInt(1000);
        // add returns true only when the value was not yet in the set, so a true result means the
        // id is free; for example, if 42 is already reserved, add(42) returns false and another
        // number is drawn.
        boolean isEmpty = notifyIDSet.add(notifyId);
        if (isEmpty) {
            return notifyId;
        } else {
            //如果有重复 ，重新生成
            return createNotifyID();
        }
    }


    /**
     * The three CLEAR_MSG_* events cancel every notification the receivers have posted. All other
     * events are ignored.
     */
    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        String msgType = event.getEvent();
        switch (msgType) {
            case "CLEAR_MSG_FRIEND":
            case "CLEAR_MSG_COMMENT":
            case "CLEAR_MSG_SYSTEM":
                // Cancels through the manager set by this instance's last onReceive, since only
                // the first instance is subscribed.
                for (int notifyID : notifyIDSet) {
                    messageNotificationManager.cancel(notifyID);
                }
                // Emptying the set makes all ids available to createNotifyID again.
                notifyIDSet.clear();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action carries nothing this receiver handles.
        if (action == null) {
            return;
        }
        messageNotificationManager = (NotificationManager) MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The two JPush notification actions are accepted but do nothing; only the refresh action
        // and custom messages lead to work.
        if (action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED") || action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")) {
            //这两个动作不做处理
        } else if (action.equals("com.ipdvhero.refresh.notify")) {
            //取消该 mid 对应的通知
            String mid = intent.getStringExtra("mid");
            // Only mids recorded by defaultNotify are known, and any other mid is ignored.
            // Removing the id from notifyIDSet frees it for reuse, and removing the map entry
            // stops a second refresh for the same mid from cancelling a reused id.
            if (mid_notifyID.containsKey(mid)) {
                messageNotificationManager.cancel(mid_notifyID.get(mid));
                notifyIDSet.remove(mid_notifyID.get(mid));
                mid_notifyID.remove(mid);
            }
        } else if (action.equals(JPushInterface.ACTION_MESSAGE_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // The custom payload is a JSON string in EXTRA_EXTRA; text that is not valid JSON
            // makes the JSONObject constructor throw JSONException, which the catch below only
            // prints.
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            if (LogUtils.DEBUG) {
                Log.e(TAG, "onReceive: extra = " + extra);
            }
            // The incoming bundle is no longer needed once extra is read; the variable is reused
            // for the extras handed to the lock-screen activity or kept in the notification's
            // click intent.
            bundle = new Bundle();
            long time = System.currentTimeMillis();
            Date nowTime = new Date(time);
            // Receive time as month-day hours:minutes:seconds, stored alongside each new-message
            // text.
            SimpleDateFormat sdFormatter = new SimpleDateFormat("MM-dd HH:mm:ss");
            String receiveDate = sdFormatter.format(nowTime);
            try {
                JSONObject jsonObject = new JSONObject(extra);
                int type = Integer.parseInt(jsonObject.getString("type"));
                // The red-dot type is set before the per-type checks, so it changes even when a
                // branch below returns because the stored user id is empty.
                AppRedDotUtil.getInstance().setMsgType(type);
                String name = jsonObject.getString("name");
                String user = PreferencesUtil.getUserId();
                // Every case except LETTER returns when the stored user id is empty; otherwise it
                // builds "name + localized text", stores it, posts the EventBus event and shows
                // it.
                switch (type) {
                    case FRIENDASK:
                        if(user.equals("")){
                            return;
                        }
                        msgID = jsonObject.getString("mid");
                        String askFriend = name + mContext.getString(R.string.ask_friend);
                        PreferencesUtil.setNewMessage(type, receiveDate, askFriend);
                        // Posted after setNewMessage, so the text is already stored when the event
                        // goes out.
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if (PhoneUntil.isLocked) {
                            bundle.putString("showText", askFriend);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle, type);
                        } else {
                            // Friend notifications carry no extras, so their click intent holds
                            // only msg_type.
                            defaultNotify(askFriend, type, null);
                        }
                        break;
                    case FRIENDRESPOND:
                        if(user.equals("")){
                            return;
                        }
                        msgID = jsonObject.getString("mid");
                        String respond;
                        // Only 1 counts as acceptance; any other number gives the refusal text.
                        // Acceptance also posts friend.add.delete before the friend.receive event.
                        int action1 = Integer.parseInt(jsonObject.getString("action"));
                        if (action1 == 1) {  //1同意
                            respond = name + mContext.getString(R.string.receive_friend);
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.friend.add.delete"));
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.friend.receive", 1));
                        } else { //0拒绝
                            respond = name + mContext.getString(R.string.refuse_friend);
                            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.friend.receive", 0));
                        }
                        PreferencesUtil.setNewMessage(type, receiveDate, respond);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if (PhoneUntil.isLocked) {
                            bundle.putString("showText", respond);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle, type);
                        } else {
                            defaultNotify(respond, type, null);
                        }
                        break;
                    case VIDEOCOMMENT:
                        if(user.equals("")){
                            return;
                        }
                        String vid = jsonObject.getString("vid");
                        // vid and the fixed "original" value go into the bundle in both the locked
                        // and the unlocked path.
                        bundle.putString("vid", vid);
                        bundle.putInt("original", 10);
                        msgID = jsonObject.getString("mid");
                        String commentVideo = name + mContext.getString(R.string.comment_video);
                        PreferencesUtil.setNewMessage(type, receiveDate, commentVideo);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if (PhoneUntil.isLocked) {
                            bundle.putString("showText", commentVideo);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle, type);
                        } else {
                            defaultNotify(commentVideo, type, bundle);
                        }
                        break;
                    case PICTURECOMMENT:
                        if(user.equals("")){
                            return;
                        }
                        String id = jsonObject.getString("pid");
                        String uid = jsonObject.getString("publisher");
                        // pid and publisher travel as "id" and "uid" in the bundle to whichever
                        // screen receives it.
                        bundle.putString("id", id);
                        bundle.putString("uid", uid);
                        msgID = jsonObject.getString("mid");
                        String commentPicture = name + mContext.getString(R.string.comment_picture);
                        PreferencesUtil.setNewMessage(type, receiveDate, commentPicture);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if (PhoneUntil.isLocked) {
                            bundle.putString("showText", commentPicture);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle, type);
                        } else {
                            defaultNotify(commentPicture, type, bundle);
                        }
                        break;
                    case LETTER:
                        // A letter from the user of the open chat (LetterActivity) is shown there.
                        String talkID = jsonObject.getString("publisher");
                        // Letters from any other sender are dropped here, with no stored text,
                        // EventBus event or notification.
                        if (talkID.equals(PreferencesUtil.getPrivateLetterToID())) {
                            Intent letter = new Intent(ConstantPool.LETTER_ACTIVITY_UPDATE);
                            letter.putExtra("letterID", jsonObject.getString("mid"));
                            letter.putExtra("talkID", talkID);
                            letter.putExtra("name", name);
                            // optString and optLong let icon and created_at be absent, falling
                            // back to null and the receive time, while mid and content are
                            // required and throw JSONException when missing.
                            letter.putExtra("icon", jsonObject.optString("icon", null));
                            letter.putExtra("content", jsonObject.getString("content"));
                            letter.putExtra("created", jsonObject.optLong("created_at", time));
                            // setPackage limits the update broadcast to receivers inside this app.
                            letter.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(letter);
                        }
                        break;
                    case LIKEVIDEO:
                        if(user.equals("")){
                            return;
                        }
                        String video_id = jsonObject.getString("vid");
                        msgID = jsonObject.getString("mid");
                        bundle.putString("vid",video_id);
                        bundle.putInt("original",10 );
                        String like1 = name + mContext.getString(R.string.like_message_video);
                        PreferencesUtil.setNewMessage(type, receiveDate, like1);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if(PhoneUntil.isLocked){
                            bundle.putString("showText", like1);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle,type);
                        }else {
                            defaultNotify(like1,type,bundle);
                        }
                        break;
                    case LIKEPHOTO:
                        if(user.equals("")){
                            return;
                        }
                        String pt_id = jsonObject.getString("pid");
                        String pt_uid = jsonObject.getString("publisher");
                        bundle.putString("id", pt_id);
                        bundle.putString("uid",pt_uid);
                        msgID = jsonObject.getString("mid");
                        String like2 = name + mContext.getString(R.string.like_message_picture);
                        PreferencesUtil.setNewMessage(type,receiveDate,like2);
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.jpush.message.come",type));
                        if(PhoneUntil.isLocked){
                            bundle.putString("showText",like2);
                            bundle.putString("name", name);
                            jumpActivityIfLocked(bundle,type);
                        }else{
                            defaultNotify(like2,type,bundle);
                        }
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts LockedShowPushActivity from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK; all extras, including the msgType added here, travel in a single
     * "bundle" extra, and every caller passes a non-null bundle.
     */
    private void jumpActivityIfLocked(Bundle bundle, int msgType) {
        Intent intent = new Intent(mContext, LockedShowPushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (bundle != null) {
            bundle.putInt("msgType", msgType);
            intent.putExtra("bundle", bundle);
        }
        mContext.startActivity(intent);
    }

    /**
     * 默认通知提示
     */
    private void defaultNotify(String text, int msgType, Bundle bundle) {
        // The id is reserved and mapped to msgID before the foreground check, so even when nothing
        // is posted, a later refresh for this mid finds the id and releases it.
        int notifyId = createNotifyID();
        mid_notifyID.put(msgID, notifyId);
        // No notification is posted while LoginActivity is in the foreground.
        if (PhoneUntil.isForeground(mContext, "com.elmeto.ipdvhero.account.LoginActivity")) {
            return;
        }
        // A click sends this action as a broadcast, which NotifyClickReceiver turns into an
        // activity start using msg_type and bundle.
        Intent localIntent = new Intent();
        localIntent.setAction("com.elmeto.ipdvhero.message.notification.click");
        if (bundle != null) {
            localIntent.putExtra("bundle", bundle);
        }
        localIntent.putExtra("msg_type", msgType);
        if(LogUtils.DEBUG){
            Log.e(TAG, "defaultNotify: msgType = " + msgType);
        }
        // Using notifyId as the request code gives each notification its own PendingIntent, since
        // intents that differ only in extras match; with one shared code, FLAG_CANCEL_CURRENT
        // would cancel the earlier notification's intent.
        PendingIntent pendingIntent = PendingIntent.
                getBroadcast(mContext, notifyId, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;
        //适配8.0推送
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("ipdv_message",
                    "MESSAGE_NOTIFY", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("MESSAGE_NOTIFY");
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{1000, 500});
            mChannel.enableLights(true);
            mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            messageNotificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(mContext, "ipdv_message")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.herogogo)
                    .build();
            messageNotificationManager.notify(notifyId, notification);
        } else {
            notification = new NotificationCompat.Builder(mContext)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.mipmap.herogogo).build();
            messageNotificationManager.notify(notifyId, notification);

        }
    }
}

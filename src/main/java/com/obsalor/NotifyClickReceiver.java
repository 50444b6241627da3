/*
 * Routes clicks on the local notifications and two app-process actions. For a click it maps
 * msg_type to an activity, consumes the red dot for that type and starts the activity with the
 * notification's bundle. The close action sends CLOSEAPP to DeviceService, and the open action
 * collapses the status bar and calls PhoneUntil.changeForeGround.
 */
package com.obsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elmeto.ipdvhero.me.PictureInfoActivity;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
import com.elmeto.ipdvhero.message.MyFriendMsgActivity;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.NotifyUtil;
import com.elmeto.ipdvhero.utils.PhoneUntil;

/**
 * 通知点击事件
 */
public class NotifyClickReceiver extends BroadcastReceiver {
    private final static String TAG = "NotifyClickReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(LogUtils.DEBUG){
            Log.e(TAG, "onReceive: action = " + action);
        }
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("com.elmeto.ipdvhero.message.notification.click")) {
            // A missing extra gives -1, which matches no case, as do LETTER and SYSTEM; clazz then
            // stays null and the click is ignored without touching the red dot.
            int msg_type = intent.getIntExtra("msg_type", -1);
            Bundle bundle = intent.getBundleExtra("bundle");
            Class clazz = null;
            switch (msg_type) {
                case MyReceiver.FRIENDASK:
                case MyReceiver.FRIENDRESPOND:
                    clazz = MyFriendMsgActivity.class;
                    break;
                case MyReceiver.PICTURECOMMENT:
                    clazz = PictureInfoActivity.class;
                    break;
                case MyReceiver.VIDEOCOMMENT:
                    clazz = VideoInfoActivity.class;
                    break;
                case MyReceiver.LIKEPHOTO:
                    clazz = PictureInfoActivity.class;
                    break;
                case MyReceiver.LIKEVIDEO:
                    clazz = VideoInfoActivity.class;

            }
            if(LogUtils.DEBUG){
                Log.e(TAG, "onReceive: clazz = " + clazz);
            }
            if(clazz == null){
                return;
            }
            // The red dot is consumed only for mapped types, and before the activity starts.
            AppRedDotUtil.getInstance().consumeRedDot(msg_type);
            Intent intent1 = new Intent(context, clazz);
            // Needed because the context given to a receiver is not an activity.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The bundle is the one defaultNotify put in the click intent; friend notifications
            // have none.
            if (bundle != null) {
                intent1.putExtra("bundle", bundle);
            }
            context.startActivity(intent1);

        }else if(action.equals("com.elmeto.ipdvhero.app.process.close")){
            //App后台进程关闭
            DeviceService.sendCommand(context,DeviceService.DeviceServiceCommand.CLOSEAPP);
        }else if(action.equals("com.elmeto.ipdvhero.aap.process.open")){
            NotifyUtil.collapseStatusBar();
            PhoneUntil.changeForeGround(); //设置为前台运行
        }
    }
}

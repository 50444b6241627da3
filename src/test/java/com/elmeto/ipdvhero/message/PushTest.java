package com.elmeto.ipdvhero.message;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.obsalor.AppRedDotUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * N4, N5: a push message through the JPush stand-in to MyReceiver, its notification and its tap;
 * the persistent notification's open action.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** N4: a comment push raises the badge and posts a notification whose tap opens the video. */
    @Test
    public void commentPushRaisesBadgeAndItsTapOpensTheVideo() throws Exception {
        PreferencesUtil.setUserId("me");
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"3\",\"name\":\"Ann\",\"mid\":\"7\",\"vid\":\"v9\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppRedDotUtil.getInstance().getCommentLikeRedDotCount());

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann commented on your video",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("v9", opened.getBundleExtra("bundle").getString("vid"));
        assertEquals(0, AppRedDotUtil.getInstance().getRedDotCount());
    }

    /** N5: the persistent notification's open action brings the app back (its close action ends the process). */
    @Test
    public void persistentNotificationBringsTheAppBack() {
        mApp.sendBroadcast(new Intent("com.elmeto.ipdvhero.aap.process.open"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}

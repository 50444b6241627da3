/*
 * Drives push handling end to end under Robolectric. Before each test a local cloud server is
 * started, the app is signed in on the main screen, and the queue of started activities and any
 * posted notifications are cleared. Each test then injects a custom push payload or a broadcast,
 * idles the main looper so the posted handling runs, and reads what followed: the AppRedDotUtil
 * badge count, the notifications held by NotificationManager, and the activities the Application
 * was asked to start. The badge singleton outlives a test, so a test that raises it must clear it.
 */
package com.elmeto.ipdvhero.message;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.obsalor.AppRedDotUtil;
import com.obsalor.LockedShowPushActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message through the JPush stand-in to MyReceiver, its notification and its tap;
 * the persistent notification's open action.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application; its started-activity queue and its system services are where
     * every assertion looks.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Signed in, with the main screen open, as a push finds the app. */
    @Before
    public void mainScreen() throws Exception {
        // Starts a fresh local server and sets the cloud URL property before any sign-in request
        // is made.
        TestCloud.start();
        // Drops any earlier session so each test signs in from scratch against its own server.
        PreferencesUtil.loginOut();
        CloudUsers.signIn("me");
        CloudUsers.mainScreen();
        // Forgets the activities that sign-in and the main screen started, so a later
        // getNextStartedActivity returns only what a push or a tap started.
        shadowOf(mApp).clearNextStartedActivities();
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the app's persistent one
    }

    @After
    public void stop() {
        // Stops this test's server and clears the URL property, so the next test's start points
        // the app at a new server.
        TestCloud.stop();
    }

    /** A comment push raises the badge and posts a notification whose one tap opens the video once. */
    @Test
    public void commentPushRaisesBadgeAndItsTapOpensTheVideo() throws Exception {
        // A payload with type "3" carries the commenter's name and the id of the video that a tap
        // is expected to open.
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"3\",\"name\":\"Ann\",\"mid\":\"7\",\"vid\":\"v9\"}");
        // Push handling is posted to the main looper, so it runs only when the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        // One push gives a count of 1.
        assertEquals(1, AppRedDotUtil.getInstance().getCommentLikeRedDotCount());

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the comment notification because setup cancelled the persistent one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann commented on your video",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content PendingIntent acts as the tap, and the idle that follows lets the
        // resulting start go through.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The video id is read from a Bundle extra named "bundle", not from a top-level extra.
        assertEquals("v9", opened.getBundleExtra("bundle").getString("vid"));
        // A second start would mean the tap opened more than the video.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // Opening the video brings the badge back to 0.
        assertEquals(0, AppRedDotUtil.getInstance().getCommentLikeRedDotCount());
    }

    /** With two notifications up, tapping the older one still opens its own video. */
    @Test
    public void olderOfTwoNotificationsOpensItsOwnVideo() throws Exception {
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"3\",\"name\":\"Ann\",\"mid\":\"7\",\"vid\":\"v7\"}");
        // Both pushes go in before the idle, so two notifications are up at once with different
        // mid and vid values.
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"3\",\"name\":\"Bob\",\"mid\":\"8\",\"vid\":\"v8\"}");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ann's notification is found by its text, so the test does not depend on the order of the
        // list.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Ann commented on your video".equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                notification.contentIntent.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Reading v7 shows the older notification kept its own extras and was not replaced by
        // Bob's v8.
        assertEquals("v7", shadowOf(mApp).getNextStartedActivity().getBundleExtra("bundle").getString("vid"));
        // Both pushes raised the singleton badge; clearing it keeps that count out of later tests.
        AppRedDotUtil.getInstance().clearAllRedDot();
    }

    /** A push while the phone is locked shows the lock-screen list; once unlocked, a notification. */
    @Test
    public void pushWhileLockedShowsTheLockScreenList() {
        // A secure keyguard together with SCREEN_OFF makes the app treat the phone as locked when
        // the push arrives.
        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"1\",\"name\":\"Ann\",\"mid\":\"8\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The lock-screen activity is built from the intent the push started, so its list holds
        // what the receiver passed along.
        Activity locked = Robolectric.buildActivity(LockedShowPushActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        View row = ((RecyclerView) locked.findViewById(R.id.list_view)).getChildAt(0);
        // The row shows the sender's name followed by the ask_friend string.
        assertEquals("Ann" + mApp.getString(R.string.ask_friend), ((TextView) row.findViewById(R.id.show_part_msg)).getText().toString());

        // USER_PRESENT marks the phone as unlocked, so the next push is expected as a normal
        // notification.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        JPushInterface.deliverCustomMessage(mApp, "{\"type\":\"1\",\"name\":\"Bob\",\"mid\":\"9\"}");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one, because setup cleared the others and Ann's push went to the lock screen.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    /** The persistent notification's open action brings the app back (its close action ends the process). */
    @Test
    public void persistentNotificationBringsTheAppBack() {
        // Custom broadcast action that the persistent notification's open button sends.
        mApp.sendBroadcast(new Intent("com.elmeto.ipdvhero.aap.process.open"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}

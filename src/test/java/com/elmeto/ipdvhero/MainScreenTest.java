/*
 * Robolectric tests for the main screen, run against a local test cloud that is started once for
 * the class and seeded with a licence record. Before each test a fresh user signs in and the main
 * activity is built. Each test drives real clicks, activity results and push messages, then checks
 * dialogs, toasts, badges, started intents and server records. Started intents queue up in the
 * shadow activity, so tests drain that queue before a click whenever they need to see only what
 * that click opened.
 */
package com.elmeto.ipdvhero;

import static com.elmeto.ipdvhero.social.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeto.ipdvhero.account.LoginActivity;
import com.elmeto.ipdvhero.device.DvPreviewActivity;
import com.elmeto.ipdvhero.friendpck.FriendListActivity;
import com.elmeto.ipdvhero.mall.goods.GoodsListActivity;
import com.elmeto.ipdvhero.message.MessageActivity;
import com.elmeto.ipdvhero.message.TestCloud;
import com.elmeto.ipdvhero.permission.LoginPermissionActivity;
import com.elmeto.ipdvhero.setting.BlackListActivity;
import com.elmeto.ipdvhero.setting.FamilyActivity;
import com.elmeto.ipdvhero.setting.HelpActivity;
import com.elmeto.ipdvhero.setting.SettingsActivity;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.view.CustomLawDialog;
import com.obsalor.AppRedDotUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stub.cloud.CloudSeed;

/**
 * The main screen after sign-in: the agreement, the tabs and the drawer, the unread badge,
 * the live-view button, sign-out and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A fresh main screen for each test, set by signIn.
     */
    private MainActivity mMain;

    /**
     * One server serves every test in the class; the seeded licence is the text the agreement
     * dialog loads.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        TestCloud.start();
        Map<String, Object> license = new HashMap<>();
        license.put("language", "en");
        license.put("version", 2);
        license.put("content", "<p>Terms of use</p>");
        CloudSeed.insert(TestCloud.server, "licenses", license);
    }

    @AfterClass
    public static void stopCloud() {
        TestCloud.stop();
    }

    @Before
    public void signIn() throws Exception {
        // The nanoTime suffix gives each test its own user, so server records from one test don't
        // match another's queries.
        CloudUsers.signIn("main-screen-" + System.nanoTime());
        mMain = CloudUsers.mainScreen();
    }

    /** The walkthrough's return brings the agreement; Cancel closes the app, OK is recorded. */
    @Test
    public void agreementCancelClosesTheAppAndOkIsRecorded() throws Exception {
        // Takes the walkthrough intent the main screen opened, to be answered later as if it had
        // finished.
        Intent walkthrough = started(mMain, LoginPermissionActivity.class);
        CustomLawDialog law = agreement(walkthrough);
        law.findViewById(R.id.cancel_btn).performClick();
        // Cancel must end the process, which the shadow records instead of killing the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Feeding the same result again brings up a fresh dialog for the OK path.
        law = agreement(walkthrough);
        View ok = law.findViewById(R.id.sure_btn);
        // OK stays disabled until the check box is ticked.
        assertFalse(ok.isEnabled());
        law.findViewById(R.id.iv_select).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Passes once the server holds an agreement row for the signed-in user.
        await(() -> !TestCloud.records("agreements", "uid", PreferencesUtil.getUserId()).isEmpty());
        assertFalse(law.isShowing());
    }

    /**
     * Remembers the dialog shown before, so the wait ends only when a different CustomLawDialog
     * appears.
     */
    private CustomLawDialog agreement(Intent walkthrough) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(mMain).receiveResult(walkthrough, Activity.RESULT_OK, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomLawDialog && ShadowDialog.getLatestDialog() != before);
        return (CustomLawDialog) ShadowDialog.getLatestDialog();
    }

    /** Three tabs with Social first; each drawer entry opens its screen. */
    @Test
    public void socialTabFirstAndDrawerLeadsEverywhere() {
        android.support.design.widget.TabLayout tabs = mMain.findViewById(R.id.tab_findfragment_title);
        assertEquals(3, tabs.getTabCount());
        // The tab at index 1 is the one selected at start.
        assertEquals(1, tabs.getSelectedTabPosition());
        int[] entries = {R.id.msg_part, R.id.friend_part, R.id.emergency_part, R.id.rl_mall, R.id.rl_black_list,
                R.id.rl_help, R.id.set_part};
        Class<?>[] screens = {MessageActivity.class, FriendListActivity.class, FamilyActivity.class,
                GoodsListActivity.class, BlackListActivity.class, HelpActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Drains earlier starts so the check below sees only what this click opened.
            while (shadowOf(mMain).getNextStartedActivity() != null) {
                // the screens opened before this click
            }
            mMain.findViewById(entries[i]).performClick();
            // Runs posted work up to 200 ms ahead, so starts delayed by the click happen before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The class name as the message tells which drawer entry failed.
            assertNotNull(screens[i].getName(), started(mMain, screens[i]));
        }
    }

    /** A push message raises the badge on the drawer, the toolbar and the Me tab; 100 read 99+. */
    @Test
    public void pushRaisesTheBadge() throws Exception {
        TextView drawer = mMain.findViewById(R.id.nav).findViewById(R.id.message_count);
        TextView toolbar = mMain.findViewById(R.id.message_count_tool_bar);
        assertEquals(View.GONE, drawer.getVisibility());
        // A custom push of type 3 should lift the unread count from nothing to 1.
        JPushInterface.deliverCustomMessage(mMain, "{\"type\":\"3\",\"name\":\"Ann\",\"mid\":\"7\",\"vid\":\"v9\"}");
        await(() -> drawer.getVisibility() == View.VISIBLE);
        assertEquals("1", drawer.getText().toString());
        assertEquals("1", toolbar.getText().toString());
        android.support.design.widget.TabLayout tabs = mMain.findViewById(R.id.tab_findfragment_title);
        // The Me tab's badge sits in the custom view of tab 0.
        assertEquals("1", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.message_count)).getText().toString());

        // Calls setMsgType(3) 99 more times on top of the push, then posts MESSAGE_COMMING to
        // refresh the badges, which should read 99+.
        for (int i = 0; i < 99; i++) {
            AppRedDotUtil.getInstance().setMsgType(3);
        }
        EventBus.getDefault().post(new EventBusEvent(EventBusEvent.MESSAGE_COMMING));
        await(() -> "99+".equals(drawer.getText().toString()));
    }

    /** The live-view button opens the preview only with a camera connected. */
    @Test
    public void liveViewButtonNeedsACamera() {
        ViewGroup coordinate = mMain.findViewById(R.id.coordinate_view);
        // The live-view button is taken as the coordinator's last child, the one added most
        // recently.
        View fab = coordinate.getChildAt(coordinate.getChildCount() - 1);
        // A static flag, so every test that changes it has to put it back.
        ServiceUtil.sDvRegistered = false;
        while (shadowOf(mMain).getNextStartedActivity() != null) {
            // the screens opened before this click
        }
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mMain.getString(R.string.mainfragment_not_connect), toastText());
        // Without a camera, the click gives a toast and opens nothing.
        assertEquals(null, shadowOf(mMain).getNextStartedActivity());

        ServiceUtil.sDvRegistered = true;
        fab.performClick();
        assertNotNull(started(mMain, DvPreviewActivity.class));
        // Set back to false so later tests start with no camera.
        ServiceUtil.sDvRegistered = false;
    }

    /** The first Back only warns; sign-out clears the session and opens the login screen. */
    @Test
    public void backWarnsAndSignOutReturnsToLogin() {
        // A single Back shows the warning toast and leaves the activity open.
        mMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mMain.getString(R.string.mainactivity_finish), toastText());
        assertFalse(mMain.isFinishing());

        mMain.findViewById(R.id.sign_out_part).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-out leaves an empty user id in the preferences.
        assertEquals("", PreferencesUtil.getUserId());
        assertNotNull(started(mMain, LoginActivity.class));
        assertTrue(mMain.isFinishing());
    }

    /** The intent among those started since the last look that opens screen, or null. */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent found = null;
        // Drains every queued intent and keeps the last one that matches, so later calls start
        // from an empty queue.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private static String toastText() {
        // Reads the text of the app's own toast layout rather than a plain system toast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.item_toast_tv_toast)).getText().toString();
    }
}

package com.elmeto.ipdvhero.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.account.SharePreferenceUtil;
import com.elmeto.ipdvhero.appupdate.UpdateAppBean;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.message.TestCloud;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;


import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.message.TestCloud.call;
import static com.elmeto.ipdvhero.message.TestCloud.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private UpdateService mUpdate;
    private String mUid;

    @Before
    public void signIn() throws Exception {
        TestCloud.start();
        PreferencesUtil.loginOut(); // each test starts signed out, on a fresh cloud
        mUid = CloudUsers.signIn("me");
        // Settings bind UpdateService, which hands over its binder.
        mUpdate = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UpdateService.class), mUpdate.onBind(null));
        // The main screen has already fetched the newest version when settings open.
        PreferencesUtil.setAppServerVersion(PhoneUntil.getLocalVersion(mApp));
        // A fresh start computes the download folder on this run's storage.
        UpdateAppBean.updateDownLoadAdress = PathUtil.getIpdvhero() + "DOWNLOAD_UPDATE" + File.separator;
        // FileProvider keeps the roots of the first test's storage in a static cache; each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() {
        TestCloud.stop();
    }

    private static String text(Object viewHolder, int id) {
        return ((TextView) (viewHolder instanceof Activity ? ((Activity) viewHolder).findViewById(id)
                : ((Dialog) viewHolder).findViewById(id))).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.item_toast_tv_toast)).getText().toString();
    }

    /** The version shows, and a newer release that the installed one may skip is offered with Cancel. */
    @Test
    public void settingsShowVersionAndOfferNewerRelease() throws Exception {
        TestCloud.server.publish("app", "9.9.9", "0.1.0", new byte[]{1, 2, 3}, "faster", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(PhoneUntil.getLocalVersion(mApp), text(settings, R.id.tv_appverion));
        // up to date, the version stands beside the row's label, not over it
        View version = settings.findViewById(R.id.tv_appverion);
        assertTrue(version.getLeft() >= ((ViewGroup) version.getParent()).getChildAt(0).getRight());

        settings.findViewById(R.id.version_part).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.upgrade_sure, "9.9.9"), text(offer, R.id.tv_msg));
        offer.findViewById(R.id.btn_cancle).performClick();
        assertTrue(!offer.isShowing());
    }

    /** Confirming a forced update downloads the package from the cloud, checks its MD5 and asks to install it. */
    @Test
    public void updateIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        byte[] apk = "a new app".getBytes();
        Intent start = confirmUpdateOnWifi("9.9.9", apk);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File[] saved = new File(start.getStringExtra("filePath")).listFiles();
        assertEquals(apk.length, saved[0].length());
    }

    /** OK on an optional update downloads it in the background, tells its end in a notification and asks to install it. */
    @Test
    public void optionalUpdateIsDownloadedWithNotificationAndOfferedForInstall() throws Exception {
        confirmUpdateOnWifi("0.1.0", "a new app".getBytes());
        assertEquals("application/vnd.android.package-archive", shadowOf(mApp).getNextStartedActivity().getType());
        // the notification tells that the download has finished
        Notification done = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals(mApp.getString(R.string.app_update_finish_title), shadowOf(done).getContentTitle().toString());
    }

    /**
     * On Wi-Fi, with release 9.9.9 (minimum minVersion) on the cloud: OK in Settings' update dialog,
     * UpdateService run on the start it gets, until the install prompt opens; returns that start.
     */
    private Intent confirmUpdateOnWifi(String minVersion, byte[] apk) throws Exception {
        ConnectivityManager net = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestCloud.server.publish("app", "9.9.9", minVersion, apk, "faster", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.version_part).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();

        Intent start = shadowOf(mApp).getNextStartedService();
        while (start.getAction() == null || !start.getComponent().getClassName().equals(UpdateService.class.getName())) {
            start = shadowOf(mApp).getNextStartedService();
        }
        mUpdate.onStartCommand(start, 0, 1);
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        return start;
    }

    /** The theme switch flips the stored theme and reopens the screen. */
    @Test
    public void themeSwitchReopensSettingsInTheOtherTheme() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_changeskin).performClick();
        assertTrue(new SharePreferenceUtil(mApp).getTheme());
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Contact us opens its page; the service line is dialled after the dialog. */
    @Test
    public void contactUsAndServiceCall() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_conactus).performClick();
        assertEquals(TouchUsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.rl_service).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(settings).getNextStartedActivity().getAction());
    }

    /** Feedback reaches the cloud; an empty one is refused. */
    @Test
    public void feedbackReachesCloudAndEmptyOneIsRefused() throws Exception {
        FeekBackActivity feedback = Robolectric.buildActivity(FeekBackActivity.class).setup().get();
        EditText content = (EditText) feedback.findViewById(R.id.et_feekback);
        content.setText("   ");
        feedback.findViewById(R.id.bt_feelback).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.feekbackfragment_content_null), toast());

        content.setText("more maps please");
        feedback.findViewById(R.id.bt_feelback).performClick();
        await(feedback::isFinishing);
        List<Map<String, Object>> sent = TestCloud.records("feedbacks", "uid", mUid);
        assertEquals("more maps please", sent.get(0).get("feedback"));
        assertEquals(1, sent.size());
    }

    /** An unblocked user leaves the block list and the cloud's. */
    @Test
    public void unblockedUserLeavesTheBlockList() throws Exception {
        Map<String, Object> ann = TestCloud.signIn("ann");
        data(call(TestCloud.appToken(), "/society/blockfrd", "fuid", ann.get("id")));

        BlackListActivity blocks = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) blocks.findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() > 0);
        assertEquals("ann", ((TextView) list.getChildAt(0).findViewById(R.id.black_name)).getText().toString());
        // The row slides open, then its unblock button is tapped.
        View row = list.getChildAt(0);
        row.scrollTo(row.getWidth(), 0);
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        row.findViewById(R.id.tv_shiled_cancel).performClick();
        await(() -> TestCloud.records("blocks", "uid", mUid).isEmpty());
        await(() -> list.getAdapter().getItemCount() == 0);
    }

    /** Two rows slid open and both unblocked, the second before the first one's reply is shown: both leave. */
    @Test
    public void twoUsersUnblockedOneAfterTheOtherBothLeave() throws Exception {
        for (String name : new String[]{"ann", "bob"}) {
            data(call(TestCloud.appToken(), "/society/blockfrd", "fuid", TestCloud.signIn(name).get("id")));
        }
        BlackListActivity blocks = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) blocks.findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() > 1);
        View ann = list.getChildAt(0), bob = list.getChildAt(1);
        for (View row : new View[]{bob, ann}) {
            row.scrollTo(row.getWidth(), 0);
            row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        ann.findViewById(R.id.tv_shiled_cancel).performClick();
        // waits without idling the main looper, which would show ann's reply
        while (TestCloud.records("blocks", "uid", mUid).size() > 1) {
            Thread.sleep(20);
        }
        Thread.sleep(200); // ann's reply is in, not yet shown
        bob.findViewById(R.id.tv_shiled_cancel).performClick();
        await(() -> TestCloud.records("blocks", "uid", mUid).isEmpty() && list.getAdapter().getItemCount() == 0);
    }

    /** Phone contacts as the contacts app serves them: id, name and number. */
    public static class PhoneContacts extends ContentProvider {
        static final String[][] PEOPLE = {{"1", "Mum", "2015550123"}, {"2", "Dad", "2015550124"}, {"3", "Sis", "2015550125"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] person : PEOPLE) {
                if (phones ? selection.endsWith("=" + person[0]) : uri.getLastPathSegment().equals(person[0])) {
                    cursor.addRow(phones ? new Object[]{person[2]} : new Object[]{person[0], person[1]});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks contact id as emergency (1) or family (2) contact through the add dialog and the contacts app. */
    private static void add(FamilyActivity family, int part, String id) {
        family.findViewById(R.id.title_right_area).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(part).performClick();
        dialog.findViewById(R.id.btn_sure).performClick();
        Intent pick = shadowOf(family).getNextStartedActivityForResult().intent;
        shadowOf(family).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    /** Contacts picked from the phone are kept by the cloud; a third number is refused. */
    @Test
    public void familyContactsFromThePhoneAndAThirdRefused() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();

        add(family, R.id.emergnecy_part, "1");
        await(() -> TestCloud.records("contacts", "uid", mUid).size() == 1);
        add(family, R.id.family_part, "2");
        ExpandableListView shown = family.findViewById(R.id.expandable_family);
        await(() -> TestCloud.records("contacts", "uid", mUid).size() == 2 && shown.getCount() == 4);
        add(family, R.id.family_part, "3");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.family_contacts_over_num), toast());

        List<?> listed = (List<?>) call(TestCloud.appToken(), "/accounts/contacts", "page", 1, "page-size", 20).get("data");
        assertEquals(2, listed.size());
        assertEquals(4, shown.getCount());

        // Reopened, a number holding its country code's digits (1) past its start shows whole.
        ExpandableListView reopened = Robolectric.buildActivity(FamilyActivity.class).setup().get().findViewById(R.id.expandable_family);
        await(() -> reopened.getCount() == 4);
        assertTrue(com.elmeto.ipdvhero.social.Screens.texts(reopened).contains("2015550123"));
    }
}

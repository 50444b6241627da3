/*
 * Exercises the device tab of MainActivity against a local CloudServer and the base class's
 * CameraServer. Before each test it signs in through UserLoad and sets the hotspot state that
 * ShadowHotspot reports. It then opens the third page of the main pager and creates DeviceService,
 * waiting for the camera to register and for the battery row to show. Each test taps rows,
 * switches and dialogs, then waits through await for the change to appear in the camera's
 * settings, files or heartbeats, or in the cloud's records. Teardown stops the camera before it
 * destroys the service, then stops the cloud and clears the cloud URL property.
 */
package com.elmeto.ipdvhero.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.communication.util.WifiUtil;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.service.FloatViewService;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.wxapi.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stub.cloud.CloudRecords;
import stub.cloud.CloudServer;
import stub.device.CameraServer;

/**
 * The Device tab, signed in to the cloud stand-in, with the camera stand-in announcing itself over
 * the phone's hotspot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DeviceTabTest extends CameraTestBase {
    private CloudServer mCloud;
    private MainActivity mActivity;
    /**
     * Kept so stopCloud can destroy the service; still null if setup failed before creating it,
     * hence the check there.
     */
    private ServiceController<DeviceService> mService;
    /**
     * Lets setup see which test is about to run.
     */
    @Rule
    public TestName mName = new TestName();

    @Before
    public void openDeviceTab() throws Exception {
        mCloud = CloudServer.startLocal();
        if (mName.getMethodName().startsWith("newFirmware")) {
            // Only tests whose names start with newFirmware get this version 2.0.0 with four
            // bytes, which the firmware test expects to arrive unchanged on the camera.
            mCloud.publish("firmware", "2.0.0", null, new byte[]{1, 2, 3, 4}, "faster", false);
        }
        // Set before the sign-in and the activity in this setup, and cleared again in stopCloud.
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, mCloud.getBaseUrl());
        UserLoad.getInstance().loginByWx(new Handler(Looper.getMainLooper()), "wx-open-id", "access", "union");
        // The login completes in the background; a non-empty user id marks it finished.
        await(() -> !PreferencesUtil.getUserId().isEmpty());
        // Undoes the base class's flag, so registration has to come from DeviceService and the
        // camera's announcement.
        ServiceUtil.sDvRegistered = false;
        // 13 is the value ShadowHotspot's own comment gives for a hotspot that is on.
        ShadowHotspot.sApState = 13;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment main = (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Index 2 is the third page of the main pager.
        main.getPager().setCurrentItem(2);
        // the camera announces itself once a second until the app's command server answers
        mService = Robolectric.buildService(DeviceService.class).create();
        // The waits run in order: first the flag set on registration, then the battery row
        // becoming visible.
        await(() -> ServiceUtil.sDvRegistered);
        await(() -> mActivity.findViewById(R.id.ll_battery).getVisibility() == View.VISIBLE);
    }

    @After
    public void stopCloud() {
        // Puts the hotspot back to ShadowHotspot's default of 0 for later tests.
        ShadowHotspot.sApState = 0;
        mCamera.stop(); // no announcement registers the camera again while the service stops
        if (mService != null) {
            mService.destroy();
        }
        mCloud.stop();
        System.clearProperty(RetrofitManager.CLOUD_URL_PROPERTY);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Once the camera is read, taps the row, types value into the dialog's field and confirms. */
    private void enterInDialog(int row, int field, String value) throws Exception {
        // The 80% reading shows the tab has read the camera, so the row tapped next acts on a
        // connected camera.
        await(() -> text(R.id.tv_bettry_device).equals("80%"));
        Thread.sleep(1100); // the tab takes one tap a second
        mActivity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectedCameraShowsItsBatteryStorageAndCloud() throws Exception {
        // Battery, storage and cloud totals each come from a separate source, and each must show:
        // 80%, a total containing 30, and a cloud total in MB.
        await(() -> text(R.id.tv_bettry_device).equals("80%"));
        await(() -> text(R.id.tv_total).contains("30"));
        await(() -> text(R.id.tv_cloud_total).contains("MB"));
        await(() -> mCamera.heartbeats() > 0);
    }

    @Test
    public void cameraOutOfReachIsNoticedByItsMissedHeartbeats() throws Exception {
        await(() -> mCamera.heartbeats() > 0);
        // Stopping the server cuts the link, so the heartbeats that follow fail.
        mCamera.stop();
        // six failed heartbeats, two seconds apart, after the link breaks
        await(() -> mActivity.findViewById(R.id.ll_phone_warn).getVisibility() == View.VISIBLE, 20000);
        // Losing the camera both hides the battery row and clears the registration flag.
        assertEquals(View.GONE, mActivity.findViewById(R.id.ll_battery).getVisibility());
        assertTrue(!ServiceUtil.sDvRegistered);
    }

    @Test
    public void newFirmwareIsDownloadedAndWrittenToTheCamera() throws Exception {
        // the tab offers the cloud's newer firmware as soon as it reads the camera's version
        await(() -> mActivity.findViewById(R.id.rl_new_version_device).getVisibility() == View.VISIBLE);
        // Confirms the update dialog that the new-version row opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        await(() -> {
            // Robolectric only records started services, so each poll drains them and runs every
            // UpdateService Intent that has an action by hand; Intents without an action are
            // skipped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(UpdateService.class.getName()) && i.getAction() != null) {
                    Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);
                }
            }
            return mCamera.firmware() != null;
        });
        // The bytes must equal the four published in setup for this test.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, mCamera.firmware());
    }

    @Test
    public void userNameImageIsSentToTheCamera() throws Exception {
        // Passes once the camera has received any name image; its content is not checked.
        await(() -> mCamera.nameImage() != null);
    }

    @Test
    public void ledSwitchTurnsTheCamerasLightsOff() throws Exception {
        SwitchCompat led = (SwitchCompat) mActivity.findViewById(R.id.switch_close_led);
        // Waits until the switch shows the camera's lit LEDs and accepts input.
        await(() -> led.isChecked() && led.isEnabled());
        Thread.sleep(1100); // the tab takes one tap a second
        // the tab asks to light the LEDs twice on connecting; the later reply is shown first
        shadowOf(Looper.getMainLooper()).idle();
        led.setChecked(false);
        await(() -> "0".equals(mCamera.settings().get("led")));
    }

    @Test
    public void typedHotspotReachesTheCameraUnremembered() throws Exception {
        // a second camera in reach, the .1 of its own Wi-Fi, which the phone joins
        CameraServer camera = CameraServer.start("127.0.2.1", mTemp.newFolder("sd2"), null);
        try {
            WifiManager wifi = WifiUtil.getInstance(mActivity).getWifiManager();
            // The scan lists a single network, and the phone reports a completed connection to
            // that same SSID.
            ScanResult scan = new ScanResult();
            scan.SSID = "HEROGOGO_CAM2";
            scan.BSSID = "02:00:00:00:00:02";
            shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(scan)));
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("HEROGOGO_CAM2");
            shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.2.9"));
            shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi).setConnectionInfo(joined);
            Thread.sleep(1100); // the tab takes one tap a second
            mActivity.findViewById(R.id.connect_part).performClick();
            // Answers the permission screen the click started, passing
            // DeviceFragment.REQUEST_CODE_PERMISSION_SUCCESS as the result code.
            shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), DeviceFragment.REQUEST_CODE_PERMISSION_SUCCESS, null);
            ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wifi_listview);
            // Picks position 0, the only scanned network.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            AlertDialog hotspot = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) hotspot.findViewById(R.id.hotspot_ssid)).setText("my-phone");
            ((EditText) hotspot.findViewById(R.id.hotspot_password)).setText("phonekey1");
            hotspot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the password dialog open once the hotspot dialog is confirmed.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) password.findViewById(R.id.input_password)).setText("12345678");
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The hotspot name and key typed above must reach the second camera as sta.ssid and
            // sta.key, within 20 s.
            await(() -> "my-phone".equals(camera.settings().get("sta.ssid")), 20000);
            assertEquals("phonekey1", camera.settings().get("sta.key"));
            // The typed hotspot is sent but not saved, so the stored SSID stays empty.
            assertEquals("", PreferencesUtil.getAndroid8ApSsid());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void userNameSwitchLeavesAutoLightAlone() throws Exception {
        SwitchCompat name = (SwitchCompat) mActivity.findViewById(R.id.switch_user_name);
        Thread.sleep(1100); // the tab takes one tap a second
        name.setChecked(true);
        // username goes to 1 and then back to 0 on the camera; afterwards the auto-light
        // preference must still be true.
        await(() -> "1".equals(mCamera.settings().get("username")));
        name.setChecked(false);
        await(() -> "0".equals(mCamera.settings().get("username")));
        assertTrue(PreferencesUtil.getAutoLight());
    }

    @Test
    public void renameChangesTheCamerasWifiName() throws Exception {
        enterInDialog(R.id.rl_device_name, R.id.et_change_name, "ROAD");
        // The typed ROAD arrives with a fixed prefix in wifi.ssid.
        await(() -> "HEROGOGO_ROAD".equals(mCamera.settings().get("wifi.ssid")));
    }

    @Test
    public void newPasswordWithAnAmpersandReachesTheCamera() throws Exception {
        enterInDialog(R.id.rl_change_password, R.id.et_change_password, "road&123");
        // The & must arrive intact, so wifi.key equals the typed text exactly.
        await(() -> "road&123".equals(mCamera.settings().get("wifi.key")));
    }

    @Test
    public void formatEmptiesTheCamerasCard() throws Exception {
        // Puts a photo on the card so the format has something to remove.
        mCamera.photo();
        Thread.sleep(1100); // the tab takes one tap a second
        mActivity.findViewById(R.id.rl_format).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dcim = new File(mCamera.folder(), "DCIM");
        // Passes whether DCIM is removed (list gives null) or only emptied.
        await(() -> dcim.list() == null || dcim.list().length == 0);
    }

    @Test
    public void saveToPhoneSwitchIsKept() throws Exception {
        SwitchCompat save = (SwitchCompat) mActivity.findViewById(R.id.switch_save_native);
        Thread.sleep(1100); // the tab takes one tap a second
        // Flips whatever state the switch starts in; only turning it on opens a dialog to confirm.
        save.setChecked(!save.isChecked());
        if (save.isChecked()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The stored preference must end up matching the switch.
        await(() -> PreferencesUtil.getSaveToNative() == save.isChecked());
    }

    @Test
    public void overlayOpensThePreview() throws Exception {
        List<String> started = new ArrayList<>();
        // Drains the recorded service starts on each poll, keeping every class name, until
        // FloatViewService has been asked to start.
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(i.getComponent().getClassName());
            }
            return started.contains(FloatViewService.class.getName());
        });
        // Created by hand because the start was only recorded; its windows are the views added to
        // its WindowManager.
        FloatViewService overlay = Robolectric.buildService(FloatViewService.class).create().get();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.imageview) != null) {
                // Tapping the image in any window that has one should open the preview.
                window.findViewById(R.id.imageview).performClick();
            }
        }
        List<String> opened = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(i.getComponent().getClassName());
        }
        // Every recorded activity start is drained, and one of them must be DvPreviewActivity.
        assertTrue(opened.contains(DvPreviewActivity.class.getName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneTrackPhotoIsUploadedToTheCloud() throws Exception {
        // without the camera the tab offers the phone's own track photo
        mCamera.stop();
        // Waits for the warning row the tab shows once the camera is gone, with the same 20 s
        // limit.
        await(() -> mActivity.findViewById(R.id.ll_phone_warn).getVisibility() == View.VISIBLE, 20000);
        mActivity.findViewById(R.id.ll_phone_warn).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the phone's camera app writes its picture where the app asked
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = mActivity.getContentResolver().openOutputStream(output)) {
            // Writes a 64 by 48 image to the uri the app passed as EXTRA_OUTPUT; the width 64 is
            // checked on the cloud record.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // DeviceService's STS bean must be set before the picture's result is delivered.
        await(() -> DeviceService.getmSTSBean() != null);
        shadowOf(mActivity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        await(() -> !CloudRecords.find(mCloud, "photos", "uid", PreferencesUtil.getUserId()).isEmpty());
        Map<String, Object> photo = CloudRecords.find(mCloud, "photos", "uid", PreferencesUtil.getUserId()).get(0);
        // Fields are read as Number and compared as doubles with zero tolerance.
        assertEquals(2.0, ((Number) photo.get("type")).doubleValue(), 0); // PictureType.TRACK
        assertEquals(64.0, ((Number) photo.get("width")).doubleValue(), 0);
    }
}

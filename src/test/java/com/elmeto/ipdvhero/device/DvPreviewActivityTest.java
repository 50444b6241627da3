/*
 * Drives DvPreviewActivity's buttons and switches against the base class's CameraServer. It checks
 * the effect on the camera through its settings, its DCIM files, or its replies to direct commands
 * sent through Dv. Setup sets DvPreviewFragment's private static sLoaded by reflection before
 * building the activity. Recording tests wait until the camera reports recording and the mode
 * button is disabled before acting again. The cloud test also signs a user in with CloudUsers and
 * runs the upload service by hand.
 */
package com.elmeto.ipdvhero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.UploadActivity;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The live preview's controls against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DvPreviewActivityTest extends CameraTestBase {
    private DvPreviewActivity mActivity;

    @Before
    public void openPreview() throws Exception {
        // The camera player's native libraries exist only on a phone: mark them loaded.
        Field loaded = DvPreviewFragment.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        // The field is static, so null is passed as the receiver.
        loaded.set(null, true);
        mActivity = Robolectric.buildActivity(DvPreviewActivity.class).setup().get();
    }

    private int count(String extension) {
        // The match is case-sensitive, and listFiles gives null when DCIM does not exist, which
        // counts as 0.
        File[] files = new File(mCamera.folder(), "DCIM").listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? 0 : files.length;
    }

    /** The phone makes the preview's surface, on which the player starts; returns its holder. */
    private ShadowSurfaceView.FakeSurfaceHolder showSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) mActivity.findViewById(R.id.playView)).getFakeSurfaceHolder();
        // Each callback registered on the fake holder gets surfaceCreated, as the phone would
        // signal it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    private String cameraGet(String command) {
        // Asks the camera directly, bypassing the screen; for example, isrecording.cgi's reply
        // contains "1" while recording and "0" when stopped.
        return com.elmeto.ipdvhero.communication.Dv.getInstance().sendCommand(
                com.elmeto.ipdvhero.utils.PathUtil.getBasePath() + command);
    }

    @Test
    public void distortionCorrectionIsSetOnTheCamera() throws Exception {
        ((SwitchCompat) mActivity.findViewById(R.id.switch_dv_distortion)).setChecked(true);
        // The switch must set ldc to 1 on the camera.
        await(() -> "1".equals(mCamera.settings().get("ldc")));
    }

    @Test
    public void recordStartsAndStopsTheCamerasRecording() throws Exception {
        mActivity.findViewById(R.id.record_button).performClick();
        // Recording counts as started only when the camera says so and the mode button is
        // disabled, so the second tap stops it.
        await(() -> cameraGet("isrecording.cgi").contains("\"1\"") && !mActivity.findViewById(R.id.tv_mode).isEnabled());
        mActivity.findViewById(R.id.record_button).performClick();
        // Stopping must leave exactly one .MP4 on the card.
        await(() -> cameraGet("isrecording.cgi").contains("\"0\"") && count(".MP4") == 1);
    }

    @Test
    public void phoneSavedRecordingReachesTheCloudWithItsFile() throws Exception {
        // Stopped in the finally block even if a wait times out.
        CloudUsers.start();
        try {
            String uid = CloudUsers.signIn("rider");
            // With cloud service and save-to-phone both on, stopping the recording leads on to the
            // upload dialog.
            PreferencesUtil.setCloudService(true);
            PreferencesUtil.setSaveToNative(true);
            showSurface();
            mActivity.findViewById(R.id.record_button).performClick();
            await(() -> cameraGet("isrecording.cgi").contains("\"1\"") && !mActivity.findViewById(R.id.tv_mode).isEnabled());
            // Clears earlier dialogs so the wait below sees only the one that the stop opens.
            ShadowAlertDialog.reset();
            mActivity.findViewById(R.id.record_button).performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records the start, so the upload screen is built from the recorded
            // Intent.
            Activity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
            ((EditText) upload.findViewById(R.id.et_upload_title)).setText("Ride");
            upload.findViewById(R.id.title_right_area).performClick();
            // Of the recorded services, only Intents with the upload action are run, by hand.
            for (Intent i; (i = shadowOf(upload).getNextStartedService()) != null; ) {
                if ("com.elmeto.video.upload".equals(i.getAction())) {
                    Robolectric.buildService(MyUploadService.class, i).create().startCommand(0, 1);
                }
            }
            // Done when this user's first video record has ready set to true.
            await(() -> !CloudUsers.records("videos", "uid", uid).isEmpty()
                    && Boolean.TRUE.equals(CloudUsers.records("videos", "uid", uid).get(0).get("ready")));
        } finally {
            CloudUsers.stop();
        }
    }

    /** The preview goes (its surface with it) while a phone-saved recording runs: the phone's copy is finished and offered to the gallery. */
    @Test
    public void phoneCopyIsFinishedWhenThePreviewSurfaceGoes() throws Exception {
        PreferencesUtil.setSaveToNative(true);
        ShadowSurfaceView.FakeSurfaceHolder holder = showSurface();
        mActivity.findViewById(R.id.record_button).performClick();
        await(() -> cameraGet("isrecording.cgi").contains("\"1\"") && !mActivity.findViewById(R.id.tv_mode).isEnabled());
        // surfaceDestroyed is called directly, so the scanner broadcast must already have been
        // sent when the assertion below runs.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(mActivity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())));
    }

    @Test
    public void photoIsTakenOnTheCamera() throws Exception {
        mActivity.findViewById(R.id.camera_button).performClick();
        // A single tap must leave exactly one .JPG.
        await(() -> count(".JPG") == 1);
    }

    @Test
    public void cameraButtonWorksAgainAfterTheCameraRefusesAPhoto() throws Exception {
        // a camera charging over USB answers "Usb Charge" instead of a picture
        mCamera.usb(true);
        mActivity.findViewById(R.id.camera_button).performClick();
        // Passes once the button is enabled again after the refusal; it fails by timeout if the
        // button stays disabled.
        await(() -> mActivity.findViewById(R.id.camera_button).isEnabled());
    }

    @Test
    public void sosStartsTheCamerasAlarm() throws Exception {
        mActivity.findViewById(R.id.warning_button).performClick();
        // gettriggerstate.cgi reports =1 after SOS, and =2 after one-key transmission in the next
        // test.
        await(() -> cameraGet("gettriggerstate.cgi").contains("=1"));
    }

    @Test
    public void oneKeyStartsTheCamerasTransmission() throws Exception {
        mActivity.findViewById(R.id.onekey_transmission).performClick();
        await(() -> cameraGet("gettriggerstate.cgi").contains("=2"));
    }
}

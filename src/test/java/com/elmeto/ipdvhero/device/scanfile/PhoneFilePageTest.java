/*
 * Checks the phone page of ScanFileActivity, which lists files saved in the app's download
 * folders. Each test writes small files, each beside a .THM of the same base name, builds the
 * activity and waits until its expandable list counts them. The tests find pictures in group 1 and
 * videos in group 0. A row built from the adapter is then deleted, selected or opened, and the
 * test checks the files on disk or the screen started next. The last test opens a video viewer
 * directly and takes it through pause and resume.
 */
package com.elmeto.ipdvhero.device.scanfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.CameraTestBase;
import com.elmeto.ipdvhero.device.info.VideoDeviceInfoActivity;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.view.MyCustomGSYPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The file browser's phone page: the copies downloaded from the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PhoneFilePageTest extends CameraTestBase {

    @Test
    public void phoneCopyIsListedAndDeleted() throws Exception {
        File folder = new File(PathUtil.getIpdvhero(), PathUtil.getDownloadPicture());
        // The download folder may not exist yet, so it is created first.
        folder.mkdirs();
        File picture = new File(folder, "Hero-2026-12-17 10-00-00.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Four bytes are written so the picture is not empty.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Every media file in these tests gets a .THM with the same base name.
        new FileOutputStream(new File(folder, "Hero-2026-12-17 10-00-00.THM")).close();
        ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        final PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) activity.findViewById(R.id.expandable_scan_phone);
        // Pictures sit in group 1; one child there means the scan has finished.
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds the first picture's row straight from the adapter so its delete button can be
        // tapped.
        View row = adapter.getChildView(1, 0, true, null, list);
        row.findViewById(R.id.bt_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row must go and the file must be removed from disk.
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 0);
        assertFalse(picture.exists());
    }

    @Test
    public void pictureNamedWithoutDashIsListed() throws Exception {
        File folder = new File(PathUtil.getIpdvhero(), PathUtil.getDownloadPicture());
        folder.mkdirs();
        // The name has no dash, and the row must still show it as photo, without the extension.
        new FileOutputStream(new File(folder, "photo.jpg")).close();
        new FileOutputStream(new File(folder, "photo.THM")).close();
        ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        final PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) activity.findViewById(R.id.expandable_scan_phone);
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);

        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("photo", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
    }

    @Test
    public void selectAllAfterATapDeletesEveryPicture() throws Exception {
        File folder = new File(PathUtil.getIpdvhero(), PathUtil.getDownloadPicture());
        folder.mkdirs();
        File first = new File(folder, "Hero-2026-12-17 10-00-00.jpg");
        File second = new File(folder, "Hero-2026-12-17 10-00-01.jpg");
        // Two pictures whose names differ by one second, each with its own .THM.
        for (File file : new File[]{first, second}) {
            new FileOutputStream(file).close();
            new FileOutputStream(new File(folder, file.getName().replace(".jpg", ".THM"))).close();
        }
        ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        final PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) activity.findViewById(R.id.expandable_scan_phone);
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        // the pictures' group opened from its pinned header
        ((PinnedHeaderPhoneExpandableAdapter) list.getExpandableListAdapter()).setGroupClickStatus(1, 1);

        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        row.findViewById(R.id.ll_phone_scan).performLongClick();
        row.findViewById(R.id.ll_phone_scan).performClick(); // the release of the long press selects the row
        // Selects all, deletes and confirms with btn_sure; the files are checked right away, with
        // no await.
        activity.findViewById(R.id.select_all).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void phoneVideoIsShared() throws Exception {
        File folder = new File(PathUtil.getIpdvhero(), PathUtil.getDownloadVideo());
        folder.mkdirs();
        // A video in the video folder, which the page lists in group 0.
        new FileOutputStream(new File(folder, "Hero-2026-12-17 10-00-00.mp4")).close();
        new FileOutputStream(new File(folder, "Hero-2026-12-17 10-00-00.THM")).close();
        ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        final PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) activity.findViewById(R.id.expandable_scan_phone);
        await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);

        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        row.findViewById(R.id.ll_phone_scan).performClick();
        // Tapping the row only records the viewer's Intent, which is then built into
        // VideoDeviceInfoActivity.
        Intent open = shadowOf(activity).getNextStartedActivity();
        VideoDeviceInfoActivity viewer = Robolectric.buildActivity(VideoDeviceInfoActivity.class, open).setup().get();
        TextView share = (TextView) viewer.findViewById(R.id.tv_title_right);
        // The share action must be visible and laid out with a non-zero width, not just present.
        assertTrue(share.isShown() && viewer.findViewById(R.id.title_right_area).getWidth() > 0);
        assertEquals(viewer.getString(R.string.share), share.getText().toString());
        viewer.findViewById(R.id.title_right_area).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The started Intent is a chooser whose EXTRA_INTENT carries ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** A phone video plays again when the user comes back to it from another app. */
    @Test
    public void phoneVideoPlaysAgainAfterAnotherApp() throws Exception {
        Bundle bundle = new Bundle();
        // A path under the app folder; no file is created there.
        bundle.putString("VIDEOPATH", new File(PathUtil.getIpdvhero(), "clip.mp4").getPath());
        ActivityController<VideoDeviceInfoActivity> viewer = Robolectric.buildActivity(VideoDeviceInfoActivity.class,
                new Intent().putExtra("bundle", bundle)).setup();
        VideoView video = ((MyCustomGSYPlayer) viewer.get().findViewById(R.id.playijkplayer)).getVideoView();
        // Takes the activity through leaving for another app and coming back; the video must end
        // in ShadowVideoView's START state.
        viewer.pause().stop().restart().resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}

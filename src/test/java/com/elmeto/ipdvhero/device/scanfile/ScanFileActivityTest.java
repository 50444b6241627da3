/*
 * Robolectric tests for the file browser's camera page, using the camera provided by the base
 * class. Before each test, setup records one video and takes one photo on the camera. It then
 * opens ScanFileActivity, turns the fragment's pager to its second page, and waits until the
 * camera listing has arrived. Each test acts on the first row of group 0, which holds the video.
 * It then checks the result on disk, either in the phone's download folder or in the camera's own
 * folder.
 */
package com.elmeto.ipdvhero.device.scanfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.CameraTestBase;
import com.elmeto.ipdvhero.utils.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The file browser's camera page against the camera stand-in's memory card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ScanFileActivityTest extends CameraTestBase {
    private ScanFileActivity mActivity;
    private PinnedHeaderExpandableListView mList;
    private String mVideo;

    @Before
    public void openCameraPage() throws Exception {
        mCamera.record(true);
        // Stopping the recording returns the video's path with a "file=sd/" prefix, which the
        // tests strip to find the file under the camera folder.
        mVideo = mCamera.record(false);
        mCamera.photo();
        mActivity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        ((ScanFileFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .getScrollViewPager().setCurrentItem(1);
        mList = (PinnedHeaderExpandableListView) mActivity.findViewById(R.id.expandable_scan_device);
        // Group 1 holding one entry (the photo) is taken as the sign that the camera listing has
        // loaded.
        await(() -> mList.getExpandableListAdapter().getChildrenCount(1) == 1);
    }

    /**
     * Clicks button id of the video's row.
     */
    private void clickVideoRow(int id) {
        // A null convertView makes the adapter build a fresh row bound to group 0, child 0, rather
        // than reuse one on screen.
        View row = mList.getExpandableListAdapter().getChildView(0, 0, true, null, mList);
        row.findViewById(id).performClick();
    }

    @Test
    public void cameraFilesAreListed() {
        assertEquals(1, mList.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void downloadLandsInThePhonesFolder() throws Exception {
        clickVideoRow(R.id.bt_download);
        final File folder = new File(PathUtil.getIpdvhero(), PathUtil.getDownloadVideo());
        final long size = new File(mCamera.folder(), mVideo.substring("file=sd/".length())).length();
        // the video comes with its thumbnail; each is written under a ".tmp" name, renamed when complete
        await(() -> {
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // Matching the card file's exact length skips ".tmp" files and half-written
                // copies, so the wait ends only on a complete download.
                if (files[i].getName().endsWith(".mp4") && files[i].length() == size) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void deletedFileIsGoneFromTheCamera() throws Exception {
        File file = new File(mCamera.folder(), mVideo.substring("file=sd/".length()));
        assertTrue(file.exists());
        clickVideoRow(R.id.bt_delete);
        // Delete first asks for confirmation; the file must still exist until its dialog's sure
        // button is clicked.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        await(() -> !file.exists());
    }
}

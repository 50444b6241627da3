package com.elmeto.ipdvhero.device.scanfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.CameraTestBase;
import com.elmeto.ipdvhero.utils.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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
        folder.mkdirs();
        File picture = new File(folder, "Hero-2026-12-17 10-00-00.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        new FileOutputStream(new File(folder, "Hero-2026-12-17 10-00-00.THM")).close();
        ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
        final PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) activity.findViewById(R.id.expandable_scan_phone);
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(1, 0, true, null, list);
        row.findViewById(R.id.bt_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 0);
        assertFalse(picture.exists());
    }
}

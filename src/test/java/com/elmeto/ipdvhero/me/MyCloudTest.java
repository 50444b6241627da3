/*
 * Tests for the Me tab's cloud videos and pictures, and for their detail pages, run against a
 * cloud started once for the whole class. Because that cloud is shared, each test signs in under
 * its own open ids (m1-a, m2-a, ...), so one test's records never show up in another's lists.
 * Content is posted through CloudUsers. The screen is then reached either through meTab or through
 * page, which builds a detail activity from an intent that carries the item's id in a "bundle"
 * extra. commentAs switches to a second user to comment and then switches back to the owner.
 * Assertions check both the texts on screen and the cloud's records.
 */
package com.elmeto.ipdvhero.me;

import static com.elmeto.ipdvhero.social.CloudUsers.records;
import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.inRow;
import static com.elmeto.ipdvhero.social.Screens.pullToRefresh;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.social.CloudUsers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The Me tab's cloud videos and pictures and their pages on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MyCloudTest {
    /**
     * Passed to postVideo in place of the 0 used for plain videos; a video posted with it is
     * listed under the alarm title and survives batch delete.
     */
    private static final int ALARM = 340574292;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once per class, not once per test, which is why every test uses fresh open ids.
        CloudUsers.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUsers.stop();
    }

    private static String id(String table, String uid) {
        // Returns the id of the first record in the table whose uid matches; it throws
        // IndexOutOfBoundsException if the user has no such record.
        return String.valueOf(records(table, "uid", uid).get(0).get("id"));
    }

    /** The page of a video or picture, opened with its id as the lists open it. */
    private static <T extends Activity> T page(Class<T> cls, String key, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(key, id);
        // The id goes under the given key ("vid" for videos, "id" for pictures) inside a bundle
        // stored as the "bundle" extra.
        return Robolectric.buildActivity(cls, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    /** Another user comments on the item; the owner signs in again. */
    private static void commentAs(String openId, String ownerOpenId, boolean video, String id, String text) throws Exception {
        // The comment is sent while signed in as the other user, so it is authored by them and not
        // by the owner.
        CloudUsers.signIn(openId);
        HashMap<String, String> comment = new HashMap<>();
        comment.put(video ? "vid" : "pid", id);
        comment.put("comment", text);
        HttpPackaging api = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN);
        (video ? api.commentVideo(comment) : api.commentPicture(comment)).toBlocking().first();
        // Signs the owner back in, because later screens and record lookups run as the owner.
        CloudUsers.signIn(ownerOpenId);
    }

    private static void sureInLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
    }

    /** The Me tab of the main screen, on its videos (0) or pictures (1) page. */
    private static MainActivity meTab(int page) throws Exception {
        final MainActivity main = CloudUsers.mainScreen();
        ((TabLayout) main.findViewById(R.id.tab_findfragment_title)).getTabAt(0).select();
        ((TabLayout) main.findViewById(R.id.tablayout_me)).getTabAt(page).select();
        return main;
    }

    /** Taps the Me tab's Edit button. */
    private static void edit(MainActivity main) {
        main.findViewById(R.id.edit_my).performClick();
    }

    @Test
    public void meTabHasVideosAndPicturesAndAnEditMode() throws Exception {
        CloudUsers.signIn("m1-a");
        CloudUsers.postVideo("Bay ride", 0);
        final MainActivity main = meTab(0);
        final View root = main.findViewById(R.id.my_content_viewpager);
        // Besides the posted title, both page labels must be present in the Me tab's own tab bar.
        await(() -> texts(root).contains("Bay ride") && texts(main.findViewById(R.id.tablayout_me)).containsAll(
                Arrays.asList(main.getString(R.string.video_cloud), main.getString(R.string.picture_cloud))));
        // Edit works as a toggle: the first tap shows the select-all control and the second tap
        // hides it again.
        edit(main);
        // The null check covers the time before the edit controls are inflated, when the lookup
        // returns null.
        await(() -> root.findViewById(R.id.select_all) != null && root.findViewById(R.id.select_all).isShown());
        edit(main);
        await(() -> !root.findViewById(R.id.select_all).isShown());
    }

    @Test
    public void myVideosAreListedByDay() throws Exception {
        CloudUsers.signIn("m2-a");
        CloudUsers.postVideo("Morning run", 0);
        CloudUsers.postVideo("Evening run", 0);
        final View root = meTab(0).findViewById(R.id.my_content_viewpager);
        // Videos are grouped under a day header; its text is the date in yyyy-MM-dd form followed
        // by a space.
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        await(() -> texts(root).containsAll(Arrays.asList(today + " ", "Morning run", "Evening run")));
    }

    @Test
    public void batchDeleteKeepsAFreshAlarmVideo() throws Exception {
        String a = CloudUsers.signIn("m3-a");
        CloudUsers.postVideo("Plain clip", 0);
        CloudUsers.postVideo("Alarm clip", ALARM);
        MainActivity main = meTab(0);
        final View root = main.findViewById(R.id.my_content_viewpager);
        // an alarm video is listed under the alarm title
        final String alarm = main.getString(R.string.combinename);
        await(() -> texts(root).contains("Plain clip") && texts(root).contains(alarm));
        edit(main);
        // Both rows are selected in edit mode before delete, so the only record left shows which
        // video the deletion kept.
        inRow(root, "Plain clip", R.id.play_part).performClick();
        inRow(root, alarm, R.id.play_part).performClick();
        root.findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("videos", "uid", a).size() == 1);
        // The single remaining record must be the alarm video.
        assertEquals("Alarm clip", records("videos", "uid", a).get(0).get("title"));
    }

    @Test
    public void myPicturesAreListed() throws Exception {
        CloudUsers.signIn("m4-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        final View root = meTab(1).findViewById(R.id.my_content_viewpager);
        await(() -> {
            // The result of texts is discarded; only the image view lookup decides when the wait
            // ends.
            texts(root);
            return root.findViewById(R.id.ivImage) != null;
        });
    }

    @Test
    public void batchDeleteRemovesPicturesFromTheCloud() throws Exception {
        final String a = CloudUsers.signIn("m5-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        MainActivity main = meTab(1);
        final View root = main.findViewById(R.id.my_content_viewpager);
        await(() -> {
            texts(root);
            return root.findViewById(R.id.ivImage) != null;
        });
        edit(main);
        texts(root);
        ((View) root.findViewById(R.id.ivImage).getParent()).performClick();
        root.findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        // Deletion is judged by the user's "photos" records in the cloud becoming empty.
        await(() -> records("photos", "uid", a).isEmpty());
    }

    @Test
    public void videoPageShowsItsComments() throws Exception {
        String a = CloudUsers.signIn("m6-a");
        CloudUsers.postVideo("Ridge line", 0);
        // The video is commented on by m6-b, so the page shows a comment from another user.
        commentAs("m6-b", "m6-a", true, id("videos", a), "What a view");
        final VideoInfoActivity page = page(VideoInfoActivity.class, "vid", id("videos", a));
        await(() -> texts(page.getWindow().getDecorView()).containsAll(Arrays.asList("Ridge line", "What a view")));
    }

    @Test
    public void editedVideoTitleIsReadBackAndDeleteRemovesIt() throws Exception {
        final String a = CloudUsers.signIn("m7-a");
        CloudUsers.postVideo("Draft title", 0);
        final VideoInfoActivity page = page(VideoInfoActivity.class, "vid", id("videos", a));
        await(() -> texts(page.getWindow().getDecorView()).contains("Draft title"));

        page.findViewById(R.id.title_right_area).performClick();
        // The title bar's menu opens as a popup window; its edit button opens the dialog read
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title_video)).setText("Final title");
        edit.findViewById(R.id.video_public).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new title is read back from the cloud record, not from the screen.
        await(() -> "Final title".equals(records("videos", "uid", a).get(0).get("title")));

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("videos", "uid", a).isEmpty() && page.isFinishing());
        // After deleting, the page finishes with result code 3000.
        assertEquals(3000, shadowOf(page).getResultCode());
    }

    @Test
    public void picturePageShowsItsComments() throws Exception {
        String a = CloudUsers.signIn("m8-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        commentAs("m8-b", "m8-a", false, id("photos", a), "Sharp shot");
        final PictureInfoActivity page = page(PictureInfoActivity.class, "id", id("photos", a));
        await(() -> texts(page.getWindow().getDecorView()).contains("Sharp shot"));
    }

    @Test
    public void pullingThePicturePageShowsANewComment() throws Exception {
        String a = CloudUsers.signIn("m11-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        // The first comment exists before the page opens; the second one is added only after the
        // page has loaded.
        commentAs("m11-b", "m11-a", false, id("photos", a), "Sharp shot");
        final PictureInfoActivity page = page(PictureInfoActivity.class, "id", id("photos", a));
        final View root = page.getWindow().getDecorView();
        await(() -> texts(root).contains("Sharp shot"));
        commentAs("m11-c", "m11-a", false, id("photos", a), "Lovely light");
        // The second comment is expected to appear only after a pull to refresh.
        pullToRefresh((SwipeRefreshLayout) page.findViewById(R.id.sr_video_swpierefresh));
        await(() -> texts(root).containsAll(Arrays.asList("Sharp shot", "Lovely light")));
    }

    @Test
    public void editedPictureIsReadBackAndDeleteRemovesIt() throws Exception {
        final String a = CloudUsers.signIn("m9-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        final PictureInfoActivity page = page(PictureInfoActivity.class, "id", id("photos", a));
        // Waits until the title bar's right area has a click listener before tapping it.
        await(() -> page.findViewById(R.id.title_right_area).hasOnClickListeners());

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title_video)).setText("Harbour lights");
        edit.findViewById(R.id.video_public).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Harbour lights".equals(records("photos", "uid", a).get(0).get("title")));

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("photos", "uid", a).isEmpty());
    }

    @Test
    public void ownerDeletesAComment() throws Exception {
        String a = CloudUsers.signIn("m10-a");
        CloudUsers.postVideo("Quiet street", 0);
        commentAs("m10-b", "m10-a", true, id("videos", a), "First!");
        final VideoInfoActivity page = page(VideoInfoActivity.class, "vid", id("videos", a));
        final View root = page.getWindow().getDecorView();
        await(() -> texts(root).contains("First!"));
        // A long click on the comment row opens a popup that holds the delete button.
        inRow(root, "First!", R.id.rl_comment_part).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_comment_delete).performClick();
        // The comment must be gone both from the cloud's "comments" table (matched by target video
        // id) and from the screen.
        await(() -> records("comments", "target", id("videos", a)).isEmpty() && !texts(root).contains("First!"));
    }
}

package com.elmeto.ipdvhero.me;

import static com.elmeto.ipdvhero.social.CloudUsers.records;
import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.inRow;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.my_cloud_picture.fragment.MyPictureFragment;
import com.elmeto.ipdvhero.me.my_cloud_video.fragment.JournalFragment;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.social.Screens;
import com.elmeto.ipdvhero.utils.EventBusEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * The Me tab's cloud videos and pictures and their pages on the cloud stand-in (jobs M2-M10).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MyCloudTest {
    private static final int ALARM = 340574292;

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudUsers.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUsers.stop();
    }

    private static String id(String table, String uid) {
        return String.valueOf(records(table, "uid", uid).get(0).get("id"));
    }

    /** The page of a video or picture, opened with its id as the lists open it. */
    private static <T extends Activity> T page(Class<T> cls, String key, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(key, id);
        return Robolectric.buildActivity(cls, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    /** Another user comments on the item; the owner signs in again. */
    private static void commentAs(String openId, String ownerOpenId, boolean video, String id, String text) throws Exception {
        CloudUsers.signIn(openId);
        HashMap<String, String> comment = new HashMap<>();
        comment.put(video ? "vid" : "pid", id);
        comment.put("comment", text);
        HttpPackaging api = HttpPackaging.getInstance(HttpPackaging.TPYE_TOKEN);
        (video ? api.commentVideo(comment) : api.commentPicture(comment)).toBlocking().first();
        CloudUsers.signIn(ownerOpenId);
    }

    private static void sureInLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
    }

    @Test
    public void myVideosAreListedByDay() throws Exception {
        CloudUsers.signIn("m2-a");
        CloudUsers.postVideo("Morning run", 0);
        CloudUsers.postVideo("Evening run", 0);
        final View root = Screens.host(new JournalFragment()).getWindow().getDecorView();
        await(() -> texts(root).contains("Morning run") && texts(root).contains("Evening run"));
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertTrue(texts(root).toString(), texts(root).stream().anyMatch(t -> t.trim().equals(today)));
    }

    @Test
    public void batchDeleteKeepsAFreshAlarmVideo() throws Exception {
        String a = CloudUsers.signIn("m3-a");
        CloudUsers.postVideo("Plain clip", 0);
        CloudUsers.postVideo("Alarm clip", ALARM);
        final View root = Screens.host(new JournalFragment()).getWindow().getDecorView();
        await(() -> texts(root).contains("Plain clip") && texts(root).contains("Alarm clip"));
        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.video.edit.status.click", true));
        inRow(root, "Plain clip", R.id.play_part).performClick();
        inRow(root, "Alarm clip", R.id.play_part).performClick();
        root.findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("videos", "uid", a).size() == 1);
        assertEquals("Alarm clip", records("videos", "uid", a).get(0).get("title"));
    }

    @Test
    public void myPicturesAreListed() throws Exception {
        CloudUsers.signIn("m4-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        final View root = Screens.host(new MyPictureFragment()).getWindow().getDecorView();
        await(() -> {
            texts(root);
            return root.findViewById(R.id.ivImage) != null;
        });
    }

    @Test
    public void batchDeleteRemovesPicturesFromTheCloud() throws Exception {
        final String a = CloudUsers.signIn("m5-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        final View root = Screens.host(new MyPictureFragment()).getWindow().getDecorView();
        await(() -> {
            texts(root);
            return root.findViewById(R.id.ivImage) != null;
        });
        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picture.edit.status.click", true));
        ((View) root.findViewById(R.id.ivImage).getParent()).performClick();
        root.findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("photos", "uid", a).isEmpty());
    }

    @Test
    public void videoPageShowsItsComments() throws Exception {
        String a = CloudUsers.signIn("m6-a");
        CloudUsers.postVideo("Ridge line", 0);
        commentAs("m6-b", "m6-a", true, id("videos", a), "What a view");
        final VideoInfoActivity page = page(VideoInfoActivity.class, "vid", id("videos", a));
        await(() -> texts(page.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Ridge line", "What a view")));
    }

    @Test
    public void editedVideoTitleIsReadBackAndDeleteRemovesIt() throws Exception {
        final String a = CloudUsers.signIn("m7-a");
        CloudUsers.postVideo("Draft title", 0);
        final VideoInfoActivity page = page(VideoInfoActivity.class, "vid", id("videos", a));
        await(() -> texts(page.getWindow().getDecorView()).contains("Draft title"));

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.et_title_video)).setText("Final title");
        edit.findViewById(R.id.video_public).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Final title".equals(records("videos", "uid", a).get(0).get("title")));

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
        sureInLatestDialog();
        await(() -> records("videos", "uid", a).isEmpty() && page.isFinishing());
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
    public void editedPictureIsReadBackAndDeleteRemovesIt() throws Exception {
        final String a = CloudUsers.signIn("m9-a");
        CloudUsers.postPicture(PictureType.NORMAL);
        final PictureInfoActivity page = page(PictureInfoActivity.class, "id", id("photos", a));
        await(() -> page.findViewById(R.id.title_right_area).hasOnClickListeners());

        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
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
        inRow(root, "First!", R.id.rl_comment_part).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_comment_delete).performClick();
        await(() -> records("comments", "target", id("videos", a)).isEmpty() && !texts(root).contains("First!"));
    }
}

package com.elmeto.ipdvhero.social;

import static com.elmeto.ipdvhero.social.CloudUsers.records;
import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.inRow;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.friendpck.CustomDeleteView;
import com.elmeto.ipdvhero.friendpck.FriendListActivity;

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

/**
 * Another user's page and my friend list on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OtherUserTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudUsers.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUsers.stop();
    }

    /** The signed-in user opens uid's page, as from a feed's avatar. */
    private static OtherActivity page(String uid) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("fid", uid);
        final OtherActivity page = Robolectric.buildActivity(OtherActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
        await(() -> page.findViewById(R.id.title_right_area).hasOnClickListeners());
        return page;
    }

    /** Opens the page's menu and taps the item with id. */
    private static void menu(OtherActivity page, int id) {
        page.findViewById(R.id.title_right_area).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    @Test
    public void friendRequestReachesTheOtherUser() throws Exception {
        String b = CloudUsers.signIn("f12-b");
        final String a = CloudUsers.signIn("f12-a");
        menu(page(b), R.id.friend_part);
        await(() -> records("messages", "to", b).size() == 1);
        assertEquals(a, records("messages", "to", b).get(0).get("publisher"));
    }

    @Test
    public void otherUsersPageShowsTheirVideosAndPictures() throws Exception {
        String b = CloudUsers.signIn("f13-b");
        CloudUsers.postVideo("Valley view", 0);
        CloudUsers.postPicture(PictureType.NORMAL);
        CloudUsers.signIn("f13-a");
        final OtherActivity page = page(b);
        await(() -> texts(page.getWindow().getDecorView()).contains("Valley view"));
        ((ViewPager) page.findViewById(R.id.vp_other)).setCurrentItem(1);
        await(() -> {
            RecyclerView pictures = page.findViewById(R.id.groupRecyclerView);
            texts(page.getWindow().getDecorView());
            return pictures != null && pictures.getAdapter().getItemCount() > 0;
        });
    }

    @Test
    public void remarkBlockAndDeleteAFriendFromTheirPage() throws Exception {
        final String b = CloudUsers.signIn("f14-b");
        final String a = CloudUsers.signIn("f14-a");
        CloudUsers.befriend("f14-b", b);
        CloudUsers.signIn("f14-a");
        OtherActivity page = page(b);

        menu(page, R.id.down_remark_part);
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remark.findViewById(R.id.et_remark_name)).setText("Cousin");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Cousin".equals(records("friends", "uid", a).get(0).get("remark")));

        menu(page, R.id.shield_part);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        await(() -> records("blocks", "uid", a).size() == 1);

        menu(page, R.id.friend_part);
        await(() -> records("friends", "uid", a).isEmpty());
    }

    /** Slides the friend row with text open, as a finger would, to show its buttons. */
    private static void slideOpen(View root, String text) {
        CustomDeleteView row = (CustomDeleteView) inRow(root, text, R.id.layout_content).getParent().getParent();
        row.scrollTo(row.getChildAt(0).getWidth(), 0);
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void friendListRemarksAndDeletesAFriend() throws Exception {
        final String b = CloudUsers.signIn("f15-b");
        final String a = CloudUsers.signIn("f15-a");
        CloudUsers.befriend("f15-b", b);
        CloudUsers.signIn("f15-a");
        final String name = (String) records("users", "id", b).get(0).get("name");
        final FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        final View root = list.getWindow().getDecorView();
        await(() -> texts(root).contains(name));

        slideOpen(root, name);
        inRow(root, name, R.id.tv_remark).performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remark.findViewById(R.id.et_remark_name)).setText("Neighbour");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Neighbour".equals(records("friends", "uid", a).get(0).get("remark")) && texts(root).contains("Neighbour"));

        slideOpen(root, "Neighbour");
        inRow(root, "Neighbour", R.id.tv_delete).performClick();
        await(() -> records("friends", "uid", a).isEmpty() && !texts(root).contains("Neighbour"));
    }
}

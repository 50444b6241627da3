/*
 * Drives OtherActivity and FriendListActivity against TestCloud, which this class starts once
 * before its cases and stops after all of them. Each case signs users in through CloudUsers with
 * its own openIds, acts through the screens (popup menus, dialogs, sliding rows, list scrolls),
 * then polls the cloud's records with Screens.await until the expected rows appear or vanish. The
 * user who acts is whoever CloudUsers.signIn ran for last, so the order of sign-ins decides who
 * does what. befriend leaves the other user signed in, which is why cases sign in again after it.
 */
package com.elmeto.ipdvhero.social;

import static com.elmeto.ipdvhero.social.CloudUsers.records;
import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.inRow;
import static com.elmeto.ipdvhero.social.Screens.pullToRefresh;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.friendpck.CustomDeleteView;
import com.elmeto.ipdvhero.friendpck.FriendListActivity;
import com.elmeto.ipdvhero.message.TestCloud;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;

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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stub.cloud.CloudSeed;

/**
 * Another user's page and my friend list on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OtherUserTest {

    /**
     * One cloud serves every case, so records from earlier cases remain; distinct openIds give
     * each case its own user ids to look records up by.
     */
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
        // The page reads the user id as "fid" from a Bundle nested under the intent's "bundle"
        // extra, not from a plain extra.
        final OtherActivity page = Robolectric.buildActivity(OtherActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
        // menu() clicks the title's right area straight away, so page() returns only once that
        // view has a click listener.
        await(() -> page.findViewById(R.id.title_right_area).hasOnClickListeners());
        return page;
    }

    /** Opens the page's menu and taps the item with id. */
    private static void menu(OtherActivity page, int id) {
        page.findViewById(R.id.title_right_area).performClick();
        // The menu opens as a popup window, and only the latest one is read, so this must follow
        // directly after the click that opened it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    @Test
    public void friendRequestReachesTheOtherUser() throws Exception {
        // b signs up first and a second, so a is the signed-in user who opens b's page.
        String b = CloudUsers.signIn("f12-b");
        final String a = CloudUsers.signIn("f12-a");
        menu(page(b), R.id.friend_part);
        // On a non-friend's page, friend_part sends a request, which the cloud stores as one
        // message addressed to b with a as publisher.
        await(() -> records("messages", "to", b).size() == 1);
        assertEquals(a, records("messages", "to", b).get(0).get("publisher"));
    }

    @Test
    public void otherUsersPageShowsTheirVideosAndPictures() throws Exception {
        // b posts one video and one picture while signed in; only then does a sign in and open b's
        // page.
        String b = CloudUsers.signIn("f13-b");
        CloudUsers.postVideo("Valley view", 0);
        CloudUsers.postPicture(PictureType.NORMAL);
        CloudUsers.signIn("f13-a");
        final OtherActivity page = page(b);
        await(() -> texts(page.getWindow().getDecorView()).contains("Valley view"));
        ((ViewPager) page.findViewById(R.id.vp_other)).setCurrentItem(1);
        await(() -> {
            // Page 1 of the pager holds the pictures; its list may be null until that page is
            // built, so the wait lays out the screen and checks for null first.
            RecyclerView pictures = page.findViewById(R.id.groupRecyclerView);
            texts(page.getWindow().getDecorView());
            return pictures != null && pictures.getAdapter().getItemCount() > 0;
        });
    }

    @Test
    public void remarkBlockAndDeleteAFriendFromTheirPage() throws Exception {
        final String b = CloudUsers.signIn("f14-b");
        final String a = CloudUsers.signIn("f14-a");
        // befriend ends with b signed in, so a signs in again before opening b's page.
        CloudUsers.befriend("f14-b", b);
        CloudUsers.signIn("f14-a");
        OtherActivity page = page(b);

        menu(page, R.id.down_remark_part);
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remark.findViewById(R.id.et_remark_name)).setText("Cousin");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The remark is stored on a's row in the friends table, found by uid a.
        await(() -> "Cousin".equals(records("friends", "uid", a).get(0).get("remark")));

        menu(page, R.id.shield_part);
        // Blocking asks for a confirmation in a second dialog; after it, one blocks row for a is
        // expected.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        await(() -> records("blocks", "uid", a).size() == 1);

        // On a friend's page the same friend_part item removes the friendship rather than sending
        // a request, leaving a with no friends rows.
        menu(page, R.id.friend_part);
        await(() -> records("friends", "uid", a).isEmpty());
    }

    /** Slides the friend row with text open, as a finger would, to show its buttons. */
    private static void slideOpen(View root, String text) {
        // inRow returns the row's layout_content view; its grandparent is the CustomDeleteView
        // that slides.
        CustomDeleteView row = (CustomDeleteView) inRow(root, text, R.id.layout_content).getParent().getParent();
        // Scrolling by the first child's width moves it aside, and the ACTION_UP hands the row a
        // finger lift at that position, as the end of a swipe would.
        row.scrollTo(row.getChildAt(0).getWidth(), 0);
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void friendListRemarksAndDeletesAFriend() throws Exception {
        final String b = CloudUsers.signIn("f15-b");
        final String a = CloudUsers.signIn("f15-a");
        CloudUsers.befriend("f15-b", b);
        CloudUsers.signIn("f15-a");
        // The list shows b by the name on b's users record, so the name is read from the cloud
        // rather than assumed.
        final String name = (String) records("users", "id", b).get(0).get("name");
        final FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        final View root = list.getWindow().getDecorView();
        await(() -> texts(root).contains(name));

        slideOpen(root, name);
        inRow(root, name, R.id.tv_remark).performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remark.findViewById(R.id.et_remark_name)).setText("Neighbour");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the stored remark and the row showing it, because from here on the row is
        // found by the remark text.
        await(() -> "Neighbour".equals(records("friends", "uid", a).get(0).get("remark")) && texts(root).contains("Neighbour"));

        slideOpen(root, "Neighbour");
        inRow(root, "Neighbour", R.id.tv_delete).performClick();
        await(() -> records("friends", "uid", a).isEmpty() && !texts(root).contains("Neighbour"));
    }

    /** Signs in as me with twelve friends (a page of ten and two more); opens my friend list. */
    private static RecyclerView friendListWithTwelve(String me) throws Exception {
        String uid = CloudUsers.signIn(me);
        for (int i = 0; i < 12; i++) {
            // Friends are written straight into the friends table, with no requests;
            // TestCloud.signIn returns each friend's user record, whose id is taken.
            Object friend = TestCloud.signIn(me + "-friend" + i).get("id");
            CloudSeed.insert(TestCloud.server, "friends", new HashMap<>(Map.of("uid", uid, "fuid", friend)));
        }
        FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Eleven items are the first page of ten friends plus the footer row, which later sits at
        // position 10.
        await(() -> list.getAdapter().getItemCount() == 11);
        return list;
    }

    /** Scrolls list from its top to its end, as a finger would, which asks for the next page. */
    private static void scrollToEnd(RecyclerView list) {
        // Starting from the top, with the looper idled, gives the smooth scroll a known start; two
        // seconds of looper time let it reach the last item and ask for the next page.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The number of times list's adapter has told it to show its rows again. */
    private static int[] changesOf(RecyclerView list) {
        // The array is shared with the observer, so the caller reads a live count after each later
        // action.
        final int[] changes = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only whole-list onChanged calls are counted; range insert or remove notices do
                // not touch this counter.
                changes[0]++;
            }
        });
        return changes;
    }

    @Test
    public void friendListRefreshedAndScrolledAgainListsEachFriendOnce() throws Exception {
        RecyclerView list = friendListWithTwelve("fl-dup");
        scrollToEnd(list);
        // Thirteen items: all twelve friends plus the footer.
        await(() -> list.getAdapter().getItemCount() == 13);

        int[] changes = changesOf(list);
        // The refresh layout is found through the list's parent, where it sits beside the list.
        pullToRefresh(((View) list.getParent()).findViewById(R.id.refresh_layout));
        // The refresh must cause one whole-list change and the second scroll one more; the count
        // staying 13 shows no friend is listed twice.
        await(() -> changes[0] == 1);
        scrollToEnd(list);
        await(() -> changes[0] == 2);
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void friendListPageThatFailedIsAskedForAgain() throws Exception {
        RecyclerView list = friendListWithTwelve("fl-fail");
        // The client's cloud URL comes from this system property; it is pointed at loopback port
        // 1, so the next page request fails, and it is restored in finally so later cases reach
        // the cloud.
        String cloud = System.getProperty(RetrofitManager.CLOUD_URL_PROPERTY);
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            scrollToEnd(list);
            // Position 10 holds the footer after the ten friends; once the load fails, it must
            // read no_more_data.
            TextView footer = (TextView) list.getLayoutManager().findViewByPosition(10);
            await(() -> RuntimeEnvironment.getApplication().getString(R.string.no_more_data).equals(footer.getText().toString()));
        } finally {
            System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, cloud);
        }
        // With the URL restored, another scroll must ask for the failed page again and end with
        // all twelve friends plus the footer.
        scrollToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 13);
    }
}


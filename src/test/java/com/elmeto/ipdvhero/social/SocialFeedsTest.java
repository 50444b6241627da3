/*
 * Checks the Social tab with TestCloud started once for the class: the sub-tab strip and the
 * sub-tab remembered in MainActivity, the Friends, Players and Track feeds hosted one fragment at
 * a time, and what a viewer does to another user's post. Most cases sign a poster in, post through
 * CloudUsers, sign the viewer in last, open a feed and wait for the post's title with
 * Screens.await. Actions are then checked against the cloud's records, looked up by the video id
 * that vid() finds by title. Each case uses its own openIds and titles, so records left in the
 * shared cloud by other cases do not match.
 */
package com.elmeto.ipdvhero.social;

import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.inRow;
import static com.elmeto.ipdvhero.social.CloudUsers.records;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.report.ReportActivity;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Social tab and its feeds with two users on the cloud stand-in: what each feed shows and what
 * a user does to a post from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SocialFeedsTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudUsers.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUsers.stop();
    }

    /** B posts; A opens the Players feed and sees the post. */
    private static AppCompatActivity playersFeedOfOthersPost(String name, String title) throws Exception {
        // The poster signs in as name-b and the viewer as name-a last, so the feed opens as the
        // viewer.
        CloudUsers.signIn(name + "-b");
        CloudUsers.postVideo(title, 0);
        CloudUsers.signIn(name + "-a");
        AppCompatActivity feed = Screens.host(new PlayerFragment());
        final View root = feed.getWindow().getDecorView();
        // Returns only once the row with the title is bound, because callers find that row by its
        // title.
        await(() -> texts(root).contains(title));
        return feed;
    }

    /** The Friends page, loaded as the Social tab does when the page is shown. */
    private static View friendsPage() {
        FriendFragment friends = new FriendFragment();
        View root = Screens.host(friends).getWindow().getDecorView();
        friends.onPageChanged();
        return root;
    }

    private static String vid(String title) {
        // Takes the first videos record with the title; titles differ between cases, so it is that
        // case's post.
        return (String) records("videos", "title", title).get(0).get("id");
    }

    /**
     * Native graphics mode gives real text measurement, so the tab labels' widths and line counts
     * below are measured rather than left at zero.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void socialTabOpensOnPlayersAndRemembersTheLastSubTab() throws Exception {
        CloudUsers.signIn("f1-b");
        // The poster's track photo gives the Track sub-tab content to show: the location text
        // postPicture stores, checked at the end.
        CloudUsers.postPicture(PictureType.TRACK);
        CloudUsers.signIn("f1-a");
        final MainActivity main = CloudUsers.mainScreen();
        final View root = main.getWindow().getDecorView();
        final ViewPager social = main.findViewById(R.id.viewpager_device);
        // the toolbar's strip is laid out from its first show, each label on one line
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout strip = main.findViewById(R.id.tablayout_device);
        // A zero width would mean the strip was not laid out on its first show.
        assertTrue(strip.getWidth() > 0);
        for (int i = 0; i < strip.getTabCount(); i++) {
            assertEquals(1, ((TextView) strip.getTabAt(i).getCustomView().findViewById(R.id.tv_icon)).getLineCount());
        }
        await(() -> texts(root).containsAll(Arrays.asList(
                main.getString(R.string.friend), main.getString(R.string.player), main.getString(R.string.track))));
        // Index 1 is Players, the sub-tab the Social tab opens on.
        assertEquals(1, social.getCurrentItem());
        ((TabLayout) main.findViewById(R.id.tablayout_device)).getTabAt(2).select();
        // Leaving through bottom tab 0 and coming back through tab 1 leaves the Social tab and
        // re-enters it; it must return to sub-tab 2, picked before leaving.
        TabLayout bottom = main.findViewById(R.id.tab_findfragment_title);
        bottom.getTabAt(0).select();
        bottom.getTabAt(1).select();
        await(() -> social.getCurrentItem() == 2 && texts(root).contains("Shenzhen"));
    }

    @Test
    public void friendsFeedShowsAFriendsVideoOnceTheRequestIsAccepted() throws Exception {
        String b = CloudUsers.signIn("f2-b");
        CloudUsers.postVideo("Harbour at dusk", 0);
        CloudUsers.signIn("f2-a");
        final View before = friendsPage();
        // Before the friendship, the Friends page ends in its no-more-data footer and shows none
        // of b's videos.
        await(() -> texts(before).contains(MainApplication.getContext().getString(R.string.no_more_data)));
        assertFalse(texts(before).contains("Harbour at dusk"));
        // one list state: the empty list's footer says nothing of a load
        assertFalse(texts(before).contains(MainApplication.getContext().getString(R.string.loading)));

        // befriend ends with b signed in, so a signs in again and a fresh Friends page is loaded.
        CloudUsers.befriend("f2-b", b);
        CloudUsers.signIn("f2-a");
        final View after = friendsPage();
        await(() -> texts(after).contains("Harbour at dusk"));
    }

    /** Another player's videos show; scrolled to the end of the first ten, the next page comes. */
    @Test
    public void playersFeedShowsEveryPlayersVideoPageByPage() throws Exception {
        CloudUsers.signIn("f3-next-b");
        // Eleven videos, Lap 0 to Lap 10: one more than the first page of ten.
        for (int i = 0; i <= 10; i++) {
            CloudUsers.postVideo("Lap " + i, 0);
        }
        CloudUsers.signIn("f3-next-a");
        final View root = Screens.host(new PlayerFragment()).getWindow().getDecorView();
        await(() -> texts(root).contains("Lap 10"));
        // Lap 10 shows while Lap 0 does not, so the first page is newest first and Lap 0 sits only
        // on the next page.
        assertFalse(texts(root).contains("Lap 0"));
        RecyclerView list = root.findViewById(R.id.rv_playerrecyclerview);
        root.requestLayout(); // back to the window's height after texts()
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling to the last item asks for the next page; two seconds of looper time let the
        // smooth scroll finish and the load start.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> texts(root).contains("Lap 0"));
    }

    /** Pulls layout's list down past the refresh edge and lets go, as a finger would. */
    private static void pullToRefresh(View layout) {
        long t = SystemClock.uptimeMillis();
        // The pull distance is 400 dp turned into pixels by the display density; moving halfway
        // and then the full distance gives the layout a drag before the lift.
        float far = 400 * layout.getResources().getDisplayMetrics().density;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + far / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + far, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + far, 0));
    }

    /** After a new head photo, the user's own post in the Players feed still lets a refresh bring new posts. */
    @Test
    public void playersFeedRefreshesAfterANewHeadPhoto() throws Exception {
        CloudUsers.signIn("f5");
        // first is shown before second is posted, so only a refresh can bring second into the
        // feed.
        String first = CloudUsers.postVideo("Summit view", 0);
        final View root = Screens.host(new PlayerFragment()).getWindow().getDecorView();
        await(() -> texts(root).contains("Summit view"));
        String second = CloudUsers.postVideo("Ridge run", 0);
        // the account page's head photo upload, which tells the feeds once the photo is stored
        final Object before = DeviceService.getmSTSBean();
        UserLoad.getInstance().requireSTS();
        await(() -> DeviceService.getmSTSBean() != null && DeviceService.getmSTSBean() != before);
        File photo = new File(MainApplication.getContext().getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final boolean[] stored = new boolean[1];
        // On message 4 the handler posts HEAD_PHOTO_UPLOAD_SUCCESS on the default EventBus and
        // sets stored; all other messages are ignored.
        UserLoad.getInstance().startPhotoTask(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4) {
                    EventBus.getDefault().post(new EventBusEvent("HEAD_PHOTO_UPLOAD_SUCCESS"));
                    stored[0] = true;
                }
            }
        }, photo.getPath(), "icon", null, false, null, null, false);
        await(() -> stored[0]);
        // The feed has now had the head photo event; a pull must still bring in second.
        pullToRefresh(root.findViewById(R.id.sr_playerswpierefresh));
        try {
            await(() -> texts(root).contains("Ridge run"));
        } finally {
            // the posts leave the Players feed that the other cases read
            HashMap<String, Object> delete = new HashMap<>();
            delete.put("vids", Arrays.asList(first, second));
            // Deletes both videos by id as the signed-in f5 user, blocking until the cloud
            // answers.
            HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).deleteVideos(delete).toBlocking().first();
        }
    }

    @Test
    public void trackFeedShowsTrackPhotos() throws Exception {
        CloudUsers.signIn("f4-b");
        CloudUsers.postPicture(PictureType.TRACK);
        CloudUsers.signIn("f4-a");
        final View root = Screens.host(new TrackFragment()).getWindow().getDecorView();
        // Track photos are found by the location text postPicture gives them.
        await(() -> texts(root).contains("Shenzhen"));
    }

    @Test
    public void likeThenUnlikeAVideo() throws Exception {
        final View root = playersFeedOfOthersPost("f6", "Lake loop").getWindow().getDecorView();
        final String vid = vid("Lake loop");
        // The first click adds one likes row for the video; the same button clicked again must
        // remove it.
        inRow(root, "Lake loop", R.id.rl_like).performClick();
        await(() -> records("likes", "target", vid).size() == 1);
        inRow(root, "Lake loop", R.id.rl_like).performClick();
        await(() -> records("likes", "target", vid).isEmpty());
    }

    @Test
    public void commentIsSentButAnEmptyOrSensitiveOneIsRefused() throws Exception {
        final View root = playersFeedOfOthersPost("f7", "Old bridge").getWindow().getDecorView();
        final String vid = vid("Old bridge");
        String sensitive;
        try (BufferedReader words = new BufferedReader(new InputStreamReader(
                MainApplication.getContext().getAssets().open("sensitive_words.txt"), "UTF-8"))) {
            // The first line of the sensitive words asset, trimmed, gives a word the comment check
            // must refuse inside a longer text.
            sensitive = words.readLine().trim();
        }
        // Sends three comments: an empty one, one holding the sensitive word, and a plain one.
        // Only the last may be stored, so exactly one comments row is expected, and it must carry
        // that text.
        for (String text : new String[]{"", "so " + sensitive, "Lovely light"}) {
            inRow(root, "Old bridge", R.id.rl_comment).performClick();
            // CommentUtil keeps the popup in a static field, filled again by each click on the
            // row's comment button.
            View popup = CommentUtil.mPopWindow.getContentView();
            ((EditText) popup.findViewById(R.id.comment_content)).setText(text);
            popup.findViewById(R.id.comment_send).performClick();
        }
        await(() -> records("comments", "target", vid).size() == 1);
        assertEquals("Lovely light", records("comments", "target", vid).get(0).get("comment"));
    }

    @Test
    public void shareGoesThroughTheShareBoard() throws Exception {
        final View root = playersFeedOfOthersPost("f8", "Coast road").getWindow().getDecorView();
        inRow(root, "Coast road", R.id.rl_share).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 of the share dialog is chosen; success shows as a toast whose view holds the
        // share_success text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final String done = MainApplication.getContext().getString(R.string.share_success);
        await(() -> ShadowToast.getLatestToast() != null && texts(ShadowToast.getLatestToast().getView()).contains(done));
    }

    /** Picks the bottom sheet's row with the title, then confirms. */
    private static void menuAndConfirm(View root, String title, int menuTitle) throws Exception {
        inRow(root, title, R.id.rl_menu).performClick();
        // The bottom sheet is the latest dialog when its row is clicked, and the confirm dialog it
        // opens is the latest one afterwards.
        clickText(ShadowDialog.getLatestDialog(), MainApplication.getContext().getString(menuTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
    }

    private static void clickText(Dialog dialog, String text) {
        View decor = dialog.getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so the
        // first match is taken.
        decor.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view shows the text, get(0) throws and the case fails.
        found.get(0).performClick();
    }

    @Test
    public void hiddenPostLeavesTheFeed() throws Exception {
        String b = CloudUsers.signIn("f9-b");
        CloudUsers.postVideo("Night market", 0);
        CloudUsers.signIn("f9-a");
        // Hiding is done from the Friends feed, so a must be b's friend first; befriend ends with
        // b signed in, hence a signs in again.
        CloudUsers.befriend("f9-b", b);
        CloudUsers.signIn("f9-a");
        final View root = friendsPage();
        await(() -> texts(root).contains("Night market"));
        menuAndConfirm(root, "Night market", R.string.menu_shield_content);
        // The post must leave the list and one hides row must exist for its video.
        await(() -> !texts(root).contains("Night market") && records("hides", "target", vid("Night market")).size() == 1);
    }

    @Test
    public void blockedUsersPostsLeaveTheFeeds() throws Exception {
        final View root = playersFeedOfOthersPost("f10", "Forest trail").getWindow().getDecorView();
        // Blocking the poster must remove the post from the open feed at once.
        menuAndConfirm(root, "Forest trail", R.string.shield_user);
        await(() -> !texts(root).contains("Forest trail"));
        // A newly hosted Players feed must reach its no-more-data footer without the blocked
        // user's post, so the block also holds when the feed loads again.
        final View again = Screens.host(new PlayerFragment()).getWindow().getDecorView();
        await(() -> texts(again).contains(MainApplication.getContext().getString(R.string.no_more_data)));
        assertFalse(texts(again).contains("Forest trail"));
    }

    @Test
    public void reportReachesTheCloud() throws Exception {
        AppCompatActivity feed = playersFeedOfOthersPost("f11", "Desert road");
        View root = feed.getWindow().getDecorView();
        inRow(root, "Desert road", R.id.rl_menu).performClick();
        clickText(ShadowDialog.getLatestDialog(), MainApplication.getContext().getString(R.string.menu_report));
        // The Report item starts ReportActivity; its intent is used to build the report page.
        Intent report = shadowOf(feed).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        final AppCompatActivity page = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // Tapping reason_2 must store one report and finish the page.
        page.findViewById(R.id.reason_2).performClick();
        final String vid = vid("Desert road");
        await(() -> records("reports", "target", vid).size() == 1 && page.isFinishing());
        // The stored reason is read through Number so that it compares as 6 whichever integer type
        // the record holds.
        assertEquals(6L, ((Number) records("reports", "target", vid).get(0).get("reason")).longValue());
    }
}

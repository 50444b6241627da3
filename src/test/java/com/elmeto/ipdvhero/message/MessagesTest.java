/*
 * Tests for the comment, friend and system inboxes, the letter list and the chat screen. They run
 * against a test cloud that is fresh for each test, and against the app's local database. Before
 * each test the app signs out and "me" signs in through CloudUsers. "ann" signs in straight on the
 * cloud, which gives a token for acting as a second user through call, with data unwrapping the
 * reply. open taps an inbox row, checks which screen the tap starts, and builds that screen from
 * the intent. list waits until a RecyclerView has both items and laid-out rows. Assertions check
 * the rows, the local message and letter DAOs, and the cloud's records.
 */
package com.elmeto.ipdvhero.message;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.BelnoVia.bean.LetterInfo;
import com.BelnoVia.bean.LetterInfoDao;
import com.BelnoVia.bean.MessageBean;
import com.BelnoVia.bean.MessageInfoDao;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.social.Screens;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.private_letter.letter_list.LetterActivity;
import com.elmeto.ipdvhero.private_letter.letter_user_list.LetterListActivity;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;


import stub.cloud.CloudSeed;

import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.message.TestCloud.call;
import static com.elmeto.ipdvhero.message.TestCloud.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inboxes and letters, against the cloud stand-in and the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private String mUid;
    /**
     * ann's sign-in reply; its "token" and "id" entries are used to act and to be addressed as
     * ann.
     */
    private Map<String, Object> mAnn;

    @Before
    public void signIn() throws Exception {
        TestCloud.start();
        PreferencesUtil.loginOut(); // each test starts signed out, on a fresh cloud
        mUid = CloudUsers.signIn("me");
        mAnn = TestCloud.signIn("ann");
    }

    @After
    public void stop() {
        TestCloud.stop();
    }

    private String ann() {
        return (String) mAnn.get("token");
    }

    /** Opens the inbox row and the screen it starts. */
    private <T extends android.app.Activity> T open(int row, Class<T> screen) throws Exception {
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        inbox.findViewById(row).performClick();
        Intent intent = shadowOf(inbox).getNextStartedActivity();
        // The tap must start exactly the expected screen before that screen is built from the same
        // intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static RecyclerView list(android.app.Activity screen, int id) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(id);
        // Requires both adapter items and laid-out child views, since the tests read rows through
        // getChildAt.
        await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentShowsInInboxKeptInTbMsgAndSwipedAway() throws Exception {
        // The video is created with the app's token, so it belongs to the signed-in user; ann then
        // comments on it.
        String vid = (String) TestCloud.<Map<String, Object>>data(call(TestCloud.appToken(), "/vod/uploadauth", "title", "ride")).get("vid");
        data(call(ann(), "/vod/commvid", "vid", vid, "comment", "nice"));

        MyCommentActivity comments = open(R.id.comment_msg_part, MyCommentActivity.class);
        RecyclerView list = list(comments, R.id.recycler_view);
        View row = list.getChildAt(0);
        // The row text is the commenter's name followed by the comment-video string.
        assertEquals("ann" + comments.getString(R.string.comment_video), text(row, R.id.fri_req_msg));
        MessageInfoDao cache = UserLoad.getInstance().getmMessageInfoDao();
        String mid = ((MessageBean) ((BaseQuickAdapter) list.getAdapter()).getItem(0)).getId();
        // The local cache keeps the message under its id, with the commented video as its object.
        assertEquals(vid, cache.queryFile(mid).getObjectID());

        // The delete button removes the message from the list and from the local cache at once.
        row.findViewById(R.id.tv_delete).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(cache.queryFile(mid));
    }

    @Test
    public void acceptedFriendRequestMakesTheTwoFriends() throws Exception {
        // ann sends "me" a friend request.
        data(call(ann(), "/society/reqfrd", "fuid", mUid));

        MyFriendMsgActivity requests = open(R.id.friend_msg_part, MyFriendMsgActivity.class);
        View row = list(requests, R.id.recycler_view).getChildAt(0);
        // pending, the button offers to accept; it does not read as handled
        assertNotEquals(requests.getString(R.string.accept), text(row, R.id.accept_btn));
        row.findViewById(R.id.accept_btn).performClick();
        // Accepting is confirmed by a friendship record for "me" in the cloud.
        await(() -> !TestCloud.records("friends", "uid", mUid).isEmpty());

        // From ann's side, her friend list's first entry must be "me".
        List<?> friends = (List<?>) call(ann(), "/society/frdlst", "page", 1, "page-size", 10).get("data");
        assertEquals(mUid, ((Map<?, ?>) friends.get(0)).get("id"));
    }

    @Test
    public void systemMessageShowsInItsInbox() throws Exception {
        // A type 6 message from ann to "me" is seeded straight into the cloud's messages table.
        CloudSeed.insert(TestCloud.server, "messages", new java.util.HashMap<>(Map.of("to", mUid,
                "publisher", mAnn.get("id"), "type", 6, "subject", "notice", "created_at", System.currentTimeMillis(), "status", 0,
                "extra", new java.util.HashMap<>(Map.of("vid", "v1")))));

        MySystemMsgActivity system = open(R.id.system_msg_part, MySystemMsgActivity.class);
        RecyclerView list = list(system, R.id.recycler_view);
        View row = list.getChildAt(0);
        // The row shows the publisher's name, resolved from the publisher id.
        assertEquals("ann", text(row, R.id.fri_req_name));
        assertEquals("notice", text(row, R.id.fri_req_msg));
        String mid = ((MessageBean) ((BaseQuickAdapter) list.getAdapter()).getItem(0)).getId();
        // The system message is also cached locally, with its type and its subject as the text.
        assertEquals(6, UserLoad.getInstance().getmMessageInfoDao().queryFile(mid).getType());
        assertEquals("notice", UserLoad.getInstance().getmMessageInfoDao().queryFile(mid).getMsg());
    }

    /** Pulls screen's inbox down and waits for the reply. */
    private static void pullToRefresh(android.app.Activity screen) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) screen.findViewById(R.id.refresh_layout);
        Screens.pullToRefresh(layout);
        // Waits until refreshing stops, so the refreshed data is in the adapter before the count
        // is checked.
        await(() -> !layout.isRefreshing());
    }

    /** Pulling the system and comment inboxes again lists each message once. */
    @Test
    public void inboxesPulledAgainListEachMessageOnce() throws Exception {
        CloudSeed.insert(TestCloud.server, "messages", new java.util.HashMap<>(Map.of("to", mUid,
                "publisher", mAnn.get("id"), "type", 6, "subject", "notice", "created_at", System.currentTimeMillis(), "status", 0,
                "extra", new java.util.HashMap<>(Map.of("vid", "v1")))));
        String vid = (String) TestCloud.<Map<String, Object>>data(call(TestCloud.appToken(), "/vod/uploadauth", "title", "ride")).get("vid");
        data(call(ann(), "/vod/commvid", "vid", vid, "comment", "nice"));

        MySystemMsgActivity system = open(R.id.system_msg_part, MySystemMsgActivity.class);
        RecyclerView systemList = list(system, R.id.recycler_view);
        pullToRefresh(system);
        // After a pull there is still one message, so refreshing replaced the list instead of
        // appending to it.
        assertEquals(1, ((BaseQuickAdapter) systemList.getAdapter()).getData().size());

        MyCommentActivity comments = open(R.id.comment_msg_part, MyCommentActivity.class);
        RecyclerView commentList = list(comments, R.id.recycler_view);
        pullToRefresh(comments);
        assertEquals(1, ((BaseQuickAdapter) commentList.getAdapter()).getData().size());
    }

    @Test
    public void letterFromAnotherUserListsThatUser() throws Exception {
        // ann sends a letter to "me", so ann appears in the letter list.
        data(call(ann(), "/society/letters/send", "ruid", mUid, "message", "hello"));

        LetterListActivity letters = open(R.id.letter_part, LetterListActivity.class);
        View row = list(letters, R.id.list_part).getChildAt(0);
        assertEquals("ann", text(row, R.id.user_name));
    }

    @Test
    public void letterPushShowsInTheOpenChat() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LetterActivity.class)
                .putExtra("talkUserID", (String) mAnn.get("id"));
        LetterActivity chat = Robolectric.buildActivity(LetterActivity.class, intent).setup().get();
        // Pushes a type 5 payload from ann into the open chat, without any cloud call.
        cn.jpush.android.api.JPushInterface.deliverCustomMessage(chat, "{\"type\":\"5\",\"name\":\"ann\",\"mid\":\"L1\",\"publisher\":\""
                + mAnn.get("id") + "\",\"content\":\"on my way\"}");
        RecyclerView talk = list(chat, R.id.msg_list);
        // The newest row's left-side text holds the incoming message.
        assertEquals("on my way", text(talk.getChildAt(talk.getChildCount() - 1), R.id.left_msg));
    }

    @Test
    public void sentLetterReachesTheOtherUserAndStaysLocal() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LetterActivity.class)
                .putExtra("talkUserID", (String) mAnn.get("id"));
        LetterActivity chat = Robolectric.buildActivity(LetterActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.input_text)).setText("see you");
        chat.findViewById(R.id.send).performClick();
        // The letter counts as sent once the cloud has a letter record published by "me".
        await(() -> !TestCloud.records("letters", "publisher", mUid).isEmpty());

        // From ann's side, the conversation with "me" must hold the sent text.
        Map<?, ?> talk = (Map<?, ?>) call(ann(), "/society/letters/list", "tuid", mUid, "page", 1, "page-size", 10).get("data");
        assertEquals("see you", ((Map<?, ?>) ((List<?>) talk.get("list")).get(0)).get("content"));
        await(() -> !UserLoad.getInstance().getmLetterInfoDao().queryAll().isEmpty());
        LetterInfo kept = UserLoad.getInstance().getmLetterInfoDao().queryAll().get(0);
        assertEquals("see you", kept.getLetterContent());
    }

    @Test
    public void lettersSentOnTwoVisitsAreBothKeptLocal() throws Exception {
        Map<String, Object> bob = TestCloud.signIn("bob");
        final LetterInfoDao kept = UserLoad.getInstance().getmLetterInfoDao();
        // Each chat is built, sent from and destroyed in turn, ann first and then bob.
        for (Map<String, Object> to : List.of(mAnn, bob)) {
            Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LetterActivity.class)
                    .putExtra("talkUserID", (String) to.get("id"));
            org.robolectric.android.controller.ActivityController<LetterActivity> chat =
                    Robolectric.buildActivity(LetterActivity.class, intent).setup();
            ((EditText) chat.get().findViewById(R.id.input_text)).setText("hi " + to.get("id"));
            chat.get().findViewById(R.id.send).performClick();
            // Waits for each visit's letter to reach the local database before that chat is torn
            // down.
            await(() -> kept.queryAll().stream().anyMatch(l -> ("hi " + to.get("id")).equals(l.getLetterContent())));
            chat.pause().stop().destroy();
        }
        // The letter from the first visit is still stored locally after the second chat has run.
        assertTrue(kept.queryAll().stream().anyMatch(l -> ("hi " + mAnn.get("id")).equals(l.getLetterContent())));
    }
}

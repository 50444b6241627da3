/*
 * Message hub screen that returns null from createFragment and sets its own layout instead. Each
 * time it resumes, and whenever an EventBus MESSAGE_COMMING event arrives on the main thread, it
 * reads the three unread counts from AppRedDotUtil and shows them as badges. Tapping a section
 * opens that section's screen and passes the count current at that moment as the "count" extra;
 * the letter section passes none. The bus registration made in onCreate is undone in onDestroy.
 */
package com.elmeto.ipdvhero.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.private_letter.letter_user_list.LetterListActivity;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.obsalor.AppRedDotUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息页：评论与点赞、好友请求、系统消息、私信四栏，各栏显示未读数，
 * 点击后把未读数以 "count" 交给对应页面
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private TextView mCommentCount;
    private TextView mFriendCount;
    private TextView mSystemCount;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleTxt(getString(R.string.message_title));
        titleBar.setLeftBtnOnclickListener(this);
        mCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        mFriendCount = (TextView) findViewById(R.id.tv_friend_count);
        mSystemCount = (TextView) findViewById(R.id.tv_system_count);
        findViewById(R.id.comment_msg_part).setOnClickListener(this);
        findViewById(R.id.friend_msg_part).setOnClickListener(this);
        findViewById(R.id.system_msg_part).setOnClickListener(this);
        findViewById(R.id.letter_part).setOnClickListener(this);
        // Registered only after the badge views are found, so no event can reach showCounts before
        // the TextViews exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here also picks up counts that changed while another screen was on top.
        showCounts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 推送消息到达时刷新未读数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusEvent event) {
        if (EventBusEvent.MESSAGE_COMMING.equals(event.getEvent())) {
            showCounts();
        }
    }

    private void showCounts() {
        AppRedDotUtil util = AppRedDotUtil.getInstance();
        showCount(mCommentCount, util.getCommentLikeRedDotCount());
        showCount(mFriendCount, util.getFriendRedDotCount());
        showCount(mSystemCount, util.getSystemRedDotCount());
    }

    private void showCount(TextView view, int count) {
        // Zero hides the badge, 1 to 99 shows the number, and a larger value such as 150 shows
        // "99+".
        view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        view.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        AppRedDotUtil util = AppRedDotUtil.getInstance();
        Intent intent;
        switch (v.getId()) {
            case R.id.comment_msg_part:
                intent = new Intent(this, MyCommentActivity.class);
                // Read again at tap time rather than from the badge text, so a badge showing "99+"
                // still passes the real count, for example 150.
                intent.putExtra("count", util.getCommentLikeRedDotCount());
                break;
            case R.id.friend_msg_part:
                intent = new Intent(this, MyFriendMsgActivity.class);
                intent.putExtra("count", util.getFriendRedDotCount());
                break;
            case R.id.system_msg_part:
                intent = new Intent(this, MySystemMsgActivity.class);
                intent.putExtra("count", util.getSystemRedDotCount());
                break;
            case R.id.letter_part:
                intent = new Intent(this, LetterListActivity.class);
                break;
            // Apart from the four sections, only the title bar's left button uses this listener,
            // so any other id closes the screen.
            default:
                finish();
                return;
        }
        startActivity(intent);
    }
}

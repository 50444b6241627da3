package com.elmeto.ipdvhero.message;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.message.fragment.MyCommentMsgFragment;

/**
 * 评论和点赞消息: hosts MyCommentMsgFragment.
 */
public class MyCommentActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new MyCommentMsgFragment();
    }
}

package com.elmeto.ipdvhero.message;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.message.fragment.MyCommentMsgFragment;

/**
 * Comments and likes that others left on my videos and pictures.
 */
public class MyCommentActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new MyCommentMsgFragment();
    }
}

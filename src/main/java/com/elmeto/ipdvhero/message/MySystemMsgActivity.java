/*
 * Hosts MySystemMsgFragment and forwards the caller's unread count from the intent's "count" extra
 * into the fragment's arguments.
 */
package com.elmeto.ipdvhero.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.message.fragment.MySystemMsgFragment;

/**
 * 系统消息：未读数 "count" 由 intent 带来，交给 fragment 的参数
 */
public class MySystemMsgActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        Fragment fragment = new MySystemMsgFragment();
        // Without the extra the fragment gets no arguments at all, rather than a count of -1.
        if (getIntent().hasExtra("count")) {
            Bundle bundle = new Bundle();
            bundle.putInt("count", getIntent().getIntExtra("count", -1));
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}

/*
 * Hosts a FeekBackFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 意见反馈
 */
public class FeekBackActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new FeekBackFragment();
    }
}

/*
 * Hosts a BasicFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 帮助页：显示 intent 中 "bundle" 所指的帮助主题
 */
public class BasicActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new BasicFragment();
    }
}

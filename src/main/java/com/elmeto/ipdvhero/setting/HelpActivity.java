/*
 * Hosts a HelpFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 帮助主题列表
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new HelpFragment();
    }
}

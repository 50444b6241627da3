/*
 * Hosts a BlackListFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 黑名单列表
 */
public class BlackListActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new BlackListFragment();
    }
}

/*
 * Hosts a SettingsFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 设置页：版本、更新检查、主题、联系我们与反馈
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}

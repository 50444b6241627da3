/*
 * Hosts a TouchUsFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 联系我们
 */
public class TouchUsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new TouchUsFragment();
    }
}

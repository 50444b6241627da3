package com.elmeto.ipdvhero.social;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 他人主页: hosts OtherFragment, which reads the user from the "bundle" extra.
 */
public class OtherActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new OtherFragment();
    }
}

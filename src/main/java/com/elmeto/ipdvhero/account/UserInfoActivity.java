package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 用户资料界面, opened from the avatar of NewInfoFragment: hosts InfoFragment.
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new InfoFragment();
    }
}

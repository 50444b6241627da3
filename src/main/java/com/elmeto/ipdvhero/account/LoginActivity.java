package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 启动页和登录界面 (the launcher): hosts LoginFragment, which goes straight on to the main screen when a user is stored.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }
}

/*
 * Sign-up screen: BaseActivity places RegisterFragment unless one was restored.
 */
package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 注册界面: hosts RegisterFragment.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new RegisterFragment();
    }
}

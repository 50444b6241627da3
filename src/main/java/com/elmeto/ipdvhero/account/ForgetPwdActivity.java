/*
 * Password-recovery screen: BaseActivity places ForgetPwdFragment unless one was restored.
 */
package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 忘记密码界面: hosts ForgetPwdFragment.
 */
public class ForgetPwdActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ForgetPwdFragment();
    }
}

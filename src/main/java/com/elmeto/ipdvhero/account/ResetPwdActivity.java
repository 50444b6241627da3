/*
 * Supplies the fragment that BaseActivity places in its fragment container.
 */
package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 重置密码界面: hosts ResetPwdFragment.
 */
public class ResetPwdActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        // Called only when the container is empty, so a recreated activity keeps its restored
        // fragment.
        return new ResetPwdFragment();
    }
}

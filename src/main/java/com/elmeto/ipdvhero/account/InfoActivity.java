/*
 * Profile screen: BaseActivity places InfoFragment unless one was restored.
 */
package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 个人资料界面: hosts InfoFragment.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new InfoFragment();
    }
}

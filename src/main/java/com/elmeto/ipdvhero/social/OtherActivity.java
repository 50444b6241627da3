package com.elmeto.ipdvhero.social;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * Another user's page (extra bundle "fid"): profile, videos and pictures, friend actions.
 */
public class OtherActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new OtherFragment();
    }
}

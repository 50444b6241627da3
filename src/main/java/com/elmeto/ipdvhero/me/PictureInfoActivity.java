package com.elmeto.ipdvhero.me;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * A cloud picture's page (extra bundle "id") with its comments, like, share, edit and delete.
 */
public class PictureInfoActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PictureInfoFragment();
    }
}

package com.elmeto.ipdvhero.me;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 图片详情: hosts PictureInfoFragment.
 */
public class PictureInfoActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PictureInfoFragment();
    }
}

package com.elmeto.ipdvhero.me;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 视频详情: hosts VideoInfoFragment.
 */
public class VideoInfoActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new VideoInfoFragment();
    }
}

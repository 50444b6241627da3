package com.elmeto.ipdvhero.me;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * A cloud video's page (extra bundle "vid", optional "date" and "remark") with its player and
 * comments; keys go to the player first.
 */
public class VideoInfoActivity extends BaseActivity {
    private VideoInfoFragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = new VideoInfoFragment();
        return mFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFragment != null && mFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

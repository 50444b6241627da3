/*
 * Hosts a VideoDeviceInfoFragment and lets it claim the back key first.
 */
package com.elmeto.ipdvhero.device.info;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * Plays a video of the camera or of the phone's copies.
 */
public class VideoDeviceInfoActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new VideoDeviceInfoFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        VideoDeviceInfoFragment fragment = (VideoDeviceInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The back key is consumed here only when the fragment exists and its onKeyDown returns
        // true; other keys, and backs it doesn't claim, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

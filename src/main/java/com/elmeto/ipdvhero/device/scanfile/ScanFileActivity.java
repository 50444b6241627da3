/*
 * Hosts a ScanFileFragment and gives it the first say on the back key.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * The file browser: the phone's copies and the camera's files.
 */
public class ScanFileActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new ScanFileFragment();
    }

    @Override
    public void onBackPressed() {
        ScanFileFragment fragment = (ScanFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The default back handling runs when no fragment is found or the fragment's onBackPressed
        // returns false.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}

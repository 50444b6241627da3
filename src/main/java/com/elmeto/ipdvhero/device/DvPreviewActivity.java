package com.elmeto.ipdvhero.device;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * The camera's live preview with its controls.
 */
public class DvPreviewActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new DvPreviewFragment();
    }
}

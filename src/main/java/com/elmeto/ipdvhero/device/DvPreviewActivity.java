package com.elmeto.ipdvhero.device;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 实时预览: hosts DvPreviewFragment.
 */
public class DvPreviewActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new DvPreviewFragment();
    }
}

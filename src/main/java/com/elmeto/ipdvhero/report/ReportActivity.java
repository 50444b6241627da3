package com.elmeto.ipdvhero.report;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * Reports a post or comment to the cloud; the extra bundle ("id", "isVideo") becomes the
 * fragment's arguments.
 */
public class ReportActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(getIntent().getBundleExtra("bundle"));
        return fragment;
    }
}

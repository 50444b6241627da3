package com.elmeto.ipdvhero.report;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 举报: hosts ReportFragment with the "bundle" extra (id, isVideo) as its arguments.
 */
public class ReportActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(getIntent().getBundleExtra("bundle"));
        return fragment;
    }
}

package com.elmeto.ipdvhero.account;

import android.support.v4.app.Fragment;

/**
 * 视频发布界面: hosts UploadFragment with the recorded video's bundle.
 */
public class UploadActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new UploadFragment();
    }
}

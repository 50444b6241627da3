package com.elmeto.ipdvhero.device.scanfile;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 设备文件浏览: hosts ScanFileFragment (the camera's and the phone's files).
 */
public class ScanFileActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ScanFileFragment();
    }
}

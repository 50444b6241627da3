/*
 * Hosts a FamilyAndEmergencyFragment as its only content and adds nothing else to BaseActivity.
 */
package com.elmeto.ipdvhero.setting;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 家庭与紧急联系人
 */
public class FamilyActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new FamilyAndEmergencyFragment();
    }
}

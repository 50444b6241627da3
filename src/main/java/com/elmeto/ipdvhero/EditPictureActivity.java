package com.elmeto.ipdvhero;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 头像编辑界面: hosts EditPictureFragment with the "photoHead" bundle of the photo to edit, and
 * returns the edited photo's path to the caller.
 */
public class EditPictureActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        EditPictureFragment fragment = new EditPictureFragment();
        fragment.setArguments(getIntent().getBundleExtra("photoHead"));
        return fragment;
    }
}

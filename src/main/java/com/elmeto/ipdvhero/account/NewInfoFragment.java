/*
 * Shows a title bar and a round avatar image. The bar's left button closes the host activity.
 * Tapping the avatar opens UserInfoActivity and then closes the host activity, so back does not
 * return here.
 */
package com.elmeto.ipdvhero.account;

import android.view.View;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.view.ImageCircleView;

public class NewInfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "InfoFragment";

    private CommonTitleBar commonTitleBar;
    private ImageCircleView imageCircleView;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the avatar is registered with this listener, so any other id is ignored.
        if (id == R.id.civ_info) {
            OpenActivityUtil.openActivity(mActivity, UserInfoActivity.class);
            mActivity.finish();
        }
    }
    @Override
    protected void initView() {
        commonTitleBar = (CommonTitleBar) findViewById(R.id.ct_info);
        imageCircleView = (ImageCircleView) findViewById(R.id.civ_info);
    }

    @Override
    protected void setListener() {
        commonTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        imageCircleView.setOnClickListener(this);
    }


    @Override
    protected int setLayoutResouceId() {
        return R.layout.new_info_fragmet_layout;
    }
}

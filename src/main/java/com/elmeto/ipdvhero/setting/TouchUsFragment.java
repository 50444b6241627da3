/*
 * Shows the activity_touch_us layout, and its only wired behaviour is the title bar's left button,
 * which finishes the host activity.
 */
package com.elmeto.ipdvhero.setting;

import android.view.View;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.utils.CommonTitleBar;

public class TouchUsFragment extends BaseFragment
{
	private CommonTitleBar ct_touch;
	@Override
	protected void initView()
	{
		ct_touch=(CommonTitleBar)findViewById(R.id.ct_touch);
	}

	@Override
	protected void setListener()
	{
		ct_touch.setLeftBtnOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Finishes the whole host activity rather than removing just this fragment.
				mActivity.finish();
			}
		});
	}

	@Override
	protected int setLayoutResouceId()
	{
		return R.layout.activity_touch_us;
	}
}

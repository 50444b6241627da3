/*
 * Shows a tabbed screen of phone files and, when ServiceUtil.sDvRegistered is true at view
 * creation, a second tab of device files, paged by a NoScrollViewPager tied to a TabLayout. Back
 * presses and title-bar left-button clicks go to whichever child fragment is on the current page.
 * A false result from the left-button handler finishes the hosting activity. The fragment
 * registers on the default EventBus in initView and unregisters in onDestroy, finishing the
 * activity when a "DISCONNECTED" event arrives.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.view.NoScrollViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScanFileFragment extends BaseFragment
{

    private CommonTitleBar    mTitleBar;

    private NoScrollViewPager mScrollViewPager;

    private PhoneFileFragment mPhoneFileFragment;

    private DeviceFileFragment mDeviceFileFragment;

    @Override
    protected int setLayoutResouceId()
    {
        return R.layout.fragment_scan_file;
    }

    @Override
    protected void initView()
    {
        // greenrobot EventBus throws if the same subscriber registers twice, so a repeated
        // initView must check first.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_scan_file);
        mScrollViewPager = (NoScrollViewPager) findViewById(R.id.nsvp_scan);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tl_scan);


        ArrayList<Fragment> fragmentList = new ArrayList<>();
        mPhoneFileFragment = new PhoneFileFragment();
        mDeviceFileFragment = new DeviceFileFragment();
        // Both children get the same pager and tab layout, so each can act on the shared paging
        // UI.
        mPhoneFileFragment.setViewPager(mScrollViewPager);
        mDeviceFileFragment.setViewPager(mScrollViewPager);
        mDeviceFileFragment.setmTabLayout(tabLayout);
        mPhoneFileFragment.setTabLayout(tabLayout);
        fragmentList.add(mPhoneFileFragment);
        // The device tab is added only when registered, so page index 1 exists only in that case.
        if (ServiceUtil.sDvRegistered)
        {
            fragmentList.add(mDeviceFileFragment);
        }
        ScanFragmentAdapter fragmentAdapter =
            new ScanFragmentAdapter(mActivity.getSupportFragmentManager(), fragmentList);
        mScrollViewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(mScrollViewPager);
        // Titles are set after setupWithViewPager because that call builds the tabs from the
        // adapter.
        tabLayout.getTabAt(0).setText(getString(R.string.phone_viewpager));
        if (ServiceUtil.sDvRegistered)
        {
            // Tab 1 exists only when the device fragment was added, so it is guarded by the same
            // flag.
            tabLayout.getTabAt(1).setText(getString(R.string.device_file));
        }

        mScrollViewPager.setNoScroll(false);
    }


    public boolean onBackPressed()
    {
        // Any index other than 0 or 1 falls through and reports the back press as not handled.
        if (mScrollViewPager.getCurrentItem() == 0)
        {
            return mPhoneFileFragment.onBackPressed();
        }
            else if (mScrollViewPager.getCurrentItem() == 1)
        {
            return mDeviceFileFragment.onBackPressed();
        }
        return false;
    }


    @Subscribe
    public void onServiceEvent(EventBusEvent event)
    {
        switch (event.getEvent())
        {
            // Only "DISCONNECTED" is acted on; every other event string is ignored.
            case "DISCONNECTED":
                getActivity().finish();
                break;
        }
    }

    public CommonTitleBar getTitleBar()
    {
        return mTitleBar;
    }

    public NoScrollViewPager getScrollViewPager()
    {
        return mScrollViewPager;
    }

    @Override
    protected void setListener()
    {
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This stays false if the page is neither 0 nor 1, so the activity then finishes.
                boolean isContinue = false;
                if (mScrollViewPager.getCurrentItem() == 0)
                {
                    isContinue =  mPhoneFileFragment.onLeftBtnPressed();
                } else if (mScrollViewPager.getCurrentItem() == 1)
                {
                    isContinue =  mDeviceFileFragment.onLeftBtnPressed();
                }
                if (!isContinue) mActivity.finish();
            }
        });
        mTitleBar.hideRightBtn();
    }

    @Override
    public void onDestroy()
    {
        // This pairs with the registration in initView so the fragment stops receiving events once
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

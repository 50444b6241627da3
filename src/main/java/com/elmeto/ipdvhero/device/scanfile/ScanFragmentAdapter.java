/*
 * Serves a list of fragments supplied by the caller to a ViewPager, one page per list entry, in
 * list order.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the file browser: the phone's files, then the camera's.
 */
public class ScanFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;

    public ScanFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Kept by reference; FragmentPagerAdapter names the fragments it stores by position, so
        // the list's order must not change.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}

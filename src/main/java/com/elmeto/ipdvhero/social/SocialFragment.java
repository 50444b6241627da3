/*
 * Hosts the social pages in a ViewPager whose tabs live in the TabLayout owned by the MainFragment
 * found first in the parent fragment manager. initView builds the page list (Friend, Player,
 * Track, plus News when the language is not English), attaches the adapter, restores the page
 * saved in MainFragment's index and gives the tabs custom icon-and-label views, with the selected
 * tab using the highlighted icon. A tab listener then swaps icons on selection, writes the chosen
 * page back to MainFragment and is removed again in onDestroy. Back presses and page-change
 * notices go to the child page currently shown.
 */
package com.elmeto.ipdvhero.social;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseMainFragment;
import com.elmeto.ipdvhero.utils.JudgeLanguageutil;
import com.elmeto.ipdvhero.wxapi.MainFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: The outermost fragment of the social system, TAB merge operations
 */
public class SocialFragment extends BaseMainFragment {
    /**
     * Page to open, read from and written back to MainFragment; 0 to 3 pick pages directly, -1
     * opens the Player page, and 3 is lowered to 2 when no News page exists.
     */
    private int index;
    private ViewPager mViewPager;
    /**
     * Pages in pager order, rebuilt on every initView; FragAdapter takes positions and count from
     * it, so its size (3 or 4) decides how many tabs appear.
     */
    private List<Fragment> mFragments;
    private TabLayout tl_tablayout;
    /**
     * Kept so the same listener can be removed before a new one is added and when the fragment is
     * destroyed.
     */
    private TabLayout.OnTabSelectedListener mTabListener;

    private MainFragment mMainFragment;
    private Toolbar mToolbar;
    /**
     * Non-null only when the News page was added, so later code uses it as the flag for a fourth
     * tab.
     */
    private View viewNews;

    /**
     * Child pages are created once and reused by later initView calls, so they keep their state.
     */
    private FriendFragment mFriendFragment;
    private PlayerFragment mPlayerFragment;
    private TrackFragment mTrackFragment;

    @Override
    public int setLayoutID() {
        return R.layout.fragment_social;
    }

    /**
     * Lets the visible page consume the back press and returns that page's answer; it returns
     * false when the pager is not built yet, when the page's fragment is missing, or when the News
     * page is showing, since that page is not asked.
     */
    public boolean onBackPressed() {
        if (mViewPager == null) {
            return false;
        } else if (mViewPager.getCurrentItem() == 0) {
            if (mFriendFragment != null) {
                return mFriendFragment.onBackPressed();
            }
            return false;
        } else if (mViewPager.getCurrentItem() == 1) {
            if (mPlayerFragment != null) {
                return mPlayerFragment.onBackPressed();
            }
            return false;
        } else if (mViewPager.getCurrentItem() == 2) {
            if (mTrackFragment != null) {
                return mTrackFragment.onBackPressed();
            }
        }
        return false;
    }

    @Override
    public void initView() {
        // Detach the reused root view from any previous parent
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager_device);
        // Expects the first fragment of the parent manager to be the MainFragment that owns the
        // shared tab strip and toolbar; a fragment of any other type makes this cast throw.
        mMainFragment = (MainFragment) getFragmentManager().getFragments().get(0);
        // Keeps one page on each side of the current one alive, so switching to a neighbour does
        // not rebuild its view.
        mViewPager.setOffscreenPageLimit(1);
        if (mMainFragment != null) {
            tl_tablayout = mMainFragment.getTabLayout();
            tl_tablayout.setVisibility(View.VISIBLE);
            mToolbar = mMainFragment.getToolbar();
            // Links the strip to the pager; the strip's tabs follow the adapter's pages, which is
            // why custom views are assigned only after setAdapter below.
            tl_tablayout.setupWithViewPager(mViewPager);
            index = mMainFragment.getIndex();
        }
        mFragments = new ArrayList<>();
        if (mFriendFragment == null) {
            mFriendFragment = new FriendFragment();
        }
        if (mPlayerFragment == null) {
            mPlayerFragment = new PlayerFragment();
        }
        if (mTrackFragment == null) {
            mTrackFragment = new TrackFragment();
        }
        mFragments.add(mFriendFragment);
        mFragments.add(mPlayerFragment);
        mFragments.add(mTrackFragment);
        // Adds the News page unless the reported language contains "en"; for example a language
        // string of "zh" gives four pages, while "en" gives three and leaves viewNews null.
        if (!JudgeLanguageutil.getRealLanguage().contains("en")) {
            NewsFragment mNewsFragment = new NewsFragment();
            mFragments.add(mNewsFragment);
            viewNews = getTabIcon(R.string.news, R.drawable.icon_normal);
        } else {
            viewNews = null;
        }

        // Uses the child fragment manager because the pages are nested inside this fragment.
        SocialFragment.FragAdapter fragAdapter = new SocialFragment.FragAdapter(getChildFragmentManager());
        mViewPager.setAdapter(fragAdapter);
        // Tab views for the index -1 case, where Player is the highlighted one; the other branches
        // inflate fresh views.
        View viewFriend = getTabIcon(R.string.friend, R.drawable.icon_normal);
        View viewPlayer = getTabIcon(R.string.player, R.drawable.icon);
        View viewTrack = getTabIcon(R.string.track, R.drawable.icon_normal);
        // A saved index of 3 means the News page, which may be gone after a language change; with
        // only three pages the Track page (2) is opened instead.
        if (index == 3 && viewNews == null) {
            index = 2;
        }
        // Each branch selects one page and gives its tab the icon drawable while the others get
        // icon_normal; for example index 2 opens Track, with Friend, Player and News shown as
        // normal. An index outside -1 to 3 leaves the pager on its default page and the tabs
        // without custom views.
        if (index == -1) {
            mViewPager.setCurrentItem(1);
            TabLayout.Tab tab2 = tl_tablayout.getTabAt(0);
            if (tab2 != null) {
                tab2.setCustomView(viewFriend);
            }
            TabLayout.Tab tab = tl_tablayout.getTabAt(1);
            if (tab != null) {
                tab.setCustomView(viewPlayer);
            }
            TabLayout.Tab tab1 = tl_tablayout.getTabAt(2);
            if (tab1 != null) {
                tab1.setCustomView(viewTrack);
            }
            if (viewNews != null) {
                TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                if (tab3 != null) {
                    tab3.setCustomView(viewNews);
                }
            }
        } else if (index == 0) {
            mViewPager.setCurrentItem(0);
            TabLayout.Tab tab2 = tl_tablayout.getTabAt(0);
            if (tab2 != null) {
                tab2.setCustomView(getTabIcon(R.string.friend, R.drawable.icon));
            }
            TabLayout.Tab tab = tl_tablayout.getTabAt(1);
            if (tab != null) {
                tab.setCustomView(getTabIcon(R.string.player, R.drawable.icon_normal));
            }
            TabLayout.Tab tab1 = tl_tablayout.getTabAt(2);
            if (tab1 != null) {
                tab1.setCustomView(getTabIcon(R.string.track, R.drawable.icon_normal));
            }
            if (viewNews != null) {
                TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                if (tab3 != null) {
                    tab3.setCustomView(getTabIcon(R.string.news, R.drawable.icon_normal));
                }
            }
        } else if (index == 1) {
            mViewPager.setCurrentItem(1);
            TabLayout.Tab tab2 = tl_tablayout.getTabAt(0);
            if (tab2 != null) {
                tab2.setCustomView(getTabIcon(R.string.friend, R.drawable.icon_normal));
            }
            TabLayout.Tab tab = tl_tablayout.getTabAt(1);
            if (tab != null) {
                tab.setCustomView(getTabIcon(R.string.player, R.drawable.icon));
            }
            TabLayout.Tab tab1 = tl_tablayout.getTabAt(2);
            if (tab1 != null) {
                tab1.setCustomView(getTabIcon(R.string.track, R.drawable.icon_normal));
            }
            if (viewNews != null) {
                TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                if (tab3 != null) {
                    tab3.setCustomView(getTabIcon(R.string.news, R.drawable.icon_normal));
                }
            }
        } else if (index == 2) {
            mViewPager.setCurrentItem(2);
            TabLayout.Tab tab2 = tl_tablayout.getTabAt(0);
            if (tab2 != null) {
                tab2.setCustomView(getTabIcon(R.string.friend, R.drawable.icon_normal));
            }
            TabLayout.Tab tab = tl_tablayout.getTabAt(1);
            if (tab != null) {
                tab.setCustomView(getTabIcon(R.string.player, R.drawable.icon_normal));
            }
            TabLayout.Tab tab1 = tl_tablayout.getTabAt(2);
            if (tab1 != null) {
                tab1.setCustomView(getTabIcon(R.string.track, R.drawable.icon));
            }
            if (viewNews != null) {
                TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                if (tab3 != null) {
                    tab3.setCustomView(getTabIcon(R.string.news, R.drawable.icon_normal));
                }
            }
        } else if (index == 3) {
            mViewPager.setCurrentItem(3);
            TabLayout.Tab tab2 = tl_tablayout.getTabAt(0);
            if (tab2 != null) {
                tab2.setCustomView(getTabIcon(R.string.friend, R.drawable.icon_normal));
            }
            TabLayout.Tab tab = tl_tablayout.getTabAt(1);
            if (tab != null) {
                tab.setCustomView(getTabIcon(R.string.player, R.drawable.icon_normal));
            }
            TabLayout.Tab tab1 = tl_tablayout.getTabAt(2);
            if (tab1 != null) {
                tab1.setCustomView(getTabIcon(R.string.track, R.drawable.icon_normal));
            }
            if (viewNews != null) {
                TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                if (tab3 != null) {
                    tab3.setCustomView(getTabIcon(R.string.news, R.drawable.icon));
                }
            }
        }
        // Filled while MainFragment's pager is measured, after the toolbar was measured with the
        // strip still empty, so the strip asks for its own measure once that pass is over.
        tl_tablayout.post(new Runnable() {
            @Override
            public void run() {
                tl_tablayout.requestLayout();
            }
        });
        // Registered after the custom views are set, since the listener edits those views in
        // place; it replaces any listener left from an earlier initView.
        setListener(mMainFragment);
    }

    @Override
    public void initData() {
    }

    /**
     * Forwards a page-change notice only when the Friend page is showing; the other pages are not
     * told.
     */
    public void onPageChanged() {
        if (mViewPager.getCurrentItem() == 0) {
            mFriendFragment.onPageChanged();
        }
    }

    /**
     * Serves the prebuilt pages from mFragments; FragmentPagerAdapter keeps page fragments it has
     * created in the manager, so getItem is asked only for pages not yet added.
     */
    class FragAdapter extends FragmentPagerAdapter {

        FragAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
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

    /**
     * Returns the toolbar taken from MainFragment in initView; null before initView or when no
     * MainFragment was found.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Installs one tab listener on the shared strip; it keeps each label, swaps the image between
     * icon (selected) and icon_normal (unselected) inside the tab's existing custom view, and on
     * selection writes the pager's current item to both index and MainFragment.
     */
    private void setListener(final MainFragment mainFragment) {
        if (tl_tablayout == null) {
            tl_tablayout = mMainFragment.getTabLayout();
        }
        // Removes the previous listener so repeated initView calls do not stack several listeners
        // on the strip.
        if (mTabListener != null) {
            tl_tablayout.removeOnTabSelectedListener(mTabListener);
        }
        mTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs without a custom view are left unchanged, and a missing tab ends the
                // callback early.
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        TabLayout.Tab tab0 = tl_tablayout.getTabAt(0);
                        if (tab0 == null) {
                            return;
                        }
                        View customView0 = tab0.getCustomView();
                        if (customView0 != null) {
                            // Stores the page so MainFragment can hand it back to the next
                            // initView, which then reopens this page.
                            index = mViewPager.getCurrentItem();
                            mainFragment.setIndex(index);
                            ((TextView) customView0.findViewById(R.id.tv_icon)).setText(R.string.friend);
                            ((ImageView) customView0.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon);
                            tab0.setCustomView(customView0);
                        }
                        // Selecting the Friend tab also notifies that page, even when its tab has
                        // no custom view.
                        mFriendFragment.onPageChanged();
                        break;
                    case 1:
                        TabLayout.Tab tab1 = tl_tablayout.getTabAt(1);
                        if (tab1 == null) {
                            return;
                        }
                        View customView1 = tab1.getCustomView();
                        if (customView1 != null) {
                            index = mViewPager.getCurrentItem();
                            mainFragment.setIndex(index);
                            ((TextView) customView1.findViewById(R.id.tv_icon)).setText(getString(R.string.player));
                            ((ImageView) customView1.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon);
                            tab1.setCustomView(customView1);
                        }

                        break;
                    case 2:
                        TabLayout.Tab tab2 = tl_tablayout.getTabAt(2);
                        if (tab2 == null) {
                            return;
                        }
                        View customView2 = tab2.getCustomView();
                        if (customView2 != null) {
                            index = mViewPager.getCurrentItem();
                            mainFragment.setIndex(index);
                            ((TextView) customView2.findViewById(R.id.tv_icon)).setText(getString(R.string.track));
                            ((ImageView) customView2.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon);
                            tab2.setCustomView(customView2);
                        }
                        break;
                    case 3:
                        // Position 3 is handled only when the News page exists.
                        if (viewNews == null) {
                            return;
                        }
                        TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                        if (tab3 == null) {
                            return;
                        }
                        View customView3 = tab3.getCustomView();
                        if (customView3 != null) {
                            index = mViewPager.getCurrentItem();
                            mainFragment.setIndex(index);
                            ((TextView) customView3.findViewById(R.id.tv_icon)).setText(getString(R.string.news));
                            ((ImageView) customView3.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon);
                            tab3.setCustomView(customView3);
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Mirrors onTabSelected but only resets the image to icon_normal; index is not
                // touched.
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        TabLayout.Tab tab0 = tl_tablayout.getTabAt(0);
                        if (tab0 == null) {
                            return;
                        }
                        View customView0 = tab0.getCustomView();
                        if (customView0 != null) {
                            ((TextView) customView0.findViewById(R.id.tv_icon)).setText(getString(R.string.friend));
                            ((ImageView) customView0.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_normal);
                            tab0.setCustomView(customView0);
                        }
                        break;
                    case 1:
                        TabLayout.Tab tab1 = tl_tablayout.getTabAt(1);
                        if (tab1 == null) {
                            return;
                        }
                        View customView1 = tab1.getCustomView();
                        if (customView1 != null) {
                            ((TextView) customView1.findViewById(R.id.tv_icon)).setText(getString(R.string.player));
                            ((ImageView) customView1.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_normal);
                            tab1.setCustomView(customView1);
                        }
                        break;
                    case 2:
                        TabLayout.Tab tab2 = tl_tablayout.getTabAt(2);
                        if (tab2 == null) {
                            return;
                        }
                        View customView2 = tab2.getCustomView();
                        if (customView2 != null) {
                            ((TextView) customView2.findViewById(R.id.tv_icon)).setText(getString(R.string.track));
                            ((ImageView) customView2.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_normal);
                            tab2.setCustomView(customView2);
                        }
                        break;
                    case 3:
                        if (viewNews == null) {
                            return;
                        }
                        TabLayout.Tab tab3 = tl_tablayout.getTabAt(3);
                        if (tab3 == null) {
                            return;
                        }
                        View customView3 = tab3.getCustomView();
                        if (customView3 != null) {
                            ((TextView) customView3.findViewById(R.id.tv_icon)).setText(getString(R.string.news));
                            ((ImageView) customView3.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_normal);
                            tab3.setCustomView(customView3);
                        }
                        break;
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tl_tablayout.addOnTabSelectedListener(mTabListener);
    }

    @Override
    public void onDestroy() {
        // The strip belongs to MainFragment and outlives this fragment, so the listener is removed
        // here to stop it reaching into this fragment's views after destruction.
        if (tl_tablayout != null && mTabListener != null) {
            tl_tablayout.removeOnTabSelectedListener(mTabListener);
        }
        super.onDestroy();
    }

    /**
     * Inflates a new, unattached tab view from icon_view and fills its label from the string
     * resource and its image from the drawable.
     */
    private View getTabIcon(int text, int icon) {
        View viewIcon = LayoutInflater.from(mActivity).inflate(R.layout.icon_view, null);
        ((TextView) viewIcon.findViewById(R.id.tv_icon)).setText(getString(text));
        ((ImageView) viewIcon.findViewById(R.id.iv_icon)).setImageResource(icon);
        return viewIcon;
    }

}

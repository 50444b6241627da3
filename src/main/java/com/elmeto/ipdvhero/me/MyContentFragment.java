/*
 * Hosts a two-page pager under the "me" area: a JournalFragment at position 0 and a
 * MyPictureFragment at position 1. Both pages are tied to a TabLayout and an edit control that
 * belong to the parent MainFragment, which is fetched from the enclosing fragment manager.
 * initView must run before the other methods because it sets mViewPager, myTitle, the pages and
 * the EventBus registration. Tapping the edit view switches an edit mode that locks swiping and
 * the parent's tabs, and posts an EventBus event to the visible page. Back presses and EventBus
 * reset events unlock those controls again.
 */
package com.elmeto.ipdvhero.me;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseMainFragment;
import com.elmeto.ipdvhero.me.my_cloud_picture.fragment.MyPictureFragment;
import com.elmeto.ipdvhero.me.my_cloud_video.fragment.JournalFragment;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.view.CustomViewPager;
import com.elmeto.ipdvhero.wxapi.MainFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyContentFragment extends BaseMainFragment implements View.OnClickListener {
    /**
     * Pager holding the two child pages. Position 0 is the journal page and 1 the picture page,
     * matching the order of mFragments.
     */
    private CustomViewPager mViewPager;
    private JournalFragment journalFragment;
    private MyPictureFragment myPictureFragment;
    private TabLayout myTitle;
    /**
     * Page position remembered across view rebuilds and read from the parent in initView. initView
     * treats -1, meaning nothing recorded, the same as 0.
     */
    private int index = -1;
    /**
     * Built once in initView and never replaced, so the adapter always serves the same two
     * fragment instances.
     */
    private ArrayList<Fragment> mFragments;
    private FragAdapter mAdapter;
    /**
     * Parent fragment that owns the toolbar, the edit label and the tab bars. setViewEnable and
     * onPageChanged skip their parent calls when it is null.
     */
    private MainFragment mMainFragment;


    /**
     * true leaves edit mode: the parent shows the edit label, its tabs are enabled and pager
     * swiping is allowed. false enters edit mode: the parent shows the cancel label and both tabs
     * and swiping are locked, so the page cannot change while items are being edited.
     */
    private void setViewEnable(boolean flag) {
        if (flag) {
            if (mMainFragment != null) {
                mMainFragment.setEditMy(getString(R.string.edit_1));
                mMainFragment.setTabEnable(true);
            }
            mViewPager.setScanScroll(true);
        } else {

            if (mMainFragment != null) {
                mMainFragment.setEditMy(getString(R.string.lable_cancel));
                mMainFragment.setTabEnable(false);
            }
            mViewPager.setScanScroll(false);
        }
    }

    /**
     * 返回是否拦截本次返回事件
     *
     * @return
     */
    public boolean onBackPressed() {
        if (mViewPager == null) {
            return false;
        } else {
            // Only the visible page gets the back press. If it consumed it (true), edit mode
            // counts as ended and the controls are unlocked again.
            if (mViewPager.getCurrentItem() == 0) {
                if (journalFragment != null) {
                    boolean b = journalFragment.onBackPressed();
                    if (b) {
                        isEditing = false;
                        setViewEnable(true);
                    }
                    return b;
                }
            } else {

                if (myPictureFragment != null) {
                    boolean b = myPictureFragment.onBackPressed();
                    if (b) {
                        isEditing = false;
                        setViewEnable(true);
                    }
                    return b;
                }
            }
        }
        // Reached when the pager exists but the page for the current position was never created,
        // so the event is not consumed.
        return false;
    }

    @Override
    public int setLayoutID() {
        return R.layout.my_content_fragment_layout;
    }

    /**
     * True while in edit mode. The parent's text-change callback updates it, and a consumed back
     * press clears it.
     */
    private boolean isEditing = false;


    @Override
    public void initView() {
        // greenrobot EventBus throws on a second registration, and the fragment stays registered
        // until onDestroy, so a rebuilt view must not register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mViewPager = (CustomViewPager) mRootView.findViewById(R.id.my_content_viewpager);

        // Takes the first fragment in the enclosing manager as the parent, so that fragment has to
        // be a MainFragment for the cast to succeed.
        mMainFragment = (MainFragment) getFragmentManager().getFragments().get(0);

        if (mMainFragment != null) {
            myTitle = mMainFragment.getMeTitle();
            TabLayout tabLayout = mMainFragment.getTabLayout();
            mMainFragment.getToolbar().setTitle("");
            TextView tv_edit = mMainFragment.getEditView();
            RelativeLayout layout = mMainFragment.getChangePart();
            tv_edit.setOnClickListener(this);
            mMainFragment.setTextChangeListener(new MainFragment.TextChangeListener() {
                @Override
                public void onTextChange(String content) {
                    // Any label other than the edit string, for example the cancel label set by
                    // setViewEnable(false), counts as editing.
                    isEditing = !content.equals(getString(R.string.edit_1));
                }
            });
            // When the parent pager is on its first page, this fragment's own title tabs and the
            // edit area are shown and the parent's tab bar is hidden; otherwise the reverse.
            if (mMainFragment.getPager().getCurrentItem() == 0) {
                tabLayout.setVisibility(View.GONE);
                myTitle.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
            } else {
                myTitle.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            }
            index = mMainFragment.getMeIndex();
        }
        // Pages and the list are created once per fragment instance, so a rebuilt view reuses the
        // same pages and their state.
        if (journalFragment == null) {
            journalFragment = new JournalFragment();
        }
        if (myPictureFragment == null) {
            myPictureFragment = new MyPictureFragment();
        }
        if (mFragments == null) {
            mFragments = new ArrayList<>();
            mFragments.add(journalFragment);
            mFragments.add(myPictureFragment);

        }
        // Repeated on every initView because mMainFragment is looked up again each time.
        journalFragment.setMainFragment(mMainFragment);
        myPictureFragment.setMainFragment(mMainFragment);


        // Attached only when first created. It uses the child fragment manager so the pages are
        // nested inside this fragment.
        if (mAdapter == null) {
            mAdapter = new FragAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mAdapter);
        }
        // Linking to the pager rebuilds the tabs from the adapter, which is why the custom tab
        // views are applied after this call.
        myTitle.setupWithViewPager(mViewPager);

        View videoView = getTabIcon(R.string.video_cloud, R.drawable.icon);
        View pictureView = getTabIcon(R.string.picture_cloud, R.drawable.icon_normal);
        // Restores the highlighted tab. Both -1 and 0 select page 0 with the icon drawable on tab
        // 0 and icon_normal on tab 1. Index 1 selects page 1 and swaps the two drawables.
        if (index == -1) {
            mViewPager.setCurrentItem(0);
            TabLayout.Tab tab = myTitle.getTabAt(0);
            if (tab != null) {
                tab.setCustomView(videoView);

            }
            TabLayout.Tab tab2 = myTitle.getTabAt(1);
            if (tab2 != null) {
                tab2.setCustomView(pictureView);
            }
        } else {
            if (index == 0) {
                mViewPager.setCurrentItem(0);
                TabLayout.Tab tab = myTitle.getTabAt(0);
                if (tab != null) {
                    tab.setCustomView(videoView);

                }
                TabLayout.Tab tab2 = myTitle.getTabAt(1);
                if (tab2 != null) {
                    tab2.setCustomView(pictureView);
                }
            } else {
                if (index == 1) {
                    mViewPager.setCurrentItem(1);
                    TabLayout.Tab tab = myTitle.getTabAt(0);
                    if (tab != null) {
                        tab.setCustomView(getTabIcon(R.string.video_cloud, R.drawable.icon_normal));

                    }

                    TabLayout.Tab tab2 = myTitle.getTabAt(1);
                    if (tab2 != null) {
                        tab2.setCustomView(getTabIcon(R.string.picture_cloud, R.drawable.icon));
                    }

                }
            }
        }
        setListener(mMainFragment);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }
        });
    }

    /**
     * On selection, the tab's existing custom view switches to the selected drawable. The pager
     * position is stored in index and handed to the parent, both pages leave edit mode, the parent
     * label resets and onPageChanged is told which page is shown. On unselection, only the normal
     * drawable is restored.
     */
    private void setListener(final MainFragment mainFragment) {
        myTitle.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        TabLayout.Tab tab0 = myTitle.getTabAt(0);
                        if (tab0 != null) {
                            View view0 = tab0.getCustomView();
                            if (view0 != null) {
                                index = mViewPager.getCurrentItem();
                                mainFragment.setMeIndex(index);
                                // The reused custom view must contain tv_icon and iv_icon, as
                                // inflated by getTabIcon.
                                TextView tv_icon = (TextView) view0.findViewById(R.id.tv_icon);
                                tv_icon.setText(R.string.video_cloud);
                                ImageView iv_icon = (ImageView) view0.findViewById(R.id.iv_icon);
                                iv_icon.setImageResource(R.drawable.icon);
                                tab0.setCustomView(view0);
                            }
                        }
                        // Both pages exit edit mode, not only the one being left, so no page stays
                        // in selection mode after a switch.
                        journalFragment.exitEdit();
                        myPictureFragment.exitEdit();
                        mainFragment.setEditMy(getString(R.string.edit_1));
                        // true sends the change to the journal page; case 1 passes false for the
                        // picture page.
                        onPageChanged(true);
                        break;
                    case 1:
                        TabLayout.Tab tab1 = myTitle.getTabAt(1);
                        if (tab1 != null) {
                            View view1 = tab1.getCustomView();
                            if (view1 != null) {
                                index = mViewPager.getCurrentItem();
                                mainFragment.setIndex(index);
                                TextView tv_icon = (TextView) view1.findViewById(R.id.tv_icon);
                                tv_icon.setText(getString(R.string.picture_cloud));
                                ImageView iv_icon = (ImageView) view1.findViewById(R.id.iv_icon);
                                iv_icon.setImageResource(R.drawable.icon);
                                tab1.setCustomView(view1);
                            }

                        }
                        journalFragment.exitEdit();
                        myPictureFragment.exitEdit();
                        mainFragment.setEditMy(getString(R.string.edit_1));
                        onPageChanged(false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        TabLayout.Tab tab0 = myTitle.getTabAt(0);
                        if (tab0 != null) {
                            View view0 = tab0.getCustomView();
                            if (view0 != null) {
                                TextView tv_icon = (TextView) view0.findViewById(R.id.tv_icon);
                                tv_icon.setText(getString(R.string.video_cloud));
                                ImageView iv_icon = (ImageView) view0.findViewById(R.id.iv_icon);
                                // Only the drawable really changes, to the normal variant; the
                                // text is set to the same string again.
                                iv_icon.setImageResource(R.drawable.icon_normal);
                                tab0.setCustomView(view0);
                            }
                        }


                        break;
                    case 1:
                        TabLayout.Tab tab11 = myTitle.getTabAt(1);
                        if (tab11 != null) {
                            View view11 = tab11.getCustomView();
                            if (view11 != null) {
                                TextView tv_icon = (TextView) view11.findViewById(R.id.tv_icon);
                                tv_icon.setText(getString(R.string.picture_cloud));
                                ImageView iv_icon = (ImageView) view11.findViewById(R.id.iv_icon);
                                iv_icon.setImageResource(R.drawable.icon_normal);
                                tab11.setCustomView(view11);
                            }

                        }
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /***
     * 获取自定义Icon
     *
     * @param tabText
     * @return 自定义View
     */
    private View getTabIcon(int tabText, int resId) {
        // Inflates a fresh icon_view with no parent, so each call gives a new view that a tab can
        // own. tabText is a string resource ID and resId a drawable resource.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.icon_view, null);
        TextView tv_icon = (TextView) view.findViewById(R.id.tv_icon);
        tv_icon.setText(getString(tabText));
        ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        iv_icon.setImageResource(resId);
        return view;
    }

    /**
     * ViewPager 中的子Fragment集合页面变化时调用
     *
     * @param isJornal true 第一页
     */
    public void onPageChanged(final boolean isJornal) {

        // Without a parent there is no edit control to show, so neither page is notified.
        if (mMainFragment == null) return;

        // Both branches show the parent's edit control; the branches differ only in which page is
        // told about the change.
        if (isJornal) {
            mMainFragment.showEdit();
            journalFragment.onPageChanged();
        } else {
            mMainFragment.showEdit();
            myPictureFragment.onPageChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_my:
                // The event carries isEditing as it was before the tap, and the target page is
                // chosen by pager position: 0 for video, anything else for picture. Example:
                // tapping while not editing on page 1 locks the controls and posts the picture
                // edit event with false.
                if (isEditing) {
                    setViewEnable(true);

                    if (mViewPager.getCurrentItem() == 0) {
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.video.edit.status.click", isEditing));
                    } else {
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picture.edit.status.click", isEditing));
                    }
                } else {
                    setViewEnable(false);
                    if (mViewPager.getCurrentItem() == 0) {
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.video.edit.status.click", isEditing));
                    } else {
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picture.edit.status.click", isEditing));
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in initView.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        // An edit-status reset and a video deletion both unlock the controls; other events are
        // ignored.
        switch (event.getEvent()) {
            case "com.elmeto.ipdvhero.edit.status.init":
            case "com.elmeto.ipdvhero.videos.delete":
                setViewEnable(true);
                break;
        }
    }


    @Override
    public void initData() {

    }

    /**
     * Serves the shared mFragments list, so positions map directly to list indices and the count
     * is the two pages added in initView.
     */
    class FragAdapter extends FragmentPagerAdapter {
        FragAdapter(FragmentManager fm) {
            super(fm);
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

}

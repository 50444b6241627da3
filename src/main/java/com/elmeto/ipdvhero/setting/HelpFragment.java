/*
 * Shows a help index as an expandable list with two sections, app topics and device-file topics,
 * and opens a detail screen for the tapped entry. initView fills the section titles and each
 * section's entry list from string resources, builds the pinned-header adapter over them and
 * expands every section. setListener then wires the title bar's back button and entry clicks, so
 * it depends on the views that initView binds.
 */
package com.elmeto.ipdvhero.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.device.scanfile.PinnedHeaderExpandableListView;
import com.elmeto.ipdvhero.utils.CommonTitleBar;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {
    /**
     * Section titles. Index i here matches child.get(i), so both lists must be appended in the
     * same order.
     */
    private ArrayList<String> group = new ArrayList<>();
    private ArrayList<ArrayList<String>> child = new ArrayList<>();
    private CommonTitleBar mTitleBar;
    private PinnedHeaderExpandableListView mListView;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_help;
    }

    @Override
    protected void initView() {
        mTitleBar = findViewById(R.id.ct_help);
        mListView = findViewById(R.id.expandable_help);
        Resources resources = getResources();
        group.add(getString(R.string.app));
        group.add(getString(R.string.device_file));

        // Entries for the first section (index 0): eleven strings in display order.
        ArrayList<String> list = new ArrayList<>();
        list.add(resources.getString(R.string.appfirst));
        list.add(resources.getString(R.string.appsecond));
        list.add(resources.getString(R.string.appthird));
        list.add(resources.getString(R.string.appforth));
        list.add(resources.getString(R.string.appfifth));
        list.add(resources.getString(R.string.appsixth));
        list.add(resources.getString(R.string.appseventh));
        list.add(resources.getString(R.string.appeighth));
        list.add(resources.getString(R.string.appninth));
        list.add(resources.getString(R.string.appten));
        list.add(resources.getString(R.string.appeleven));
        child.add(list);
        // Entries for the second section (index 1): eight strings in display order.
        ArrayList<String> strings = new ArrayList<>();
        strings.add(resources.getString(R.string.devicefirst));
        strings.add(resources.getString(R.string.devicesecond));
        strings.add(resources.getString(R.string.devicethird));
        strings.add(resources.getString(R.string.deviceforth));
        strings.add(resources.getString(R.string.devicefifth));
        strings.add(resources.getString(R.string.devicesixth));
        strings.add(resources.getString(R.string.deviceseventh));
        strings.add(resources.getString(R.string.deviceeighth));
        child.add(strings);

        PinnedHeaderHelpExpandableAdapter adapter = new PinnedHeaderHelpExpandableAdapter(mActivity, group, child, mListView);
        mListView.setAdapter(adapter);
        // Expands each section, here indices 0 and 1, so all entries are visible without a tap.
        for (int i = 0; i < group.size(); i++) {
            mListView.expandGroup(i);
        }
    }

    @Override
    protected void setListener() {
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only the two positions go into the bundle. For example, group 1 with child 0
                // identifies the first device-file entry.
                Bundle bundle = new Bundle();
                bundle.putInt("groupPosition", groupPosition);
                bundle.putInt("childPosition", childPosition);
                OpenActivityUtil.openActivity(mActivity, bundle, BasicActivity.class);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}

/*
 * Feeds a help screen built on PinnedHeaderExpandableListView. Group titles come from one string
 * list, and each group's entries come from a matching inner list, one string per row. Group rows
 * are bold TextViews built in code, while child rows are inflated from item_help and reused
 * through a ViewHolder. The header callbacks compute the pinned-header state but leave the
 * header's content and click status alone.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.scanfile.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class PinnedHeaderHelpExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<String> group = new ArrayList<>();
    private ArrayList<ArrayList<String>> child = new ArrayList<>();
    private PinnedHeaderExpandableListView listView;

    public PinnedHeaderHelpExpandableAdapter(Context context, ArrayList<String> group,
                                             ArrayList<ArrayList<String>> child, PinnedHeaderExpandableListView listView) {
        this.listView = listView;
        this.group = group;
        this.child = child;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no inner lists at all, every group has zero children. Otherwise child must hold a
        // list for every group index.
        if (child.size() != 0) {
            return child.get(groupPosition).size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they stay the same only while the lists are not reordered or
        // changed.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is ignored, so group rows are
        // never recycled. The padding values are in pixels.
        TextView textView = new TextView(mContext);
        textView.setPadding(30, 25, 25, 25);
        textView.setText(group.get(groupPosition));
        textView.setTextSize(16f);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView==null){
            viewHolder = new ViewHolder();
            // Inflated without a parent. The ViewHolder tag lets later calls skip findViewById.
            convertView = mLayoutInflater.inflate(R.layout.item_help,null);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_help);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(child.get(groupPosition).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 返回固定头部的状态
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Returns 2 on the group's last entry, 0 for the row of a collapsed group, and 1
        // otherwise. With 4 entries, child 3 gives 2 and child 1 gives 1.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            // pushed up
            return 2;
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            // gone
            return 0;
        } else {
            // visible
            return 1;
        }
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        return 0;
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
    }

    class ViewHolder{
        TextView textView;
    }

}

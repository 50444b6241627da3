/*
 * Backs an expandable contact list whose groups are text labels and whose children are
 * SimpleContact rows, with one inner list per group. It also answers the pinned-header queries of
 * PinnedHeaderExpandableListView. The contact helpers treat child index 0 as the emergency list
 * and index 1 as the family list, and they create both lists when the outer list is empty. Each
 * child row can slide open a delete button through CustomDeleteView. The adapter remembers the one
 * open row in mMenu and closes it whenever a child is rebound. An edit flag switches rows between
 * sliding and checkbox selection, and taps, long presses and deletes go to the
 * OnItemClickListener.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.scanfile.PinnedHeaderExpandableListView;
import com.elmeto.ipdvhero.friendpck.CustomDeleteView;

import java.util.ArrayList;
import java.util.List;

public class PinnedHeaderFamilyExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter, CustomDeleteView.IonSlidingButtonListener{

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> group;
    /**
     * The constructor stores the caller's list itself, and getChild() hands it back, so the
     * helpers below change the caller's data directly.
     */
    private List<List<SimpleContact>> child;
    /**
     * When true, each row shows a check icon and cannot slide, and a tap on its content reports a
     * selection.
     */
    private boolean isEdit=false;
    private PinnedHeaderExpandableListView listView;
    /**
     * Type codes for addContact: 0 adds to both lists, 1 adds only to the emergency list (index
     * 0), and 2 adds only to the family list (index 1).
     */
    static final int emergency_family_type=0;
    static final int emergency_type = 1;
    static final int family_type = 2;
    private OnItemClickListener mListener;
    private SparseIntArray groupStatusMap = new SparseIntArray();

    /**
     * The row whose delete menu is open, or null. onMenuIsOpen sets it and closeMenu clears it.
     */
    private CustomDeleteView mMenu;

    PinnedHeaderFamilyExpandableAdapter(Context context, List<String> group, List<List<SimpleContact>> child,PinnedHeaderExpandableListView listView) {
        this.mContext = context;
        this.group = group;
        this.child = child;
        this.listView = listView;
        mInflater = LayoutInflater.from(mContext);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(child==null){
            child= new ArrayList<>();
        }
        return child.get(groupPosition).get(childPosition);
    }
    public void setEditStatus(boolean status){
        isEdit=status;
    }
    boolean getEditStatus(){
      return isEdit;
    }
    /**
     * Sums the contacts over all groups, so 2 emergency and 3 family give 5. A null list gives -1,
     * which stays distinct from the 0 of an empty list.
     */
    int getDataSize(){
        if (child==null)
        {
            return -1;
        }
        int itemCount=0;
        for (List<SimpleContact> contactList : child) {
            itemCount+=contactList.size();
        }
        return itemCount;
    }
    /**
     * Both group lists are created before they are indexed. A type 0 contact goes into both lists,
     * so the same object appears twice and getDataSize counts it twice. An unknown type adds
     * nothing but still refreshes the view.
     */
    void addContact(SimpleContact contact,int type){
        if(child.size()==0){
            child.add(new ArrayList<SimpleContact>());
            child.add(new ArrayList<SimpleContact>());
        }
        switch (type) {
            case emergency_family_type:
            child.get(0).add(contact);
            child.get(1).add(contact);
                break;
            case emergency_type:

            child.get(0).add(contact);
                break;
            case family_type:
                child.get(1).add(contact);
                break;
        }
        notifyDataSetChanged();
    }
    /**
     * Appends a whole group list without notifyDataSetChanged, so the caller has to refresh the
     * view itself.
     */
    void addContact(List<SimpleContact> contactList){
        child.add(contactList);
    }
    List<List<SimpleContact>> getChild(){
        return child;
    }
    /**
     * Creates both lists if none exist, then returns the emergency list itself, so any change to
     * it shows in the adapter.
     */
    List<SimpleContact> getEmergencyNums(){
        if(child.size()==0){
            child.add(new ArrayList<SimpleContact>());
            child.add(new ArrayList<SimpleContact>());
        }
        return child.get(0);
    }
    List<SimpleContact> getFamilyNums(){
        if(child.size()==0){
            child.add(new ArrayList<SimpleContact>());
            child.add(new ArrayList<SimpleContact>());
        }
        return child.get(1);
    }
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final SimpleContact simpleContact = (SimpleContact) child.get(groupPosition).get(childPosition);
        ViewHolder viewHolder;
        if (convertView==null){
            viewHolder = new ViewHolder();
            convertView=mInflater.inflate(R.layout.layout_simple_contact, parent, false);
            viewHolder.mContactName = (TextView) convertView.findViewById(R.id.tv_simple_name);
            viewHolder.mContactNum=(TextView) convertView.findViewById(R.id.tv_simple_phone);
            viewHolder.mDelete = (TextView) convertView.findViewById(R.id.tv_delete);
            viewHolder.mSelect = (IconicsImageView) convertView.findViewById(R.id.iv_select);
            viewHolder.rootView = (CustomDeleteView) convertView.findViewById(R.id.rootView);
            viewHolder.mContentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            // Sets the content area to MainApplication.Width only once, when the row is first
            // inflated.
            viewHolder.mContentLayout.getLayoutParams().width = MainApplication.Width;
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may belong to a slid-open menu, so any open menu is closed before
        // binding.
        if (menuIsOpen()) {
            closeMenu();
        }
        // Both branches set the icon and sliding state, because the recycled view may come from
        // the other mode.
        if(isEdit){
            viewHolder.mSelect.setVisibility(View.VISIBLE);
            if(simpleContact.isChecked()){
                viewHolder.mSelect.setIcon(mContext.getString(R.string.gmd_check_box));
            }else{
                viewHolder.mSelect.setIcon(mContext.getString(R.string.gmd_check_box_outline_blank));
            }
            viewHolder.rootView.setEnable(false);
        }else{
            viewHolder.mSelect.setVisibility(View.GONE);
            viewHolder.rootView.setEnable(true);
        }

        viewHolder.mContactName.setText(simpleContact.getName());
        viewHolder.mContactNum.setText(simpleContact.getPhone());
        viewHolder.rootView.setSlidingButtonListener(this);
        viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener==null){
                    return;
                }
                // Looks the contact up again at click time, using the positions captured when the
                // row was bound.
                SimpleContact selectedContact= (SimpleContact) PinnedHeaderFamilyExpandableAdapter.this.getChild(groupPosition, childPosition);
                mListener.OnItemDelete(selectedContact,groupPosition);
            }
        });
        viewHolder.mContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener==null){
                    return;
                }
                // Outside edit mode a content tap is consumed but reports nothing.
                if(isEdit){
                SimpleContact selectedContact= (SimpleContact) PinnedHeaderFamilyExpandableAdapter.this.getChild(groupPosition, childPosition);
                mListener.onItemSelectedClick(selectedContact);
                }
            }
        });
        viewHolder.mContentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mListener==null){
                    return false;
                }
                mListener.onItemLongClick();
                return true;
            }
        });

        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no group lists yet, every group reports zero children instead of indexing an empty
        // list.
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
    public int getGroupCount() {
        return group.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View ret = null;
        if (convertView == null) {
            ret = createGroupView();
        } else {
            ret = convertView;
        }
        TextView textView = (TextView) ret.findViewById(R.id.groupto);
        String group_item = group.get(groupPosition);
        textView.setText(group_item);
        return (ret);
    }

    private View createGroupView() {
        return mInflater.inflate(R.layout.family_group, null);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 設置自定義的狀態
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Returns 2 (pushed up) on the group's last child, 0 (gone) for the row of a collapsed
        // group, and 1 otherwise. With 3 children, child 2 gives 2 and child 0 gives 1. With no
        // children, childCount - 1 is -1, so the group row itself also gives 2.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            // pushed up
            return 2;
        } else if (childPosition == -1
                && !listView.isGroupExpanded(groupPosition)) {
            // gone
            return 0;
        } else {
            // visible
            return 1;
        }

    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        // Puts the current group's label into the pinned header; the alpha argument is not
        // applied.
        String groupData = group.get(groupPosition);
        ((TextView) header.findViewById(R.id.groupto)).setText(groupData);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        //all group header view will be visible when expanded
        return 0;
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Records 0 for the group, whatever status is passed in.
        groupStatusMap.put(groupPosition, 0);
    }

    @Override
    public void onMenuIsOpen(View view) {
        // CustomDeleteView calls this when a row opens, and the row is kept so the next
        // getChildView can close it.
        mMenu = (CustomDeleteView) view;
    }

    @Override
    public void onDownOrMove(CustomDeleteView customeDeleteView) {
    }
    private boolean menuIsOpen() {
        if (mMenu != null) {
            return true;
        }
        return false;
    }
    /**
     * Dereferences mMenu, so it is only called after menuIsOpen returns true.
     */
    private void closeMenu() {
        mMenu.closeMenu();
        mMenu = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Receives a tap in edit mode, any long press, and a delete press along with the group it came
     * from.
     */
    public interface OnItemClickListener {
        void onItemSelectedClick(SimpleContact selectedContact);
        void onItemLongClick();

        void OnItemDelete(SimpleContact selectedContact, int groupPosition);
    }
    public class ViewHolder{
        private TextView mContactName,mContactNum,mDelete;
        private IconicsImageView mSelect;
        private CustomDeleteView rootView;
        private RelativeLayout mContentLayout;

    }

}

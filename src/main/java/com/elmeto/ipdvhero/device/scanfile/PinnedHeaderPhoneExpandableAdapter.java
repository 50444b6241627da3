/*
 * Drives a two-level expandable list in which each group title owns a list of ScanPhoneEntity
 * rows, and also feeds the pinned group header that PinnedHeaderExpandableListView draws over the
 * list. getChildView binds each row's thumbnail, shortened title, frame and upload state, and
 * sends taps on its controls to one OnItemClickListener. Shared state links the callbacks: isEdit
 * switches rows between action buttons and a selection mark, isLongClick lets a long press swallow
 * the next tap, and getGroupView records whether groups 0 and 1 are expanded so configureHeader
 * can draw the right icon.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

// 手机相册适配器
public class PinnedHeaderPhoneExpandableAdapter extends BaseExpandableListAdapter implements
        PinnedHeaderExpandableListView.HeaderAdapter {
    private Context mContext;
    private ArrayList<String> group = new ArrayList<>();
    /**
     * Runs parallel to group: entry i holds the rows of group i.
     */
    private ArrayList<ArrayList<ScanPhoneEntity>> child = new ArrayList<>();

    private LayoutInflater mInflater;
    private PinnedHeaderExpandableListView listView;
    private boolean isExpandedOne;
    private boolean isExpandedTwo;

    public boolean isEdit = false;

    private OnItemClickListener mListener;
    private Picasso mPicasso;
    private boolean isLongClick = false;
    private SparseIntArray groupStatusMap = new SparseIntArray();
    private HashMap<String,View> viewMap = new HashMap<>();
    public String clickFlag;
    public String flag;
    /**
     * addAll copies only the outer lists, so the caller can later add or remove groups without
     * affecting this adapter, but each inner row list and each entity is shared with the caller.
     */
    public PinnedHeaderPhoneExpandableAdapter(Context context, ArrayList<String> group, ArrayList<ArrayList<ScanPhoneEntity>> child, PinnedHeaderExpandableListView view) {
        this.mContext = context;
        mPicasso = Picasso.with(context);
        this.group.addAll(group);
        this.child.addAll(child);
        this.listView = view;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they repeat across groups; hasStableIds
        // returns false to match.
        return childPosition;
    }

    public void setEditStatus(boolean isEdit){
        // Clears any pending long-press flag so the first tap after switching modes is not
        // silently dropped.
        isLongClick = false;
         this.isEdit = isEdit;
    }

    /**
     * Returns the live inner list, so changes made through it appear only after
     * notifyDataSetChanged.
     */
    public ArrayList<ArrayList<ScanPhoneEntity>> getData(){
        if(child == null){
            child = new ArrayList<>();
        }
        return child;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        final ScanPhoneEntity data = child.get(groupPosition).get(childPosition);
        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_scan_phone_layout,parent,false);
            holder.player_part = convertView.findViewById(R.id.player_part);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.iv_scan);
            holder.mTextView = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.bt_upload = (ImageButton) convertView.findViewById(R.id.bt_upload);
            holder.bt_delete = (ImageButton) convertView.findViewById(R.id.bt_delete);
            holder.ll_scan = (LinearLayout) convertView.findViewById(R.id.ll_phone_scan);
            holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.progress_scan = (ProgressBar) convertView.findViewById(R.id.progress_scan);
            holder.tv_percent = (TextView) convertView.findViewById(R.id.tv_percent);
            holder.ll_progress = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.status = convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copies let the click listeners below refer to this row's holder and view.
        final ViewHolder mHolder = holder;
        final View parentView = convertView;

        /**
         * 根据标题的类型设置背景
         */
        String title = data.getTitle();
        // "Warning" is checked before "OneKey", so a title that contains both gets the frame
        // drawable.
        if (title.contains("Warning")) {
            mHolder.player_part.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.picture_frame, null));
        } else if (title.contains("OneKey")) {
            mHolder.player_part.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.picture_one_key, null));
        } else {
            mHolder.player_part.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.picture_white, null));
        }
        // Every branch sets visibility again because a recycled view may still show the previous
        // row's mode.
        if(isEdit){
            mHolder.iv_select.setVisibility(View.VISIBLE);
            mHolder.bt_upload.setVisibility(View.GONE);
            mHolder.bt_delete.setVisibility(View.GONE);
            if(data.isSelected()){
                mHolder.iv_select.setImageResource(R.drawable.all_select);
            }else{
                mHolder.iv_select.setImageResource(R.drawable.no_select);
            }
            if(data.getFileState() == FileState.UPLOADED){
                mHolder.status.setVisibility(View.VISIBLE);
            }else{
                mHolder.status.setVisibility(View.GONE);
            }
        }else{
            mHolder.status.setVisibility(View.GONE);
            mHolder.iv_select.setVisibility(View.GONE);
            mHolder.bt_upload.setVisibility(View.VISIBLE);
            mHolder.bt_delete.setVisibility(View.VISIBLE);
        }
        // Listeners are attached only if a listener was set before this bind, so
        // setOnItemClickListener must come before the rows are drawn, or be followed by
        // notifyDataSetChanged. Listeners are created anew on each bind, so a recycled view
        // reports the positions of its current row.
        if (null != mListener) {
            mHolder.ll_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A long press sets isLongClick, and the next tap on any of the four controls
                    // only clears it instead of being dispatched.
                    if(isLongClick){
                        isLongClick = false;
                    }else{
                        mListener.OnItemClick(mHolder,mHolder.ll_scan, groupPosition, childPosition);
                    }
                }
            });
            mHolder.bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isLongClick){
                        isLongClick = false;
                    }else{
                        mListener.OnItemClick(mHolder,mHolder.bt_delete, groupPosition, childPosition);
                    }
                }
            });

            mHolder.bt_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isLongClick){
                        isLongClick = false;
                    }else{
                        mListener.OnItemClick(mHolder,mHolder.bt_upload, groupPosition, childPosition);
                        // This is set after the listener returns, so the listener still sees the
                        // key of the previous upload tap. It uses the same "group_child" form as
                        // the viewMap keys.
                        clickFlag = groupPosition + "_"+childPosition;
                    }
                }
            });

            mHolder.iv_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isLongClick){
                        isLongClick = false;
                    }else{
                        mListener.OnItemClick(mHolder,mHolder.iv_select, groupPosition, childPosition);
                    }
                }
            });

            mHolder.ll_scan.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongClick = true;
                    mListener.onItemLongClick(groupPosition);
                    // Returning false leaves the long press unconsumed, so a click can still
                    // follow when the finger lifts. The isLongClick flag makes that click do
                    // nothing.
                    return false;
                }
            });
        }
        // The name shows the text between the first and last dash. For example, "a-b-c" gives "b".
        // A title with one dash or none gives an empty string, so the full title is shown instead.
        String titltTxt = data.getTitle();
        int start = titltTxt.indexOf("-");
        int end = titltTxt.lastIndexOf("-");
        titltTxt = start < end ? titltTxt.substring(start+1,end) : "";
        if(TextUtils.isEmpty(titltTxt)){
            titltTxt = data.getTitle();
        }
        mHolder.mTextView.setText(titltTxt);
        // Turns off Picasso's debug colour markers on the thumbnails.
        mPicasso.setIndicatorsEnabled(false);
        mPicasso.load(new File(data.getPicPath())).into(mHolder.mImageView);

        // For each of the three checked states, the upload icon, the delete button's enabled flag
        // and the progress row are set. Only UPLOADING disables delete and shows the progress bar
        // with its percent text.
        FileState fileState = data.getFileState();
        if(fileState == FileState.UPLOADED){
            mHolder.bt_upload.setImageResource(R.drawable.downloadfinish);
            mHolder.bt_upload.setEnabled(true);
            mHolder.bt_delete.setEnabled(true);
            mHolder.ll_progress.setVisibility(View.GONE);
        }
        if(fileState == FileState.UPLOADING){
            mHolder.bt_upload.setImageResource(R.drawable.cancel_download);
            mHolder.bt_upload.setEnabled(true);
            mHolder.bt_delete.setEnabled(false);
            mHolder.progress_scan.setProgress(data.getProgress());
            mHolder.tv_percent.setText(data.getPercent());
            mHolder.ll_progress.setVisibility(View.VISIBLE);
        }
        if(fileState == FileState.NORMAL){
            mHolder.bt_upload.setImageResource(R.drawable.upload);
            mHolder.bt_upload.setEnabled(true);
            mHolder.bt_delete.setEnabled(true);
            mHolder.ll_progress.setVisibility(View.GONE);
        }
        // Rows are filed under "group_child" keys, for example "0_3", only outside edit mode. The
        // tag holds the key a view was last bound to, and that entry is removed when the view is
        // recycled for another row.
        if(!isEdit){
            Object oldFlag = parentView.getTag(R.id.expandable_scan_device);
            if(oldFlag != null && viewMap.get(oldFlag) == parentView){
                viewMap.remove(oldFlag);
            }
            flag = groupPosition + "_"+childPosition;
            parentView.setTag(R.id.expandable_scan_device,flag);
            viewMap.put(flag,parentView);
        }
        return parentView;
    }

    public HashMap<String,View> getViewMap(){
        return viewMap;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        if (child.size() != 0) {
            return child.get(groupPosition).size();
        }
        return 0;
    }

    /**
     * Adds a new row list for the next group index. A matching title must also be present in group
     * for it to be shown.
     */
    public void addChild(ArrayList<ScanPhoneEntity> child){
        this.child.add(child);
        notifyDataSetChanged();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // getHeaderState and configureHeader do not receive the expanded state, so it is stored
        // here. Only groups 0 and 1 are stored, so headers for later groups never have their icon
        // changed.
        if (groupPosition == 0) {
            isExpandedOne = isExpanded;
        } else if (groupPosition == 1) {
            isExpandedTwo = isExpanded;
        }

        if (convertView == null) {
            convertView = createGroupView();
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.groupIcon);
        if (isExpanded){
            imageView.setImageResource(R.drawable.unfold);
        } else {
            imageView.setImageResource(R.drawable.fold);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.groupto);
        textView.setText(group.get(groupPosition));
        return convertView;
    }
    private View createGroupView() {
        // Inflating with a null parent means the root layout parameters from the group layout are
        // not applied.
        return mInflater.inflate(R.layout.group, null);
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
     * With 3 children, childPosition 2 gives 2. Position -1, meaning the group row itself, gives 0
     * when the group is collapsed. Any other case gives 1. An empty group has childCount 0, so -1
     * equals childCount-1 and it gives 2 even when collapsed.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
        if(childPosition == childCount-1){
            return 2;
        }else if(childPosition == -1 && !listView.isGroupExpanded(groupPosition)){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        // The header view is reused across groups, so its title is set again on every call.
        String groupData = this.group.get(groupPosition);
        ((TextView) header.findViewById(R.id.grouphead)).setText(groupData);
        if (groupPosition == 0){
            if (isExpandedOne){
                ((ImageView) header.findViewById(R.id.groupIconhead)).setImageResource(R.drawable.unfold);
            } else {
                ((ImageView) header.findViewById(R.id.groupIconhead)).setImageResource(R.drawable.fold);
            }

        }
        if (groupPosition == 1){
            if (isExpandedTwo){
                ((ImageView) header.findViewById(R.id.groupIconhead)).setImageResource(R.drawable.unfold);
            } else {
                ((ImageView) header.findViewById(R.id.groupIconhead)).setImageResource(R.drawable.fold);
            }
        }
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Keeps whatever status the list view reports for a group. The adapter itself only stores
        // and returns it.
        groupStatusMap.put(groupPosition,status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        // Groups with no recorded status report 0.
        if(groupStatusMap.indexOfKey(groupPosition) >= 0){
            return groupStatusMap.get(groupPosition);
        }else{
            return 0;
        }
    }

    public String timedate(String time) {
        // A "Hero-" title returns its second to fourth dash-separated parts. For example,
        // "Hero-a-b-c-d" gives "a-b-c". Fewer than four parts throws
        // ArrayIndexOutOfBoundsException.
        if (time.contains("Hero-")) {
            String[] str = time.split("-");
            return (str[1] + "-" + str[2] + "-" + str[3]);
        } else {
            // Otherwise the text after the first dash, or the whole string if there is no dash, is
            // read as epoch milliseconds and formatted in GMT. For example, "x-1000" gives the
            // instant one second after the epoch. Non-numeric text throws NumberFormatException.
            if(time.contains("-")){
                String[] split = time.split("-");
                time = split[1];
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            long lcc = Long.valueOf(time);
            return (sdf.format(new Date(lcc)));
        }
    }

    /**
     * The public fields let listener code update a row's upload button and progress in place
     * without rebinding the row.
     */
    public class ViewHolder {
        private LinearLayout player_part;
        private ImageView mImageView;
        private TextView mTextView;
        public ImageButton bt_upload;
        private ImageButton bt_delete;
        public LinearLayout ll_progress;
        public ProgressBar progress_scan;
        public TextView tv_percent;
        private LinearLayout ll_scan;
        private ImageView iv_select;
        private TextView status;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }
    public interface OnItemClickListener{
        /**
         * view is whichever of the four controls was tapped: the row area, delete, upload or
         * select mark.
         */
        void OnItemClick(ViewHolder holder, View view, int groupPosition, int childPosition);
        /**
         * Receives only the group position. The child position of the pressed row is not passed
         * on.
         */
        void onItemLongClick(int groupPosition);
    }
}

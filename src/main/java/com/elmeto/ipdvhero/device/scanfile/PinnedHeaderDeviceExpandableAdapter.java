/*
 * Backs a pinned-header expandable list of scanned device files: groups are title strings and each
 * group index has a list of ScanDeviceEntity rows. getChildView binds a row according to edit mode
 * and the entity's FileState, and routes taps to an OnItemClickListener with the holder and the
 * tapped view. Rows bound outside edit mode are also recorded in tempViewStorage under
 * "group_child" keys. The header methods serve PinnedHeaderExpandableListView; configureHeader
 * reuses the expansion flags that getGroupView records for groups 0 and 1. The isLongClick flag is
 * shared by every row's listeners, so a long press swallows the next click anywhere.
 */
package com.elmeto.ipdvhero.device.scanfile;

import android.content.Context;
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
import com.elmeto.ipdvhero.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PinnedHeaderDeviceExpandableAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {
    private Picasso mPicasso;

    private ArrayList<String> group = new ArrayList<>();
    private OnItemClickListener mListener;
    private ArrayList<ArrayList<ScanDeviceEntity>> child = new ArrayList<>();

    private PinnedHeaderExpandableListView listView;
    private LayoutInflater mInflater;

    public boolean isEdit = false;
    /**
     * Set by a long press; the next click on any row listener is swallowed and clears it, because
     * onLongClick returns false and a click still follows the release. setEditStatus also clears
     * it.
     */
    private boolean isLongClick = false;

    /**
     * Expansion states last seen by getGroupView for groups 0 and 1, read by configureHeader to
     * draw the pinned header icon; other groups are not tracked.
     */
    private boolean isExpandedOne;
    private boolean isExpandedTwo;

    /**
     * Per-group status kept for the pinned-header list view; groups never set read as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();
    /**
     * Maps "group_child" keys to the row view last bound for that position outside edit mode.
     */
    private HashMap<String, View> tempViewStorage = new HashMap<>();
    /**
     * Key of the most recent non-edit bind.
     */
    public String flag;

    public PinnedHeaderDeviceExpandableAdapter(Context context, ArrayList<String> group, ArrayList<ArrayList<ScanDeviceEntity>> child, PinnedHeaderExpandableListView listView) {
        this.mPicasso = Picasso.with(context);
        // Copies element references: later changes to the caller's outer lists are not seen, but
        // the inner child lists are shared with the caller.
        this.group.addAll(group);
        this.child.addAll(child);

        this.listView = listView;
        this.mInflater = LayoutInflater.from(context);


    }

    /**
     * Only changes flags; rows show the new mode once getChildView binds them again.
     */
    public void setEditStatus(boolean isEdit) {
        isLongClick = false;
        this.isEdit = isEdit;
    }

    /**
     * Returns the live child list, so edits through it change what the adapter shows on the next
     * bind.
     */
    public ArrayList<ArrayList<ScanDeviceEntity>> getData() {
        if (child == null) {
            child = new ArrayList<>();
        }
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, so child ids repeat across groups (child 0 of every
        // group has id 0).
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child.get(groupPosition).get(childPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View convertView, ViewGroup parent) {
        final ScanDeviceEntity entity = child.get(groupPosition).get(childPosition);
        final ViewHolder holder;
        // A fresh row inflates and caches its views in a ViewHolder stored as the tag; a recycled
        // row reuses them, so each branch below must set every view it touches.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_scan_device_layout, parent, false);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.iv_scan);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.bt_download = (ImageButton) convertView.findViewById(R.id.bt_download);
            holder.bt_delete = (ImageButton) convertView.findViewById(R.id.bt_delete);
            holder.ll_scan = (LinearLayout) convertView.findViewById(R.id.ll_device_scan);
            holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.progress_scan = (ProgressBar) convertView.findViewById(R.id.progress_scan);
            holder.tv_percent = (TextView) convertView.findViewById(R.id.tv_percent);
            holder.ll_progress = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Edit mode shows the selection icon instead of the download and delete buttons, and shows
        // the status text only for downloaded files, e.g. a PAUSE file shows none.
        if (isEdit) {
            holder.iv_select.setVisibility(View.VISIBLE);
            holder.bt_download.setVisibility(View.GONE);
            holder.bt_delete.setVisibility(View.GONE);
            if (entity.getFileState() == FileState.DOWNLOADED) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
            if (entity.isSelected()) {
                holder.iv_select.setImageResource(R.drawable.all_select);
            } else {
                holder.iv_select.setImageResource(R.drawable.no_select);
            }

        } else {
            holder.iv_select.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.bt_download.setVisibility(View.VISIBLE);
            holder.bt_delete.setVisibility(View.VISIBLE);
        }
        // Listeners are reattached on every bind so the final positions they capture match this
        // row's current data; with no listener set, none are attached.
        if (mListener != null) {
            holder.ll_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLongClick) {
                        isLongClick = false;
                    } else {
                        // The listener tells actions apart by the view passed: ll_scan, bt_delete,
                        // bt_download or iv_select.
                        mListener.OnItemClick(holder, holder.ll_scan, groupPosition, childPosition);
                    }
                }
            });
            holder.bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLongClick) {
                        isLongClick = false;
                    } else {
                        mListener.OnItemClick(holder, holder.bt_delete, groupPosition, childPosition);
                    }
                }
            });
            holder.bt_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLongClick) {
                        isLongClick = false;
                    } else {
                        mListener.OnItemClick(holder, holder.bt_download, groupPosition, childPosition);
                    }
                }
            });
            holder.iv_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLongClick) {
                        isLongClick = false;
                    } else {
                        mListener.OnItemClick(holder, holder.iv_select, groupPosition, childPosition);
                    }
                }
            });
            holder.ll_scan.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongClick = true;
                    mListener.onChildItemLongClick(groupPosition);
                    // Returning false leaves the press unconsumed, so a click follows the release;
                    // isLongClick makes that click do nothing.
                    return false;
                }
            });
        }

        holder.tv_name.setText(TimeUtils.time(entity.getName()));
        mPicasso.setIndicatorsEnabled(false);
        // The thumbnail is loaded on every bind from the entity's picture path.
        mPicasso.load(entity.getPicPath()).into(holder.mImageView);
        // UPLOADING and UPLOADED change none of the views below.
        FileState state = entity.getFileState();
        if (state == FileState.DOWNLOADED) {
            holder.bt_download.setImageResource(R.drawable.downloadfinish);
            holder.bt_download.setEnabled(true);
            holder.ll_progress.setVisibility(View.GONE);
        }
        // Downloading and paused rows both show the progress bar and percent text; they differ
        // only in the button icon, cancel versus download.
        if (state == FileState.DOWNLOADING) {
            holder.bt_download.setImageResource(R.drawable.cancel_download);
            holder.bt_download.setEnabled(true);
            holder.progress_scan.setProgress(entity.getProgress());
            holder.tv_percent.setText(entity.getPercent());
            holder.ll_progress.setVisibility(View.VISIBLE);
        }
        if (state == FileState.NORMAL) {
            holder.bt_download.setImageResource(R.drawable.download);
            holder.bt_download.setEnabled(true);
            holder.ll_progress.setVisibility(View.GONE);
        }
        if (state == FileState.PAUSE) {
            holder.bt_download.setImageResource(R.drawable.download);
            holder.bt_download.setEnabled(true);
            holder.progress_scan.setProgress(entity.getProgress());
            holder.tv_percent.setText(entity.getPercent());
            holder.ll_progress.setVisibility(View.VISIBLE);
        }

        // Rows bound outside edit mode are stored under "group_child", e.g. "1_3", for callers of
        // getTempViewStorage, after the entry of a recycled row's previous binding is removed.
        if (!isEdit) {
            Object oldFlag = convertView.getTag(R.id.expandable_scan_device);
            // The identity check keeps an entry that another view has since been stored under the
            // same key.
            if (oldFlag != null && tempViewStorage.get(oldFlag) == convertView) {
                tempViewStorage.remove(oldFlag);
            }
            flag = groupPosition + "_" + childPosition;
            convertView.setTag(R.id.expandable_scan_device, flag);
            tempViewStorage.put(flag, convertView);
        }
        return convertView;
    }

    public HashMap<String, View> getTempViewStorage() {
        return tempViewStorage;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (child.size() != 0) {
            // Once child is non-empty it must hold a list for every group index asked for, else
            // get throws.
            return child.get(groupPosition).size();
        } else {
            return 0;
        }
    }

    public void addChild(ArrayList<ScanDeviceEntity> data) {
        // Appends the list for the next group index; group titles are not touched, so
        // getGroupCount does not change.
        child.add(data);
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
        // Records expansion for groups 0 and 1 only; a header drawn before its group view was
        // bound uses the default false.
        if (groupPosition == 0) {
            isExpandedOne = isExpanded;
        } else if (groupPosition == 1) {
            isExpandedTwo = isExpanded;
        }
        if (convertView == null) {
            convertView = createGroupView();
        }
        ImageView iv = (ImageView) convertView
                .findViewById(R.id.groupIcon);
        // unfold marks an expanded group, fold a collapsed one.
        if (isExpanded) {
            iv.setImageResource(R.drawable.unfold);
        } else {
            iv.setImageResource(R.drawable.fold);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.groupto);
        tv.setText(group.get(groupPosition));

        return convertView;
    }

    @Override
    public void configureHeader(View header, int groupPosition,
                                int childPosition, int showIfEmpty) {
        // Sets the header text from the group title and its icon from the recorded flags; for
        // groups past 1 the icon keeps whatever the header last showed.
        String groupData = group.get(groupPosition);
        ((TextView) header.findViewById(R.id.grouphead))
                .setText(groupData);
        if (groupPosition == 0) {

            if (isExpandedOne) {
                ((ImageView) header.findViewById(R.id.groupIconhead))
                        .setImageResource(R.drawable.unfold);
            } else {
                ((ImageView) header.findViewById(R.id.groupIconhead))
                        .setImageResource(R.drawable.fold);
            }
        }
        if (groupPosition == 1) {
            if (isExpandedTwo) {
                ((ImageView) header.findViewById(R.id.groupIconhead))
                        .setImageResource(R.drawable.unfold);
            } else {
                ((ImageView) header.findViewById(R.id.groupIconhead))
                        .setImageResource(R.drawable.fold);
            }
        }
    }

    private View createGroupView() {
        View view = mInflater.inflate(R.layout.group,
                null);
        return view;
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // State codes for the pinned header: 2 on the last child, e.g. childPosition 4 of 5
        // children; 0 on the header row (childPosition -1) of a collapsed group; 1 otherwise. A
        // group with no children gives childCount - 1 = -1, so its header row returns 2 even when
        // collapsed.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1
                && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Receives row taps and long presses from getChildView.
     */
    public interface OnItemClickListener {
        void OnItemClick(ViewHolder holder, View view, int groupPosition, int childPosition);

        /**
         * Gets only the group position of the long-pressed row.
         */
        void onChildItemLongClick(int groupPosition);
    }

    /**
     * Public fields are reachable by the OnItemClickListener, which receives the holder, so it can
     * update a bound row's button, progress and status views directly.
     */
    public class ViewHolder {
        private ImageView mImageView;
        private TextView tv_name;

        public ProgressBar progress_scan;
        public TextView tv_percent;
        private ImageView iv_select;
        public ImageButton bt_download;
        private ImageButton bt_delete;
        public LinearLayout ll_progress;
        private LinearLayout ll_scan;
        public TextView status;
    }

    /**
     * Affects only rows bound after this call, since listeners are attached in getChildView.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }


}

/*
 * Binds a list of ContactInfo entries to item_contact rows that show a name, a number and a
 * checked state, and reports row taps by position. One adapter instance is the click listener for
 * every row: onBindViewHolder stores the row position in the view's tag, and onClick reads it back
 * and passes it to the OnItemClickListener given to setOnItemClickListener.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

import java.util.ArrayList;

/**
 * RecyclerView 控件第一步需要Adapter中继承ViewHolder创建对象
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> implements View.OnClickListener{

    private LayoutInflater mInflater;
    private ArrayList<ContactInfo> mList;
    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView tv_name; // 联系人姓名
        private TextView tv_number; // 联系人电话
        private CheckBox isCheck; // 是否被选中
        public ViewHolder(View itemView) {
            super(itemView);
            isCheck = (CheckBox) itemView.findViewById(R.id.cb_contact);
            tv_name = (TextView) itemView.findViewById(R.id.tv_contact_name);
            tv_number = (TextView) itemView.findViewById(R.id.tv_contact_number);
        }
    }
    public ContactAdapter (Context context, ArrayList<ContactInfo> list){
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    /**
     * Only swaps the list reference; rows are rebound when the RecyclerView is next notified of a
     * change.
     */
    public void setItemList(ArrayList<ContactInfo> list) {
        this.mList = list;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_contact, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Every row shares this adapter as its click listener, so onClick tells rows apart by the
        // tag set at bind time.
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactInfo item = mList.get(position);
        holder.tv_name.setText(item.getContactName());
        holder.tv_number.setText(item.getContactNumber());
        // The checkbox is set from the stored value on each bind, so a recycled row never keeps
        // the previous item's state.
        holder.isCheck.setChecked(item.getCheck());
        // 点击事件
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * 第二步：定义接口变量和实现实例化和进行监听
     */
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    private OnItemClickListener mOnItemClickListener=null;

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // Taps are ignored until a listener is set; the tag holds the position as of the row's
            // last bind.
            mOnItemClickListener.onItemClick(v, (int)v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}

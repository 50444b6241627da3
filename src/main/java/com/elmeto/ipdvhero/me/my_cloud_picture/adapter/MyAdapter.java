/*
 * Binds a sectioned list in which header rows show a group title and each content row holds a
 * three-column staggered grid of that group's pictures, run by its own MyChildAdapter. The parent
 * keeps the child adapters it creates, so edit-mode changes and Picasso pause or resume can be
 * pushed to the bound grids together. A tap on a picture either toggles its selection and reports
 * it to the EditListener, or opens a preview through the stored Activity. Taps are ignored until
 * both setActivity and registerEditListener have been called. Long presses are forwarded to the
 * listener and always consumed.
 */
package com.elmeto.ipdvhero.me.my_cloud_picture.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.PictureInfoActivity;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile;
import com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureGroupBean;

import java.util.List;

public class MyAdapter extends BaseSectionQuickAdapter<PictureGroupBean, BaseViewHolder> {

    private EditListener mEditListener;

    private Activity mActivity;

    //用来保存子adapter
    private SparseArray<MyChildAdapter> childAdapterSparseArray = new SparseArray<>();

    /**
     * Edit flag copied into each child adapter when a row binds and by notifySelectAll; setEdit
     * alone does not reach grids that are already bound.
     */
    private boolean isEdit = false;

    public MyAdapter(int layoutResId, int sectionHeadResId, List<PictureGroupBean> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, final PictureGroupBean item) {
        helper.setText(R.id.head_text, item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, PictureGroupBean item) {

        // Content rows carry the group's picture list as their section payload. The child adapter
        // uses this same list object, so selection flags set in the click handler are seen by
        // both.
        final List<PictureFile> dataChild = (List<PictureFile>) item.t;

        final MyChildAdapter adapter = new MyChildAdapter(R.layout.one, dataChild);
        RecyclerView recyclerView = (RecyclerView) helper.getView(R.id.picture_show_part);

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL));

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Both the activity and the listener must be set, or even preview taps do nothing.
                if (mActivity == null) {
                    return;
                }
                if (mEditListener == null) {
                    return;
                }

                PictureFile bean = dataChild.get(position);
                String id = bean.getId();
                if (isEdit) {
                    if (bean.isSelected()) {
                        bean.setSelected(false);
                        mEditListener.isClickSelected(false, id);
                    } else {
                        bean.setSelected(true);
                        mEditListener.isClickSelected(true, id);
                    }
                    // Passing the list as the payload sends MyChildAdapter down its partial-bind
                    // path, which redraws only the checkbox and does not reload the image.
                    adapter.notifyItemChanged(position, dataChild);
                } else {
                    String uid = bean.getUid();
                    String time = bean.getTime();
                    // The group name is the time with its last eight characters removed, so a
                    // 19-character time keeps its first 11.
                    String groupName = time.substring(0, time.length() - 8);
                    previewPicture(uid, id, groupName);
                }
            }
        });

        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

                if (mEditListener == null) {
                    return true;
                }

                PictureFile bean = dataChild.get(position);

                mEditListener.onLongClick(bean);

                return true;
            }
        });

        // Keyed by the row's adapter position, so rebinding the same row replaces its earlier
        // child adapter.
        childAdapterSparseArray.put(helper.getAdapterPosition(), adapter);

        // With change animations off, the checkbox redraw does not cross-fade the cell. The cast
        // expects the grid's item animator to be a SimpleItemAnimator.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        recyclerView.setAdapter(adapter);
        adapter.setEdit(isEdit);
    }

    /**
     * Pauses the tagged Picasso requests in every stored child grid; stop() resumes them.
     */
    public void slide() {
        for (int i = 0; i < childAdapterSparseArray.size(); i++) {
            childAdapterSparseArray.valueAt(i).setPicassoPause();
        }
    }

    public void stop() {
        for (int i = 0; i < childAdapterSparseArray.size(); i++) {
            childAdapterSparseArray.valueAt(i).setPicassoResume();
        }
    }

    /**
     * Copies the current edit flag into every stored child and redraws all its cells with the data
     * list as the payload, so only the checkboxes change. Call it after setEdit so the change
     * reaches grids already on screen.
     */
    public void notifySelectAll() {
        for (int i = 0; i < childAdapterSparseArray.size(); i++) {
            MyChildAdapter myChildAdapter = childAdapterSparseArray.valueAt(i);
            myChildAdapter.setEdit(isEdit);
            myChildAdapter.notifyItemRangeChanged(0, myChildAdapter.getData().size(),
                    myChildAdapter.getData());
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public interface EditListener {

        void isClickSelected(boolean isSelected, String id);

        void onLongClick(PictureFile file);
    }

    public void registerEditListener(EditListener listener) {
        this.mEditListener = listener;
    }

    /**
     * Packs uid, id and groupName into a Bundle under the "bundle" extra and starts
     * PictureInfoActivity for a result through the stored activity.
     */
    private void previewPicture(String uid, String id, String groupName) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("uid", uid);
        bundle.putString("groupName", groupName);
        Intent intent = new Intent(mContext, PictureInfoActivity.class);
        intent.putExtra("bundle", bundle);
        mActivity.startActivityForResult(intent, 5000);
    }
}

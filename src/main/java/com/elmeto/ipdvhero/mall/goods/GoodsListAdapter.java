/*
 * Shows goods as sections: a header row prints a group title, and each content row holds a nested
 * two-column staggered grid of that group's goods, filled by GoodsChildAdapter. Tapping a good
 * puts it in a Bundle as a Serializable under the key "good" and opens OrderInfoActivity from the
 * activity passed to setActivity. setActivity therefore has to be called before any tap.
 */
package com.elmeto.ipdvhero.mall.goods;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsBean;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsGroupBean;
import com.elmeto.ipdvhero.mall.goods.order.OrderInfoActivity;

import java.util.List;

public class GoodsListAdapter  extends BaseSectionQuickAdapter<GoodsGroupBean,BaseViewHolder>{

    /**
     * Used only by the click handler to start the order screen.
     */
    private Activity mActivity;

    public GoodsListAdapter(int layoutResId, int sectionHeadResId, List<GoodsGroupBean> data) {
        super(layoutResId, sectionHeadResId, data);
    }


    public void setActivity (Activity activity){
        this.mActivity = activity;
    }

    @Override
    protected void convertHead(BaseViewHolder helper, GoodsGroupBean item) {
        helper.setText(R.id.head_text,item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsGroupBean item) {
        // The content row's payload is cast to that group's goods list. Each bind creates a fresh
        // layout manager and child adapter for the nested grid.
        List<GoodsBean> beanList= (List<GoodsBean>) item.t;
        RecyclerView part_child = (RecyclerView) helper.getView(R.id.goods_show_part);
        StaggeredGridLayoutManager layout = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        part_child.setLayoutManager(layout);
        GoodsChildAdapter adapter = new GoodsChildAdapter(R.layout.goods_child_item_layout,beanList);
        part_child.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes the child adapter's own data, so it picks the good within
                // this one group.
                GoodsBean  good = (GoodsBean) adapter.getData().get(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("good",good);
                OpenActivityUtil.openActivity(mActivity,bundle,OrderInfoActivity.class);
            }
        });
    }


}

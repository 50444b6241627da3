/*
 * Binds each GoodsBean to one grid cell, writing its name and its price as text into the two
 * views; the constructors only pass the layout and data on to the base adapter.
 */
package com.elmeto.ipdvhero.mall.goods;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsBean;

import java.util.List;

public class GoodsChildAdapter extends BaseQuickAdapter<GoodsBean,BaseViewHolder>{
    public GoodsChildAdapter(int layoutResId, @Nullable List<GoodsBean> data) {
        super(layoutResId, data);
    }

    public GoodsChildAdapter(@Nullable List<GoodsBean> data) {
        super(data);
    }

    public GoodsChildAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsBean item) {
        helper.setText(R.id.goodsName,item.getGoodsName());
        // Appending an empty string turns the numeric price into its string form before it is set.
        helper.setText(R.id.goodsPrice,item.getGoodsPrice()+"");
    }
}

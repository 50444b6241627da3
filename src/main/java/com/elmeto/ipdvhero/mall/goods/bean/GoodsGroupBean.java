package com.elmeto.ipdvhero.mall.goods.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

/**
 * A row of the goods list: a header with the group's title, or the group's whole goods list.
 */
public class GoodsGroupBean extends SectionEntity<List<GoodsBean>> {

    public GoodsGroupBean(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public GoodsGroupBean(List<GoodsBean> goodsList) {
        super(goodsList);
    }
}

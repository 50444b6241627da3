package com.elmeto.ipdvhero.mall.goods.bean;

import java.io.Serializable;

/**
 * One goods of the mall, as /trade/goods lists it. Serializable, so that it travels to
 * OrderInfoActivity under the extra "good".
 */
public class GoodsBean implements Serializable {

    private int goodsID;
    private String goodsName;
    private double goodsPrice;
    /**
     * 1 message, 2 cloud space, 3 vip: the section the goods is listed under.
     */
    private int goodsType;
    private long createdAt;

    public int getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(int goodsID) {
        this.goodsID = goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public double getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(double goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}

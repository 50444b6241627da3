/*
 * Models a list response of goods entries with id, name and a double price, mapping goods-type and
 * created-at onto goodsType and createdAt. Both levels override toString for logging.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoodsListResBean extends ResBean {
    public List<GoodsInfo> data;

    public class GoodsInfo {
        public int id;
        public String name;
        public double price;
        @SerializedName("goods-type")
        public int goodsType;
        @SerializedName("created-at")
        public long createdAt;

        @Override
        public String toString() {
            return "GoodsInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", price=" + price +
                    ", goodsType=" + goodsType +
                    ", createdAt=" + createdAt +
                    '}';
        }
    }

    @Override
    public String toString() {
        // data prints through List.toString, which calls GoodsInfo.toString for each entry.
        return "GoodsListResBean{" +
                "data=" + data +
                '}';
    }
}

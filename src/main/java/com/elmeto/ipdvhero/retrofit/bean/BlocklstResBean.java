/*
 * Models a list response of user entries with id, name and remark, where each entry's icon-url key
 * lands in icon.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlocklstResBean extends ResBean {
    public List<UserData> data;
    public class UserData {
        public String id;
        public String name;
        public String remark;
        @SerializedName("icon-url")
        public String icon;
    }
}

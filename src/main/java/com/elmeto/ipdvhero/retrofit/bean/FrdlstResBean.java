/*
 * Models a list response of user entries with id, name, an int sex and remark, mapping the
 * icon-url key onto icon.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FrdlstResBean extends ResBean {
    public List<UserData> data;
    public class UserData {
        public String id;
        public String name;
        public int sex;
        public String remark;
        @SerializedName("icon-url")
        public String icon;
    }
}

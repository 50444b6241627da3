/*
 * Models a list response of user entries with id, name, an int sex and remark, mapping icon-url
 * onto icon.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserListResBean extends ResBean {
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

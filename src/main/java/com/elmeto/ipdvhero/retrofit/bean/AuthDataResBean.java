/*
 * Models a response whose data holds auth, address and vid strings, with the cate-id key mapped
 * onto the long cateID.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class AuthDataResBean extends ResBean {
    public AuthInfo data;
    public class AuthInfo {
        @SerializedName("cate-id")
        public long cateID;
        public String auth;
        public String address;
        public String vid;
    }

}

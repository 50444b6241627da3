/*
 * Models a response whose data holds access-key, access-key-secret and security-token strings plus
 * an expiration string, reached through getData and setData.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class STSResBean extends ResBean {

    /**
     * data is private here, unlike the public data fields in the other beans; Gson still fills it
     * by reflection.
     */
    private STSData data;

    public STSData getData() {
        return data;
    }

    public void setData(STSData data) {
        this.data = data;
    }

    public class STSData {
        @SerializedName("access-key")
        public String accessKey;
        @SerializedName("access-key-secret")
        public String accessKeySecret;
        @SerializedName("security-token")
        public String securityToken;
        public String expiration;
    }
}

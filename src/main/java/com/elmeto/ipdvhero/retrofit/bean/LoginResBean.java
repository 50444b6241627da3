package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of sign-in, sign-up, profile update and user info. The token fields are only filled by
 * sign-in and sign-up.
 */
public class LoginResBean extends ResBean {
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }

    public class UserInfo {
        public String id;
        public String name;
        public String email;
        public long mobile;
        @SerializedName("country-code")
        public int countryCode;
        @SerializedName("reg-type")
        public int reg_type;
        public int sex;
        public int age;
        public String country;
        public String province;
        public String city;
        public String description;
        @SerializedName("icon-url")
        public String icon_url;
        public String remark;
        public boolean friend;
        public boolean blocked;
        public String token;
        /**
         * Token expiry in milliseconds since the epoch.
         */
        public long expiration;
    }
}

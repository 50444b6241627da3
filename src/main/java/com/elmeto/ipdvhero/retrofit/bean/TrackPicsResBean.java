/*
 * Models a list response of picture entries with url, small, width, height and counts. Each entry
 * nests a User carrying friend and blocked flags and an Extra holding vid and address.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackPicsResBean extends ResBean {
    public List<Info> data;

    public class Info {
        public int id;
        public String small;
        public long time;
        public String url;
        public int width;
        public int height;
        public String pid;
        public String uid;
        public int type;
        public int likes;
        public int comments;
        public Extra extra;
        public boolean ilike;
        public User user;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;

        public class User {
            public String id;
            public String name;
            public String remark;
            public boolean friend;
            public boolean blocked;
            @SerializedName("icon-url")
            public String iconUrl;
        }

        public class Extra {
            public String vid;
            public String address;
        }
    }
}

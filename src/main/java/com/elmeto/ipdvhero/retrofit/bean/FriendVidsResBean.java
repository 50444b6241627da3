/*
 * Models a list response of video entries with counts, a like flag and a nested user.
 * @SerializedName maps the hyphenated keys cate-id, share-url, created-at and icon-url onto Java
 * field names.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendVidsResBean extends ResBean {
    public List<VideoInfo> data;


    public class VideoInfo {
        public String vid;
        public String address;
        public String name;
        public String title;
        @SerializedName("cate-id")
        public long cate_id;
        public int likes;
        public int comments;
        public String description;
        public boolean ilike;
        @SerializedName("share-url")
        public String shareUrl;
        @SerializedName("created-at")
        public long created;
        public User user;
        public String cover;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;


        public class User {
            public String id;
            public String name;
            public String remark;
            public int sex;
            @SerializedName("icon-url")
            public String icon_url;
        }
    }
}

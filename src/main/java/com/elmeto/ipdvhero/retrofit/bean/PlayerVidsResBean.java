/*
 * Models a list response of video entries with counts, a like flag and a nested user carrying a
 * friend flag and an icon-url mapped onto icon_url.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlayerVidsResBean extends ResBean {
    public List<VideoInfo> data;

    /**
     * VideoInfo is a static nested class, so it can be created without an enclosing
     * PlayerVidsResBean instance.
     */
    public static class VideoInfo {
        public String name;
        public String vid;
        public String address;
        public User user;
        public boolean ilike;
        public int likes;
        public int comments;
        public String title;
        public String description;
        @SerializedName("created-at")
        public long created;
        @SerializedName("share-url")
        public String shareUrl;
        @SerializedName("cate-id")
        public long cate_id;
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
            public boolean friend;
        }
    }

}

/*
 * Models a list response of video entries with uid, counts, a like flag and a private flag. The
 * nested UserInfo holds only name, remark and a friend flag.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetVidsResBean extends ResBean {
    public List<VideoInfo> data;

    public class VideoInfo {
        public String name;
        public String vid;
        public String uid;
        public String address;
        public UserInfo user;
        public boolean ilike;
        public int likes;
        public int comments;
        public String title;
        public String description;
        @SerializedName("created-at")
        public long created;
        @SerializedName("share-url")
        public String shareUrl;
        /**
         * private is a Java keyword, so the JSON private key is mapped onto isPrivate.
         */
        @SerializedName("private")
        public boolean isPrivate;
        @SerializedName("cate-id")
        public long cate_id;
        public String cover;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;

        public class UserInfo {
            public String name;
            public String remark;
            public boolean friend;
        }
    }

}

/*
 * Models a response describing one video with metadata, counts, a like flag, a nested User and a
 * list of files. @SerializedName maps hyphenated and keyword JSON keys onto Java fields.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VidInfoResBean extends ResBean {

    public InfoData data;

    public class InfoData {
        public String name;
        public String address;
        public User user;
        public String title;
        public String description;
        public int likes;
        public int comments;
        public boolean ilike;
        public String cover;
        public List<File> files;
        /**
         * The created-at key lands in the field named completed.
         */
        @SerializedName("created-at")
        public long completed;
        @SerializedName("share-url")
        public String shareUrl;
        /**
         * private is a Java keyword, so that key is mapped onto privateC.
         */
        @SerializedName("private")
        public boolean privateC;
        @SerializedName("cate-id")
        public long cateID;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;

        public class File {
            public String Format;
            public String Definition;
            public int Height;
            public int Width;
            public String FileUrl;
            public String ErrorCode;
        }

        public class User {
            public String id;
            public String name;
            public String remark;
            public boolean friend;
            @SerializedName("icon-url")
            public String iconUrl;
        }
    }

}

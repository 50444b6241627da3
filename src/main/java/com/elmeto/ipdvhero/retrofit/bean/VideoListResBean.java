/*
 * Models a list response of media entries with pid, uid, bucket, object, url and small strings,
 * dimensions, counts and flags.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoListResBean extends ResBean {
    public List<VideoInfo> data;

    public class VideoInfo {
        public String pid;
        public String uid;
        public String bucket;
        public String object;
        public String small;
        public long time;
        public String url;
        public int width;
        public int height;
        public int type;
        public int likes;
        public int comments;
        public long created;
        public boolean ilike;
        /**
         * private is a Java keyword, so the JSON private key is mapped onto isPrivate.
         */
        @SerializedName("private")
        public boolean isPrivate;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;
    }
}

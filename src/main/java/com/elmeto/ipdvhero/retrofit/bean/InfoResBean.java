/*
 * Models a response whose data describes one item with type, url, small, object and bucket
 * strings, counts and a like flag. Its nested InfoUser maps icon-url onto iconUrl.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class InfoResBean extends ResBean {
    public InfoData data;

    public class InfoData {
        public int type;
        public String uid;
        public long time;
        public String url;
        public String small;
        public String object;
        public String bucket;
        public String title;
        public String description;
        public int likes;
        public int comments;
        public long created;
        public boolean ilike;
        public InfoUser user;
        /**
         * product has a field initializer of -1; a product value in the JSON replaces it.
         */
        public int product = -1;

        public class InfoUser {
            public String id;
            public String name;
            public String remark;
            @SerializedName("icon-url")
            public String iconUrl;
        }
    }
}

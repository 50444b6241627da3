/*
 * Models a response holding a single comment entry in data, with the same fields as a
 * CommentListResBean entry; icon-url maps onto iconUrl.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class CommentResBean extends ResBean {

    public CommentInfo data;

    public class CommentInfo {
        public String pid;
        public String vid;
        public String ownerid;
        public String uid;
        public int id;
        public long time;
        public String comment;
        public String name;
        @SerializedName("icon-url")
        public String iconUrl;
    }

}

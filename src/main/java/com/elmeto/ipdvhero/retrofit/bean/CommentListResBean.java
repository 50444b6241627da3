/*
 * Models a list response of comment entries, each carrying ownerid, vid, pid and uid strings, an
 * int id, a long time, the comment text and a name, with icon-url mapped onto iconUrl.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentListResBean extends ResBean {
    public List<CommentMsg> data;

    public class CommentMsg {
        public String ownerid;
        public String vid;
        public String pid;
        public String uid;
        public int id;
        public long time;
        public String comment;
        public String name;
        @SerializedName("icon-url")
        public String iconUrl;
    }
}

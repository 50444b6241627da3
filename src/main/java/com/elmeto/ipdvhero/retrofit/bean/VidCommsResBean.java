/*
 * Models a list response of comment entries holding uid, an int id, a long time, the comment text
 * and name, with icon-url mapped onto iconUrl.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VidCommsResBean extends ResBean {
    public List<CommentMsg> data;

    public class CommentMsg {
        public String uid;
        public int id;
        public long time;
        public String comment;
        public String name;
        @SerializedName("icon-url")
        public String iconUrl;
    }

}

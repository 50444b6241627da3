/*
 * Models a list response of message entries, each with subject, publisher, created_at, an extra
 * block of related ids and a publisher-info user mapped onto publisherInfo.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageResBean extends ResBean {
    public List<MessageInfo> data;
    public class MessageInfo {
        public int id;
        public String subject;
        public String publisher;
        /**
         * type, completed and status are boxed types, so a key missing from the JSON leaves them
         * null rather than zero or false; check for null before unboxing.
         */
        public Integer type;
        public long created_at;
        public Boolean completed;
        public Integer status;
        public ExtraInfo extra;
        @SerializedName("publisher-info")
        public UserInfo publisherInfo;

        public class ExtraInfo {
            public String suid;
            public String vid;
            /**
             * mid is an int, while the other ids in extra are strings.
             */
            public int mid;
            public String pid;
            public String comment;
        }

        public class UserInfo {
            public String id;
            public String name;
            public int sex;
            @SerializedName("icon-url")
            public String icon;
        }
    }
}

/*
 * Models a response whose data pairs one target-user record with a list of letter entries, each
 * holding subject, content, created_at and an extra suid.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LetterResBean extends ResBean {

    public LetterInfo data;

    public class LetterInfo {
        /**
         * The JSON key target-user fills this field; each ListLetter entry also has its own
         * separate String publisher field.
         */
        @SerializedName("target-user")
        public Publisher publisher;
        public List<ListLetter> list;

        public class Publisher {
            public String id;
            public String name;
            @SerializedName("icon-url")
            public String icon;
            public String description;
            public String province;
            public String city;
        }

        public class ListLetter {
            public String id;
            public String subject;
            public String publisher;
            public long created_at;
            public String content;
            public Extra extra;
            public class Extra {
                public String suid;
            }
        }
    }
}

/*
 * Models a list response of entries with ids, name, created, mobile, country code and type. Both
 * the list bean and each entry override toString to print every field, so a whole response can be
 * logged in one call.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FamilyListResBean extends ResBean {

    public List<FamilyInfo> data;

    public class FamilyInfo {
        public int id;
        public String name;
        public String uid;
        public long created;
        /**
         * mobile is parsed as a long numeric value, and the country-code key is carried separately
         * as the int countryCode.
         */
        public long mobile;
        @SerializedName("country-code")
        public int countryCode;
        public int type;

        @Override
        public String toString() {
            return "FamilyInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", uid='" + uid + '\'' +
                    ", created=" + created +
                    ", mobile=" + mobile +
                    ", countryCode=" + countryCode +
                    ", type=" + type +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Concatenating data calls List.toString, which calls FamilyInfo.toString on each entry; a
        // null list prints as null.
        return "FamilyListResBean{" +
                "data=" + data +
                '}';
    }
}

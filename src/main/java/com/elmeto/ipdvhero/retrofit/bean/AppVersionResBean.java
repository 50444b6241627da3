/*
 * Models a version response whose data holds version, bucket, key, detail and checksum strings,
 * with @SerializedName mapping min-version and force-update onto camel-case fields.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class AppVersionResBean extends ResBean {
    public VersionInfo data;
    public class VersionInfo {
        public String version;
        public String bucket;
        public String key;
        public String detail;
        @SerializedName("min-version")
        public String minVersion;
        @SerializedName("force-update")
        public boolean forceUpdate;
        public String checksum;
    }
}

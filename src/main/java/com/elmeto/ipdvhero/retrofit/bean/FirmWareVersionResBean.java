/*
 * Models a version response whose data holds version, bucket, key, detail and checksum strings,
 * with force-update mapped onto the boolean forceUpdate.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import com.google.gson.annotations.SerializedName;

public class FirmWareVersionResBean extends ResBean {
    public VersionInfo data;
    public class VersionInfo {
        public String version;
        public String bucket;
        public String key;
        public String detail;
        @SerializedName("force-update")
        public boolean forceUpdate;
        public String checksum;
    }
}

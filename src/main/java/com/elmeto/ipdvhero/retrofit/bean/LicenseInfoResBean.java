/*
 * Models a response whose data holds an id, content text, a language string and an int version.
 */
package com.elmeto.ipdvhero.retrofit.bean;

public class LicenseInfoResBean extends ResBean {
    public LicenseInfo data;

    public class LicenseInfo {
        public int id;
        public String content;
        public String language;
        public int version;
    }
}

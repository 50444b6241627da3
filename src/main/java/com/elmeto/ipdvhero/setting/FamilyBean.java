/*
 * A write-only request item: it has setters but no getters, so its values leave only through
 * serialization or toString.
 */
package com.elmeto.ipdvhero.setting;

import com.google.gson.annotations.SerializedName;

/**
 * 添加联系人请求中的一个联系人（/accounts/addcontacts 的 contacts 项）
 */
public class FamilyBean {

    private String name;
    /**
     * mobile is a long, so a number with leading zeros loses them; for example, 0138 is stored as
     * 138.
     */
    private long mobile;
    /**
     * Gson reads SerializedName, so the JSON key is country-code rather than the field name.
     */
    @SerializedName("country-code")
    private int countryCode;
    /**
     * 1 紧急，2 家庭，0 都是
     */
    private int type;

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(long mobile) {
        this.mobile = mobile;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "FamilyBean{name='" + name + "', mobile=" + mobile + ", countryCode=" + countryCode
                + ", type=" + type + '}';
    }
}

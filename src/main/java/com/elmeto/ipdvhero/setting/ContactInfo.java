/*
 * A mutable holder for one phone-book contact: its name and number as strings, plus a check flag
 * that starts false and is read through getCheck rather than an is-prefixed getter.
 */
package com.elmeto.ipdvhero.setting;

/**
 * 通讯录中的一个联系人及其勾选状态
 */
public class ContactInfo {

    private String contactName;
    private String contactNumber;
    private boolean check;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}

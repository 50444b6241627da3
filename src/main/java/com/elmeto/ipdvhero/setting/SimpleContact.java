/*
 * A mutable row model that carries server data (id, name, phone, country code and type) next to
 * two view flags, checked and show. The setters store values unchecked, so type can hold any int,
 * not only the three listed.
 */
package com.elmeto.ipdvhero.setting;

/**
 * 家庭/紧急联系人：列表中的一行，也是从手机通讯录取出的联系人
 */
public class SimpleContact {

    /**
     * 服务器上的联系人id
     */
    private int id;
    private String name;
    /**
     * phone is a String here, while FamilyBean's mobile is a long, so turning one into the other
     * needs a parse.
     */
    private String phone;
    private int countryCode;
    /**
     * 1 紧急，2 家庭，0 都是
     */
    private int type;
    /**
     * Both flags start false until a setter changes them.
     */
    private boolean checked;
    private boolean show;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}

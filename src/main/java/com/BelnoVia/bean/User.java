/*
 * Maps the tb_user table for ORMLite: each annotated field is one column, named by its columnName,
 * and id is the primary key. ORMLite reads and writes the fields directly, so the getters and
 * setters are plain accessors with no checks. The class declares no constructor, so ORMLite builds
 * the rows it reads with the implicit no-argument one. A field that is never set keeps its Java
 * default (null for text, 0 for numbers) and is stored that way.
 */
package com.BelnoVia.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The signed-in user as stored on the phone: the profile shown offline and what the app needs
 * to sign in again (regType 0 phone, 1 WeChat, 2 QQ, 3 Sina, 4 e-mail, 5 Facebook).
 */
@DatabaseTable(tableName = "tb_user")
public class User {
    /**
     * The primary key: ORMLite's lookups and updates by id use this value, so each id has at most
     * one row.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "username")
    private String username;

    @DatabaseField(columnName = "password")
    private String password;

    @DatabaseField(columnName = "token")
    private String token;

    @DatabaseField(columnName = "openid")
    private String openid;

    @DatabaseField(columnName = "email")
    private String email;

    /**
     * A number, not text, so it keeps no "+" sign and no leading zeros.
     */
    @DatabaseField(columnName = "mobile")
    private long mobile;

    /**
     * Keeps 0 when unset, which reads as the first sign-in kind listed above.
     */
    @DatabaseField(columnName = "regType")
    private int regType;

    /**
     * Stored as a bare int, with 0 as the default when no value was set.
     */
    @DatabaseField(columnName = "sex")
    private int sex;

    /**
     * An int, so an unknown age is stored as 0 and not as null.
     */
    @DatabaseField(columnName = "age")
    private int age;

    @DatabaseField(columnName = "country")
    private String country;

    @DatabaseField(columnName = "province")
    private String province;

    @DatabaseField(columnName = "city")
    private String city;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Read as given: no part of this class checks or changes the value.
     */
    @DatabaseField(columnName = "headPhotoAdr")
    private String headPhotoAdr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getMobile() {
        return mobile;
    }

    public void setMobile(long mobile) {
        this.mobile = mobile;
    }

    public int getRegType() {
        return regType;
    }

    public void setRegType(int regType) {
        this.regType = regType;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHeadPhotoAdr() {
        return headPhotoAdr;
    }

    public void setHeadPhotoAdr(String headPhotoAdr) {
        this.headPhotoAdr = headPhotoAdr;
    }
}

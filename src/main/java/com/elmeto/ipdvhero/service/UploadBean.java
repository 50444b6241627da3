/*
 * Holds one upload's state in plain fields with get/set pairs and no checks, so each field stays
 * null, zero or false until a caller sets it. Because the class is Serializable, every field,
 * including progress and the notification id, goes into the bundle with the object, and a field
 * that is left unset is carried unset.
 */
package com.elmeto.ipdvhero.service;

import java.io.Serializable;

/**
 * One queued video upload of MyUploadService: what is sent, its notification id and progress.
 * Serializable, as the notification actions carry it in their bundle.
 */
public class UploadBean implements Serializable {
    /**
     * There is no declared serialVersionUID, so the stream id is computed from the class's shape.
     * Adding, removing or retyping a field makes instances serialized earlier fail to read back.
     */
    private String title;
    private String name;
    private String url;
    private String pathUrl;
    private String address;
    private String description;
    private String vid;
    /**
     * cateID is an int here, while PlayerMessage keeps its cateID as a long.
     */
    private int cateID;
    private int notifyID;
    private int uploadProgress;
    private boolean secret;
    private boolean manual;
    private boolean first;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getCateID() {
        return cateID;
    }

    public void setCateID(int cateID) {
        this.cateID = cateID;
    }

    public int getNotifyID() {
        return notifyID;
    }

    public void setNotifyID(int notifyID) {
        this.notifyID = notifyID;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}

/*
 * Serializable value holder for one cloud picture, so a whole instance can go into an Intent or
 * Bundle; it only stores and returns values, with no checks. Besides the picture's own data it
 * carries per-user like state, counts and a selected flag used while editing a list.
 */
package com.elmeto.ipdvhero.me.my_cloud_picture.bean;

import java.io.Serializable;

/**
 * One of my cloud pictures (or another user's on their page): its files, the stored object and
 * bucket, counts and the edit-mode selection.
 */
public class PictureFile implements Serializable {
    private String id;
    private String url;
    /**
     * Kept separately from url; the class never derives one from the other.
     */
    private String small;
    private int width;
    private int height;
    /**
     * time is text and timeCreated a number; setting one leaves the other unchanged, so callers
     * keep them in step.
     */
    private String time;
    private long timeCreated;
    private int type;
    /**
     * likes and ilike are independent fields: toggling ilike does not adjust likes, so both are
     * set together.
     */
    private int likes;
    private int comments;
    private boolean ilike;
    /**
     * Its accessors are isPrivate and setPrivate, but Java serialization records it under the
     * field name privateFile.
     */
    private boolean privateFile;
    private String uid;
    private String picObject;
    private String picBucket;
    /**
     * False for a new instance, and serialized along with the rest.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public boolean isIlike() {
        return ilike;
    }

    public void setIlike(boolean ilike) {
        this.ilike = ilike;
    }

    public boolean isPrivate() {
        return privateFile;
    }

    public void setPrivate(boolean privateFile) {
        this.privateFile = privateFile;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPicObject() {
        return picObject;
    }

    public void setPicObject(String picObject) {
        this.picObject = picObject;
    }

    public String getPicBucket() {
        return picBucket;
    }

    public void setPicBucket(String picBucket) {
        this.picBucket = picBucket;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

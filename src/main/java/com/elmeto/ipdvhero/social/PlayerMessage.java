/*
 * A mutable value made of two groups of fields: the video (vid through ilike) and its owner (id
 * through friend). Each field has a plain getter and setter with no checks, and every field stays
 * null, zero or false until it is set.
 */
package com.elmeto.ipdvhero.social;

import java.io.Serializable;

/**
 * One video row of the Friends and Players feeds with its owner; kept as JSON in the hidden-posts
 * lists, so it stays a plain value.
 */
public class PlayerMessage implements Serializable {
    /**
     * There is no declared serialVersionUID, so the stream id is computed from the class's shape,
     * and changing the fields breaks reading copies serialized before the change.
     */
    private String vid;
    private String video_name;
    private String title;
    private String description;
    private String cover;
    private String shareUrl;
    private String address;
    /**
     * time is kept as the raw string, with no parsing or format check.
     */
    private String time;
    /**
     * cateID is a long here but an int in UploadBean, so copying from here to there needs a cast
     * that keeps only the low 32 bits.
     */
    private long cateID;
    /**
     * likes and comments are counts stored as given; nothing here keeps them in step with ilike.
     */
    private int likes;
    private int comments;
    private boolean ilike;
    /**
     * From here on the fields describe the video's owner rather than the video itself.
     */
    private String id;
    private String name;
    private String icon;
    private String sex;
    private String remark;
    private boolean friend;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getCateID() {
        return cateID;
    }

    public void setCateID(long cateID) {
        this.cateID = cateID;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }
}

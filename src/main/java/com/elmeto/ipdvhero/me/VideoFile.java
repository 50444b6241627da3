/*
 * Serializable bean for one video entry: names, paths, display text, like and comment counts,
 * category, time zone, IDs and flags. Equality and hashing use only name, tv_detail and vid. So
 * two entries with the same three values are equal even when their counts, flags, selection or
 * other fields differ.
 */
package com.elmeto.ipdvhero.me;

import java.io.Serializable;

public class VideoFile implements Serializable {
    private String name, srcPath, tv_time, tv_detail, ownerName, shareUrl, address, title, uid, vid;
    private int likes, comments;
    private long cateId, timeZone;
    /**
     * Selection flag that starts false and is not part of equality.
     */
    private boolean isSelected = false;
    private boolean isPrivate;
    private boolean isIlike;

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    /**
     * Starts at -1 until setProduct is called.
     */
    private int product = -1;

    public boolean isIlike() {
        return isIlike;
    }

    public void setIlike(boolean ilike) {
        isIlike = ilike;
    }

    public long getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(long timeZone) {
        this.timeZone = timeZone;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public long getCateId() {
        return cateId;
    }

    public void setCateId(long cateId) {
        this.cateId = cateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getTv_time() {
        return tv_time;
    }

    public void setTv_time(String tv_time) {
        this.tv_time = tv_time;
    }

    public String getTv_detail() {
        return tv_detail;
    }

    public void setTv_detail(String tv_detail) {
        this.tv_detail = tv_detail;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        // Any argument that is not a VideoFile, null included, gives false.
        if (o instanceof VideoFile) {
            VideoFile videoFile = (VideoFile) o;
            String vid = videoFile.getVid();
            String name = videoFile.getName();
            String tv_detail = videoFile.getTv_detail();
            boolean f1 = false;
            // Each field matches when both values are null, or both are non-null and equal; one
            // null and one not gives false. Example: name null on both and tv_detail equal, but
            // vid differing, makes f3 false, so the result is false.
            if (name == null & this.name == null) {
                f1 = true;
            } else if (name != null && this.name != null) {
                f1 = name.equals(this.name);
            }
            boolean f2 = false;
            if (tv_detail == null & this.tv_detail == null) {
                f2 = true;
            } else {
                if (tv_detail != null && this.tv_detail != null) {
                    f2 = tv_detail.equals(this.tv_detail);
                }
            }
            // The same null rule for vid, written as one expression.
            boolean f3 = vid == null ? this.vid == null : vid.equals(this.vid);
            if (f1 && f2 && f3) {
                flag = true;
            }


        }
        return flag;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals uses, with 0 for null, so equal objects get
        // equal hashes. Example: all three null gives 0.
        int result = vid != null ? vid.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (tv_detail != null ? tv_detail.hashCode() : 0);
        return result;
    }
}

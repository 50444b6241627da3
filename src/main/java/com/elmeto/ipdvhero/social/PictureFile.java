package com.elmeto.ipdvhero.social;

/**
 * One photo of the Track feed: a cloud picture with its owner's name, head picture and my remark
 * for them; kept as JSON in the hidden-posts list, so it stays a plain value.
 */
public class PictureFile extends com.elmeto.ipdvhero.me.my_cloud_picture.bean.PictureFile {
    private String address;
    private String userName;
    private String userIcon;
    private String remark;
    private boolean friend;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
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

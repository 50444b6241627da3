/*
 * A plain holder for one blocked user's id, name and picture address, with no checks in its
 * setters. The fields stay null until they are set.
 */
package com.elmeto.ipdvhero.setting;

/**
 * 黑名单中的一个用户
 */
public class BlackBean {

    private String id;
    private String name;
    private String iconUrl;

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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}

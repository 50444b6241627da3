/*
 * Plain value holder for one permission-intro step, filled through setters and read by
 * PermissionActivity when it shows the step. Nothing is validated: unset strings are null, unset
 * numbers are 0 and canSkip defaults to false.
 */
package com.elmeto.ipdvhero.permission.bean;

/**
 * One step of a permission screen: what is asked, why, its colours and icon, and whether it may be
 * skipped.
 */
public class PermissionModel {
    /**
     * Only an identifier; PermissionActivity reads neither this nor url.
     */
    private int permissionID;
    private String permissionName;
    private String explainMessage;
    private boolean canSkip;
    /**
     * layoutColor and iconicsColor are colour ints passed straight to setBackgroundColor and
     * IconicsDrawable.color, so an unset 0 draws as fully transparent.
     */
    private int layoutColor;
    private int iconicsColor;
    /**
     * Passed to IconicsDrawable as the key of the icon to draw.
     */
    private String iconicsString;
    private String url;

    public int getPermissionID() {
        return permissionID;
    }

    public void setPermissionID(int permissionID) {
        this.permissionID = permissionID;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getExplainMessage() {
        return explainMessage;
    }

    public void setExplainMessage(String explainMessage) {
        this.explainMessage = explainMessage;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public void setCanSkip(boolean canSkip) {
        this.canSkip = canSkip;
    }

    public int getLayoutColor() {
        return layoutColor;
    }

    public void setLayoutColor(int layoutColor) {
        this.layoutColor = layoutColor;
    }

    public int getIconicsColor() {
        return iconicsColor;
    }

    public void setIconicsColor(int iconicsColor) {
        this.iconicsColor = iconicsColor;
    }

    public String getIconicsString() {
        return iconicsString;
    }

    public void setIconicsString(String iconicsString) {
        this.iconicsString = iconicsString;
    }

    /**
     * The settings action that the step opens, where it has one.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Holds one phone file row's state for the file browser: each setter stores its value unchecked
 * and each getter returns it. Until set, every String field and fileState are null, pic and
 * selected are false, and progress and count are 0.
 */
package com.elmeto.ipdvhero.device.scanfile;

/**
 * A copy on the phone in the file browser, with its upload state and the title and description it is uploaded with.
 */
public class ScanPhoneEntity {
    private String title;
    private String name;
    private String picPath;
    private boolean pic;
    private FileState fileState;
    /**
     * progress and percent are separate fields, and nothing here keeps the number and its text in
     * step, so whoever updates one must set the other.
     */
    private int progress;
    private String percent;
    /**
     * A plain flag with no link to fileState; changing one doesn't touch the other.
     */
    private boolean selected;
    private int count;
    private String customTitle;
    private String description;

    /**
     * The file's base name on the phone.
     */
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

    /**
     * Its thumbnail.
     */
    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    /**
     * A photo rather than a video.
     */
    public boolean isPic() {
        return pic;
    }

    public void setPic(boolean pic) {
        this.pic = pic;
    }

    public FileState getFileState() {
        return fileState;
    }

    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns only this field and never falls back to title when it is null.
     */
    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

package com.elmeto.ipdvhero.device.scanfile;

/**
 * A file on the camera in the file browser, with its download state.
 */
public class ScanDeviceEntity {
    private String name;
    private String url;
    private String picPath;
    private FileState fileState;
    private int progress;
    private String percent;
    private boolean selected;

    /**
     * The file's base name, e.g. V01 for sd/DCIM/V01.MP4.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The file's path on the camera, e.g. sd/DCIM/V01.MP4.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
}

// Stand-in for the Aliyun VOD upload client's UploadFileInfo (not served): one file queued for upload.
package com.alibaba.sdk.android.vod.upload.model;

/**
 * A file in a VODUploadClient's queue, with the address and authorisation it is sent with.
 */
public class UploadFileInfo {

    private final String filePath;
    String uploadAuth;
    String uploadAddress;

    public UploadFileInfo(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUploadAuth() {
        return uploadAuth;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    /**
     * Set through VODUploadClient.setUploadAuthAndAddress.
     */
    public void setUploadAuthAndAddress(String uploadAuth, String uploadAddress) {
        this.uploadAuth = uploadAuth;
        this.uploadAddress = uploadAddress;
    }
}

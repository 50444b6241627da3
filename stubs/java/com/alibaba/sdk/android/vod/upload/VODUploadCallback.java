// Stand-in for the Aliyun VOD upload client's callback (not served): the course of one file's upload.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

/**
 * onUploadStarted runs before any byte of a file is sent (for the first file on the thread that
 * called start(), for the next ones on the upload thread): it is where the caller hands over the
 * address and authorisation (setUploadAuthAndAddress). The others run on the upload thread.
 */
public abstract class VODUploadCallback {

    public void onUploadStarted(UploadFileInfo info) {
    }

    public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
    }

    public void onUploadSucceed(UploadFileInfo info) {
    }

    public void onUploadFailed(UploadFileInfo info, String code, String message) {
    }

    /**
     * The transfer broke off and is tried again.
     */
    public void onUploadRetry(String code, String message) {
    }

    /**
     * The transfer tried again is under way.
     */
    public void onUploadRetryResume() {
    }
}

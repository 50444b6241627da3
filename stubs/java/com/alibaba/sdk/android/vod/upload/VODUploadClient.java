// Stand-in for the Aliyun VOD upload client's interface (not served): queue files, hand over their address, start, pause, resume, stop.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

/**
 * An upload of video files to the cloud's storage; VODUploadClientImpl does the work.
 */
public interface VODUploadClient {

    void init(VODUploadCallback callback);

    void addFile(String filePath);

    /**
     * Called from onUploadStarted for the file about to be sent: where it goes (an HTTP URL) and
     * the authorisation sent with it.
     */
    void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress);

    void start();

    void pause();

    void resume();

    void stop();
}

package com.elmeto.ipdvhero.utils.okhttputils;

/**
 * Progress of one DownloadManager download; progress is a fraction from 0 to 1.
 */
public interface DownloadListner {

    void onFinished();

    void onProgress(float progress);

    void onPause();

    void onCancel();

    void onFailer();
}

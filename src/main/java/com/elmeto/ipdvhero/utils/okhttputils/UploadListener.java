package com.elmeto.ipdvhero.utils.okhttputils;

/**
 * 功能描述：上传任务监听器，提供开始、暂停、重试、回调等操作。
 */
public interface UploadListener {

    /**
     * Implemented by callers of UploadManager.addVideo and addPhoto to follow a single upload.
     */
    void onStart();     // 开始

    void onProgress(double progress);     // 上传进度更新

    void onPause();     // 暂停

    void onSuccess(String videoId);     // 上传成功

    void onFinished();   // 上传完成

    void onFailed();     // 上传失败

    void onRetry();     // 列表中的重试按钮

    void onRetryResume();       // cancel之后的重试
}

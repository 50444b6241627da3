package com.elmeto.ipdvhero.device.scanfile;

/**
 * 枚举文件的下载状态
 */
public enum FileState {

    /**
     * 正在上传
     */
    UPLOADING,
    /**
     * 上传完成
     */
    UPLOADED,
    /**
     * 视频默认状态
     */
    NORMAL,
    /**
     * 视频暂停下载的状态
     */
    PAUSE,
    /**
     * 视频正在下载的状态
     */
    DOWNLOADING,
    /**
     * 视频下载完成的状态
     */
    DOWNLOADED
}

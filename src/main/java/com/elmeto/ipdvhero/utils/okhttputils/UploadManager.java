/*
 * Lazily creates one shared front end for uploads and delegates the work to
 * UserLoad.getInstance(). Every public method fills userLoad itself if it is still null, so
 * calling initUploadManager first is optional. Video uploads are tracked by video ID in maps that
 * UserLoad exposes: VODUploadClient objects, AsyncTasks and an address map. Photo uploads are
 * tracked by file path as OSSAsyncTask. Pause, resume and cancel only look up and act on those
 * shared maps; cancel also removes the key from them.
 */
package com.elmeto.ipdvhero.utils.okhttputils;

import android.os.AsyncTask;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.elmeto.ipdvhero.PictureType;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：对UserLoad类进行封装，提供外部使用的上传接口。使用单例模式。
 */
public class UploadManager {

    private static UploadManager uploadManager;             // 唯一最终对象
    private UserLoad userLoad;                              //上传将要使用到的类
    private static final String TAG = "UploadManager";

    /**
     * The object is built on the first call, and every later call returns that same object.
     */
    public static UploadManager getInstance() {
        // 单例双重加锁机制
        if (uploadManager == null) {
            synchronized (UploadManager.class) {
                if (uploadManager == null) {
                    uploadManager = new UploadManager();
                }
            }
        }
        return uploadManager;
    }

    /**
     * 初始化上传控制器
     */
    public void initUploadManager() {
        if (userLoad == null)
            userLoad = UserLoad.getInstance();

    }

    /**
     * 小视频上传操作
     */
    public void addVideo(String accessKeyId, String accessKeySecret, String securityToken, HashMap vodHashMap, final String accessKey, UploadListener videoListener, int uploadStatus) {
        if (userLoad == null)
            userLoad = UserLoad.getInstance();
        userLoad.uploadVideo(accessKeySecret, accessKeyId, securityToken, accessKey, vodHashMap, uploadStatus, videoListener);

    }

    /**
     * 上传图片
     * @param filePath
     * @param listener
     * @param load
     */
    public void addPhoto(String filePath, UploadListener listener, boolean load, PictureType type, String uid, boolean loadCover) {
        if (userLoad == null) {
            userLoad = UserLoad.getInstance();
        }
        // Passes null for the first and third arguments, so only the path, listener, flags, type
        // and uid reach the photo task.
        userLoad.startPhotoTask(null, filePath, null, listener, load, type, uid, loadCover);
    }

    /**
     * 取消上传图片
     * @param path
     */
    public void cancleUploadPhoto(String path) {
        if (userLoad == null) {
            userLoad = UserLoad.getInstance();
        }
        OSSAsyncTask uploadPhotoClient = null;
        // An unknown path leaves uploadPhotoClient null and the method does nothing. A found task
        // is cancelled but stays in the map.
        HashMap<String, OSSAsyncTask> uploadPhotoClientStorer = userLoad.getUploadPhotoClientStorer();
        if (uploadPhotoClientStorer.containsKey(path)) {
            uploadPhotoClient = uploadPhotoClientStorer.get(path);
        }
        if (uploadPhotoClient != null) {
            uploadPhotoClient.cancel();
        }

    }

    /**
     * 暂停上传
     *
     * @param currentVid 视频的videoID
     */
    public void pauseVideo(String currentVid) {
        if (userLoad == null) {
            userLoad= UserLoad.getInstance();
        }

        // Scans every entry and compares keys with equals, so a video ID with no client is
        // silently ignored.
        for (Map.Entry<String, VODUploadClient> entry : userLoad.getUploadClientStorer().entrySet()) {
            if (entry.getKey().equals(currentVid)) {
                entry.getValue().pause();
            }
        }
    }

    /**
     * 重新开始上传
     *
     * @param currentVid 视频的videoID
     */
    public void resumeVideo(String currentVid) {
        if (userLoad == null) {
            userLoad= UserLoad.getInstance();
        }

        for (Map.Entry<String, VODUploadClient> entry : userLoad.getUploadClientStorer().entrySet()) {
            if (entry.getKey().equals(currentVid)) {
                entry.getValue().resume();
            }
        }
    }

    /**
     * 停止此视频上传
     */
    public void cancle(String key) {
        // Works in order: stop the matching VOD client, cancel its AsyncTask with interruption
        // allowed, then drop the key from the task, address and client maps. A key present in only
        // some maps is cleaned from those alone.
        if (userLoad == null) {
            userLoad = UserLoad.getInstance();
        }
        HashMap url_auths_addrees = userLoad.getUrl_auths_addrees();
        HashMap<String, VODUploadClient> uploadClientStorer = userLoad.getUploadClientStorer();
        HashMap<String, AsyncTask<Void, Void, Void>> uploadTaskStorer = userLoad.getUploadTaskStorer();
        for (Map.Entry<String, VODUploadClient> entry : uploadClientStorer.entrySet()) {
            if (entry.getKey().equals(key)) {
                //关闭当前视频上传
                entry.getValue().stop();
            }
        }

        if (uploadTaskStorer.containsKey(key)) {
            uploadTaskStorer.get(key).cancel(true);
            uploadTaskStorer.remove(key);
        }
        if (url_auths_addrees.containsKey(key)) {
            url_auths_addrees.remove(key);

        }

        if (uploadClientStorer.containsKey(key)) {
            uploadClientStorer.remove(key);
        }

    }



}

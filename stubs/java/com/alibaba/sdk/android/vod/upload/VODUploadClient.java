// Stand-in for the Aliyun VOD upload client (not served): sends each file to the storage address it is given with a plain HTTP PUT.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the queued files one after another. For each file the callback's onUploadStarted is
 * asked for the address (an HTTP URL) and authorisation; the file's bytes then go there as the
 * body of a PUT with the authorisation in the Authorization header (see
 * notes/vod-protocol.md). Progress, success and failure go to the callback. pause() breaks
 * the transfer off, resume() sends the current file again, stop() ends the upload.
 */
public class VODUploadClient {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final List<UploadFileInfo> mFiles = new ArrayList<>();
    private VODUploadCallback mCallback;
    private int mCurrent = 0;
    private boolean mPaused = false;
    private boolean mStopped = false;
    private Thread mWorker;
    private HttpURLConnection mConnection;

    public VODUploadClient(Context context) {
    }

    public void init(VODUploadCallback callback) {
        this.mCallback = callback;
    }

    public synchronized void addFile(String filePath) {
        mFiles.add(new UploadFileInfo(filePath));
    }

    /**
     * Called from onUploadStarted for the file about to be sent.
     */
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.setUploadAuthAndAddress(uploadAuth, uploadAddress);
    }

    public synchronized void start() {
        mStopped = false;
        mPaused = false;
        uploadCurrent(true);
    }

    public synchronized void pause() {
        mPaused = true;
        abortTransfer();
    }

    public synchronized void resume() {
        if (!mPaused || mStopped) {
            return;
        }
        mPaused = false;
        uploadCurrent(false);
    }

    public synchronized void stop() {
        mStopped = true;
        abortTransfer();
    }

    private void abortTransfer() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
        if (mWorker != null) {
            mWorker.interrupt();
        }
    }

    /**
     * Sends the current file on a new thread; askAuth asks the callback for its address first.
     */
    private void uploadCurrent(boolean askAuth) {
        if (mCurrent >= mFiles.size() || (mWorker != null && mWorker.isAlive())) {
            return;
        }
        final UploadFileInfo info = mFiles.get(mCurrent);
        if (askAuth && mCallback != null) {
            mCallback.onUploadStarted(info);
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(info);
            }
        }, "vod-upload");
        mWorker.start();
    }

    private void transfer(UploadFileInfo info) {
        File file = new File(info.getFilePath());
        long total = file.length();
        try {
            if (info.getUploadAddress() == null || !file.isFile()) {
                throw new IOException(info.getUploadAddress() == null ? "no upload address" : "no such file: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(info.getUploadAddress()).openConnection();
            synchronized (this) {
                mConnection = connection;
            }
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (info.getUploadAuth() != null) {
                connection.setRequestProperty("Authorization", info.getUploadAuth());
            }
            long sent = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isHalted()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    if (mCallback != null) {
                        mCallback.onUploadProgress(info, sent, total);
                    }
                }
            }
            int status = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (isHalted()) {
                return;
            }
            if (status / 100 != 2) {
                if (mCallback != null) {
                    mCallback.onUploadFailed(info, "HTTP" + status, message);
                }
                return;
            }
            if (mCallback != null) {
                mCallback.onUploadSucceed(info);
            }
            synchronized (this) {
                mCurrent++;
                mWorker = null;
                if (!mStopped && !mPaused) {
                    uploadCurrent(true);
                }
            }
        } catch (IOException e) {
            if (!isHalted() && mCallback != null) {
                mCallback.onUploadFailed(info, "IOException", e.getMessage());
            }
        } finally {
            synchronized (this) {
                mConnection = null;
            }
        }
    }

    private synchronized boolean isHalted() {
        return mPaused || mStopped;
    }
}

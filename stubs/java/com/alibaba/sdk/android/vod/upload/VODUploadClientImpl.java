// Stand-in for the Aliyun VOD upload client's implementation (not served): sends each file to the storage address it is given with a plain HTTP PUT.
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
 * notes/vod-protocol.md). Progress, success and failure go to the callback; a transfer that breaks
 * off is tried once more (onUploadRetry, then onUploadRetryResume once it is under way again).
 * pause() breaks the transfer off, resume() sends the current file again, stop() ends the upload.
 */
public class VODUploadClientImpl implements VODUploadClient {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final List<UploadFileInfo> mFiles = new ArrayList<>();
    private VODUploadCallback mCallback;
    private int mCurrent = 0;
    private boolean mPaused = false;
    private boolean mStopped = false;
    private Thread mWorker;
    private HttpURLConnection mConnection;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public synchronized void addFile(String filePath) {
        mFiles.add(new UploadFileInfo(filePath));
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.setUploadAuthAndAddress(uploadAuth, uploadAddress);
    }

    @Override
    public synchronized void start() {
        mStopped = false;
        mPaused = false;
        uploadCurrent(true);
    }

    @Override
    public synchronized void pause() {
        mPaused = true;
        abortTransfer();
    }

    @Override
    public synchronized void resume() {
        if (!mPaused || mStopped) {
            return;
        }
        mPaused = false;
        uploadCurrent(false);
    }

    @Override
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
        try {
            if (info.getUploadAddress() == null || !new File(info.getFilePath()).isFile()) {
                fail(info, "InvalidArgument", info.getUploadAddress() == null ? "no upload address" : "no such file: " + info.getFilePath());
                return;
            }
            try {
                send(info, false);
            } catch (IOException e) {
                if (isHalted()) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onUploadRetry("IOException", e.getMessage());
                }
                send(info, true);
            }
        } catch (IOException e) {
            fail(info, "IOException", e.getMessage());
        } finally {
            synchronized (this) {
                mConnection = null;
            }
        }
    }

    private void fail(UploadFileInfo info, String code, String message) {
        if (!isHalted() && mCallback != null) {
            mCallback.onUploadFailed(info, code, message);
        }
    }

    /**
     * One PUT of the whole file; on success the next queued file follows.
     */
    private void send(UploadFileInfo info, boolean retry) throws IOException {
        File file = new File(info.getFilePath());
        long total = file.length();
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
            if (retry && mCallback != null) {
                mCallback.onUploadRetryResume();
            }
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
            fail(info, "HTTP" + status, message);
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
    }

    private synchronized boolean isHalted() {
        return mPaused || mStopped;
    }
}

// Stand-in for the HiSilicon camera stream player (a device's native renderer, not rebuilt here): reports playing, snaps and records plain frames.
package com.hisilicon.camplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the camera's live stream. The stand-in decodes no stream: its frames are plain
 * VIDEO_WIDTH x VIDEO_HEIGHT pictures stamped with the stream address and the time. start()
 * reports the PLAY state and the picture size (onASRChange); snapJpegFile writes the current
 * frame as a JPEG; createMP4File / writeFrame2MP4File / finishMP4File record one JPEG frame every
 * FRAME_INTERVAL_MS into the file (a motion-JPEG stand-in for the camera's MP4).
 */
public class HiCamPlayer {

    public static final int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720;
    private static final long FRAME_INTERVAL_MS = 100;

    private HiCamPlayerStateListener mListener;
    private String mDataSource;
    private boolean mPrepared = false;
    private boolean mPlaying = false;
    private int mRecordFlag = 0;
    private OutputStream mRecordOut;
    private long mLastFrameTime = 0;

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setHiCamPlayerListener(HiCamPlayerStateListener listener) {
        mListener = listener;
    }

    public void setDataSource(String path) {
        mDataSource = path;
    }

    public void prepare() throws IOException {
        if (mDataSource == null) {
            throw new IOException("no data source");
        }
        mPrepared = true;
    }

    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("start before prepare");
        }
        mPlaying = true;
        if (mListener != null) {
            mListener.onStateChange(this, HiCamPlayerState.HICAMPLAYER_STATE_PLAY);
            mListener.onASRChange(this);
        }
    }

    public int getVideoWidth() {
        return mPlaying ? VIDEO_WIDTH : 0;
    }

    public int getVideoHeight() {
        return mPlaying ? VIDEO_HEIGHT : 0;
    }

    public void setRecordFlag(int recordFlag) {
        mRecordFlag = recordFlag;
    }

    /**
     * Writes the current frame to path as a JPEG.
     */
    public void snapJpegFile(String path) throws IOException {
        if (!mPlaying) {
            throw new IOException("not playing");
        }
        try (OutputStream out = new FileOutputStream(path)) {
            frame().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public synchronized void createMP4File(String path) throws IOException {
        if (!mPlaying) {
            throw new IOException("not playing");
        }
        mRecordOut = new FileOutputStream(path);
        mLastFrameTime = 0;
    }

    /**
     * Appends the next frame once it is due; returns its size, or -1 when none was written.
     */
    public synchronized int writeFrame2MP4File() throws IOException {
        long now = System.currentTimeMillis();
        if (mRecordOut == null || mRecordFlag != 1 || now - mLastFrameTime < FRAME_INTERVAL_MS) {
            return -1;
        }
        mLastFrameTime = now;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame().compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        jpeg.writeTo(mRecordOut);
        return jpeg.size();
    }

    public synchronized void finishMP4File() throws IOException {
        if (mRecordOut != null) {
            mRecordOut.close();
            mRecordOut = null;
        }
    }

    public void reset() {
        mPlaying = false;
        mPrepared = false;
        mDataSource = null;
    }

    public void release() {
        reset();
        try {
            finishMP4File();
        } catch (IOException ignored) {
            // nothing more to write to
        }
        mListener = null;
    }

    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        canvas.drawText(String.valueOf(mDataSource), 40, 80, paint);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()), 40, 140, paint);
        return bitmap;
    }

    public enum HiCamPlayerState {
        HICAMPLAYER_STATE_PLAY, HICAMPLAYER_STATE_PAUSE
    }

    /**
     * Told of the player's state, the end of the stream, errors, picture size changes and
     * buffering.
     */
    public interface HiCamPlayerStateListener {
        void onStateChange(HiCamPlayer mp, HiCamPlayerState curstate);

        void onFinish(HiCamPlayer mp);

        void onError(HiCamPlayer mp, String Errstr, int Errcode);

        void onASRChange(HiCamPlayer mp);

        void onBufferingUpdate(HiCamPlayer mp, int percent);
    }
}

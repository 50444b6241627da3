package com.elmeto.ipdvhero.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a local file or a URL in a MyCustomGSYPlayer with Android's own player. A failed play shows
 * a retry text; tapping it calls the RefreshListener, which fetches the address again.
 */
public class MyGSYPlayer {
    private Activity mActivity;
    private MyCustomGSYPlayer mPlayerView;
    private RefreshListener mListener;

    public interface RefreshListener {
        void onRefreshVideo();
    }

    public void registerListener(RefreshListener listener) {
        mListener = listener;
    }

    public void initPlayer(Activity activity, MyCustomGSYPlayer playerView) {
        mActivity = activity;
        mPlayerView = playerView;
        VideoView videoView = playerView.getVideoView();
        videoView.setMediaController(new MediaController(activity));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setRefresh();
                return true;
            }
        });
        playerView.getRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onRefreshVideo();
                }
            }
        });
    }

    /**
     * Plays url (a path on the phone or an http address) under title.
     */
    public void startPlay(String title, String url) {
        mPlayerView.getRetryView().setVisibility(View.GONE);
        mPlayerView.getTitleTextView().setText(title);
        VideoView videoView = mPlayerView.getVideoView();
        videoView.setVideoURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
        videoView.start();
    }

    /**
     * Shows the retry text in place of the video.
     */
    public void setRefresh() {
        if (mPlayerView != null) {
            mPlayerView.getVideoView().stopPlayback();
            mPlayerView.getRetryView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turning the phone sideways plays full screen, without the title.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mPlayerView.getTitleTextView().setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    /**
     * Back from full screen to portrait; false when already in portrait.
     */
    public boolean backToProtvideo() {
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }

    public void close() {
        if (mPlayerView != null) {
            mPlayerView.getVideoView().stopPlayback();
        }
    }
}

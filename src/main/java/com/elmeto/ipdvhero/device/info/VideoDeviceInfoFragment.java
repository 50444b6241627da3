/*
 * Shows one video file whose path comes in the activity's "bundle" extra, plays it with
 * MyGSYPlayer inside a resizable frame, and can offer a share button for it. initView reads the
 * path and isShare, builds the title from the file name and initialises the player. onStart starts
 * playback and onStop closes the player, so playback begins again each time the fragment becomes
 * visible. The play area is 4:3 of its width in portrait and the full display size in landscape,
 * and it is reapplied on each configuration change. A ContentObserver on the auto-rotate setting
 * is registered in onResume and unregistered in onStop.
 */
package com.elmeto.ipdvhero.device.info;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.view.MyCustomGSYPlayer;
import com.elmeto.ipdvhero.view.MyGSYPlayer;

import java.io.File;

public class VideoDeviceInfoFragment extends BaseFragment {
    private static final String TAG = "VideoDeviceInfoFragment";

    private CommonTitleBar mTitleBar;
    /**
     * Filesystem path of the video; it serves both as the play source and, wrapped in a File, as
     * the shared stream.
     */
    private String url;
    private FrameLayout play_part;
    private String title;
    private boolean isShare;
    private RotationObserver mRotationObserver;
    private MyCustomGSYPlayer gsyVideoPlayer;
    private MyGSYPlayer myGSYPlayer;


    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_video_device_info;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the observer registered only once when onResume runs again
        // without an onStop in between; it relies on initView having created the observer.
        mRotationObserver.stopObserver();
        mRotationObserver.startObserver();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void initView() {
        // Created first because onResume uses it; its content resolver is read from mActivity when
        // it is built.
        mRotationObserver = new RotationObserver(new Handler());
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_video_info);
        play_part = (FrameLayout) findViewById(R.id.play_view);
        // The activity must carry a "bundle" extra; without it extra is null and the reads below
        // throw.
        Bundle extra = mActivity.getIntent().getBundleExtra("bundle");
        url = extra.getString("VIDEOPATH");
        isShare = extra.getBoolean("isShare");

        if (LogUtils.DEBUG) Log.e(TAG, "initView: url = " + url);

        // The title is the file name between the last '/' and the last '.', e.g.
        // "/sdcard/DCIM/clip_01.mp4" gives "clip_01"; the path must have a '.' after its last '/',
        // else substring throws.
        title = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        mTitleBar.setTitleTxt(title);

        gsyVideoPlayer = (MyCustomGSYPlayer) findViewById(R.id.playijkplayer);
        myGSYPlayer = new MyGSYPlayer();

        // Sizing is requested before the player is initialised, but the resize itself runs later,
        // after layout.
        setVideoAreaSize();

        myGSYPlayer.initPlayer(mActivity, gsyVideoPlayer);

    }

    @Override
    public void onStart() {
        super.onStart();
        /**
         * 使用GSY
         */
        // Started on every start, as onStop closes the player.
        myGSYPlayer.startPlay(title, url);
    }

    private void setVideoAreaSize() {
        // Posted so that getWidth returns the laid-out width instead of 0 before the first layout
        // pass.
        play_part.post(new Runnable() {
            @Override
            public void run() {

                int width = play_part.getWidth();
                // 4:3 area with integer division, e.g. a width of 1080 gives a height of 810.
                int height = width * 3 / 4;
                ViewGroup.LayoutParams params = play_part.getLayoutParams();

                // -1 is MATCH_PARENT, so the frame keeps filling its parent's width while only the
                // height is fixed.
                params.width = -1;
                params.height = height;
                play_part.setLayoutParams(params);
            }
        });
    }


    private void setVideoAreaSizeLandScap() {
        play_part.post(new Runnable() {
            @Override
            public void run() {

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                // The display already reports landscape size here, e.g. a 1920×1080 reading gives
                // a 1920-wide, 1080-tall area.
                int width = wm.getDefaultDisplay().getWidth();
                int height = wm.getDefaultDisplay().getHeight();

                ViewGroup.LayoutParams params = play_part.getLayoutParams();

                //横屏时，重新调整下高宽。
                params.width = width;
                params.height = height;
                play_part.setLayoutParams(params);
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (LogUtils.DEBUG)
            Log.e(TAG, "onConfigurationChanged: -----------===============================-");
        // Orientations other than portrait and landscape leave the area as it was, but the player
        // is still told about the change.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setVideoAreaSize();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setVideoAreaSizeLandScap();
        }
        myGSYPlayer.onConfigurationChanged(newConfig);


    }

    @Override
    protected void setListener() {

        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        if (isShare) {

            mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Up to API 23 a plain file URI is attached; newer versions get a content URI
                    // from FileProvider under the "com.elmeto.fileprovider" authority, because
                    // file URIs in intents fail from API 24 for apps targeting it.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
                    } else {
                        Uri uri = FileProvider.getUriForFile(mActivity, "com.elmeto.fileprovider", new File(url));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    intent.setType("video/*");
                    startActivity(Intent.createChooser(intent, mActivity.getResources().getString(R.string.share)));
                }
            });
        } else {
            mTitleBar.hideRightBtn();
        }
    }

    /**
     * Not an override: it ignores keyCode and event and returns whatever backToProtvideo returns,
     * so every key is handled the same way.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return myGSYPlayer.backToProtvideo();
    }


    @Override
    public void onStop() {
        super.onStop();
        // close also runs in onDestroyView, so a normal teardown calls it twice. onStart plays
        // the video again.
        myGSYPlayer.close();
        mRotationObserver.stopObserver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myGSYPlayer.close();
    }


    /**
     * Watches the system auto-rotate setting; onChange only logs, so a change of that setting
     * resizes nothing by itself.
     */
    private class RotationObserver extends ContentObserver {
        /**
         * Read from mActivity when the observer is built, so it has to be constructed once the
         * fragment has its activity, as initView does.
         */
        ContentResolver mContentResolver = mActivity.getContentResolver();

        public RotationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (LogUtils.DEBUG) Log.e(TAG, "onChange: rotation-----");
        }

        public void startObserver() {
            mContentResolver.registerContentObserver(Settings.System.getUriFor
                    (Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void stopObserver() {
            mContentResolver.unregisterContentObserver(this);
        }


    }
}

/*
 * Builds and opens a share board for a video, web link or image, then sends the chosen content
 * through the Umeng share SDK. initShareAction stores the activity and share API in static fields
 * and lists six platforms. When one is picked, it checks that the matching app is installed before
 * routing to share, sharePic or shareForFaceBook. Every send reports to the one shared listener,
 * which toasts the outcome and drops the stored activity. release frees the share API and clears
 * all three static fields, so initShareAction must run again before another share.
 */
package com.elmeto.ipdvhero.utils;

import android.app.Activity;
import android.util.Log;

import com.elmeto.ipdvhero.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {

  private static final String TAG = "ShareUtil";
  /**
   * Static state set by initShareAction and read later by the board callback; a second call
   * overwrites all three fields.
   */
  private static Activity mActivity;
  private static UMShareAPI mUMShareAPI;
  private static ShareAction mShareAction;

  public static void initShareAction(final Activity activity, final String title, final String description,
      final String vUrl, final String tUrl,
                                     final boolean isPic) {
    mActivity = activity;
    // Kept for the isInstall checks in the board callback; release() frees it and sets it back to
    // null.
    mUMShareAPI = UMShareAPI.get(mActivity);
    final ShareBoardConfig config = new ShareBoardConfig();
    // Board title and cancel button text come from string resources of the stored activity.
    config.setTitleText(mActivity.getResources().getString(R.string.choose_platform));
    config.setCancelButtonText(mActivity.getResources().getString(R.string.cancel_share));
    // Platforms appear on the board in this order; a platform added here without a matching branch
    // below does nothing when tapped.
    mShareAction = new ShareAction(activity)
        .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.SINA,SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.FACEBOOK)//传入平台
        .setShareboardclickCallback(new ShareBoardlistener() {
          @Override
          public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA platform) {
            // Matches on the enum's name; the SDK's platform argument, not snsPlatform, is what
            // gets passed on to the share methods.
            if (snsPlatform.mPlatform.toString().equals("WEIXIN")) {
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.WEIXIN)) {
                // With isPic set, vUrl is sent as the image itself rather than as a video link.
                if (!isPic) {
                  share(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_wx);
              }
            } else if (snsPlatform.mPlatform.toString().equals("WEIXIN_CIRCLE")) {
              // Moments posts go through the WeChat app, so the WeChat install is what gets
              // checked here.
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.WEIXIN)) {
                if (!isPic) {
                  share(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_wx);
              }
            } else if (snsPlatform.mPlatform.toString().equals("SINA")) {
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.SINA)) {
                if (!isPic) {
                  share(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_sina);
              }
            } else if (snsPlatform.mPlatform.toString().equals("QQ")) {
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.QQ)) {
                if (!isPic) {
                  share(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_qq);
              }
            } else if (snsPlatform.mPlatform.toString().equals("QZONE")) {
              // Qzone shares are checked against the QQ install and show the QQ missing-app toast.
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.QQ)) {
                if (!isPic) {
                  share(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_qq);
              }
            } else if (snsPlatform.mPlatform.toString().equals("FACEBOOK")) {
              if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.FACEBOOK)) {
                if (!isPic) {
                  // Facebook gets a web link card instead of the video object that share builds
                  // for the other platforms.
                  shareForFaceBook(platform, vUrl, tUrl, title, description, activity);
                } else {
                  sharePic(platform, vUrl, tUrl, title, description, activity);
                }
              } else {
                ToastUtil.show(R.string.not_have_facebook);
              }
            }
          }

        });
    // Opening the board is posted to the UI thread so initShareAction can be called from another
    // thread; config and mShareAction are read only when the Runnable runs.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mShareAction.open(config);
      }
    });
  }


  /**
   * Shared by every share call. Each final callback clears mActivity; release() still frees the
   * share API.
   */
  private static UMShareListener mShareListener = new UMShareListener() {
    @Override
    public void onResult(SHARE_MEDIA share_media) {
      ToastUtil.show(R.string.share_success);
      mActivity = null;
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
      if (LogUtils.DEBUG)
        Log.e(TAG, "onError: throwable =  " + throwable.toString());
      String err = throwable.toString();
      // Shows only the text from the first marker up to, but not including, the second; e.g.
      // markers at index 10 and 30 give characters 10 to 29.
      int start = err.indexOf("错误信息");
      int end = err.indexOf("点击查看错误");
      // If either marker is missing or the second comes first, the whole throwable text is shown
      // instead.
      if (start >= 0 && end > start) {
        ToastUtil.show(err.substring(start, end));
      } else {
        ToastUtil.show(err);
      }
      mActivity = null;
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
      // A Sina cancel shows no toast; every other platform shows the cancel message.
      if (share_media != SHARE_MEDIA.SINA) {
        ToastUtil.show(R.string.share_cancel);
      }
      mActivity = null;
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
    }
  };

  /**
   * Releases the share API and drops the stored activity and share board.
   */
  public static void release() {
    if (mUMShareAPI != null) {
      // The null check lets release be called twice, or before any initShareAction, without
      // failing.
      mUMShareAPI.release();
      mUMShareAPI = null;
    }
    mShareAction = null;
    mActivity = null;
  }

  private static void shareForFaceBook(SHARE_MEDIA platform, final String url, final String thumbUrl,
                                       final String title, final String description,
                                       Activity activity) {
    // Sends url as a link card with title, description and thumbnail, reporting to the shared
    // listener.
    UMWeb web = new UMWeb(url);
    web.setTitle(title);
    web.setDescription(description);
    web.setThumb(new UMImage(activity, thumbUrl));
    (new ShareAction(activity)).withMedia(web).setPlatform(platform)
        .setCallback(mShareListener).share();
  }

  private static void share(SHARE_MEDIA platform, final String url, final String thumbUrl,
                            final String title, final String description,
                            Activity activity) {
    // The URL is wrapped as a video; when thumbUrl is null the bundled herogogo image becomes the
    // thumbnail.
    final UMVideo umWeb = new UMVideo(url);
    umWeb.setTitle(title);
    if (thumbUrl != null){
      umWeb.setThumb(new UMImage(activity, thumbUrl));
    } else {
      umWeb.setThumb(new UMImage(activity, R.mipmap.herogogo));
    }

    umWeb.setDescription(description);
    (new ShareAction(activity)).withMedia(umWeb).setPlatform(platform)
        .setCallback(mShareListener).share();
  }

  private static void sharePic(SHARE_MEDIA platform, String imageUrl, String thumbUrl, String title, String
      description, Activity activity) {
    // imageUrl is the vUrl given to initShareAction; the thumbnail falls back to the bundled
    // herogogo image when thumbUrl is null.
    UMImage image = new UMImage(activity, imageUrl);
    if (thumbUrl != null){
      image.setThumb(new UMImage(activity, thumbUrl));
    } else {
      image.setThumb(new UMImage(activity, R.mipmap.herogogo));
    }
    image.setTitle(title);
    image.setDescription(description);
    (new ShareAction(activity)).withMedia(image).setPlatform(platform)
        .setCallback(mShareListener).share();
  }

  private static String getStrs(String str) {
    if (!str.contains("{")) {
      return str;
    } else {
      try {
        JSONObject object = new JSONObject(str);
        if (object.getInt("code") == 0) {
          return object.getString("data");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return null;
    }
  }
}

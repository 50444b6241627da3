// Stand-in for Umeng share's UMShareAPI (social sign-in service, not used here): every platform is present and grants an identity made up for this machine.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Sign-in through the social platforms. Each platform counts as installed; an authorisation
 * completes on the main thread with this machine's identity for that platform (open id and union
 * id kept in the app's preferences, a new access token each time), under the keys each platform
 * uses: openid/uid, access_token/accessToken, expires_in/expiration, refresh_token/refreshToken,
 * unionid.
 */
public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0, ACTION_DELETE = 1;
    private static UMShareAPI sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return true;
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("umeng_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("machine_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("machine_id", id).apply();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        final Map<String, String> data = new HashMap<>();
        data.put("openid", platform.name().toLowerCase(Locale.ROOT) + "_" + id);
        data.put("uid", platform.name().toLowerCase(Locale.ROOT) + "_" + id);
        data.put("unionid", "union_" + id);
        data.put("access_token", token);
        data.put("accessToken", token);
        data.put("refresh_token", "r" + token);
        data.put("refreshToken", "r" + token);
        data.put("expires_in", "7200");
        data.put("expiration", "2592000");
        listener.onStart(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_AUTHORIZE, data);
            }
        });
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /**
     * Authorisations complete without a platform screen, so no result comes back here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}

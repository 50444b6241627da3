package com.elmeto.ipdvhero.communication;

import android.net.Uri;
import android.util.Log;

import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The camera's HTTP commands (http://HOST/cgi-bin/hi3510/...), sent synchronously.
 */
public class Dv {
    private static final String TAG = "Dv";
    private static Dv sInstance;
    private OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    public static synchronized Dv getInstance() {
        if (sInstance == null) {
            sInstance = new Dv();
        }
        return sInstance;
    }

    /**
     * Sends a command and returns the camera's answer, or null when it can't be reached or refuses.
     */
    public String sendCommand(String url) {
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            if (LogUtils.DEBUG) Log.e(TAG, "sendCommand: " + url + " " + e);
            return null;
        }
    }

    /**
     * Tells the camera to join the phone's hotspot ssid with password; null when it can't be reached.
     */
    public Response setDvSta(String ssid, String password) {
        String url = PathUtil.getBasePath() + "setwifi.cgi?-workmode=0&-wifissid=" + Uri.encode(ssid) + "&-wifikey=" + Uri.encode(password);
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            return response;
        } catch (IOException e) {
            if (LogUtils.DEBUG) Log.e(TAG, "setDvSta: " + e);
            return null;
        }
    }
}

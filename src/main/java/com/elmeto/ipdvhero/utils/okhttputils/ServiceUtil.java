package com.elmeto.ipdvhero.utils.okhttputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmeto.ipdvhero.MainApplication;

/**
 * Network state of the phone and whether the camera has registered with the app.
 */
public class ServiceUtil {

    /**
     * Set once the camera has registered with the app over Wi-Fi, cleared when it is lost.
     */
    public static boolean sDvRegistered = false;

    /**
     * True when the phone has a connected network of any kind.
     */
    public static boolean getNetworkState() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean judgeIsWifiNet() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

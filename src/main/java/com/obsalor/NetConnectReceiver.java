/*
 * Reports connectivity changes to the NetStatus given at construction. Each broadcast reads the
 * active network and calls onNetComing or onNetDismiss; a Wi-Fi connection also calls
 * onWifiNetComing.
 */
package com.obsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its NetStatus when the phone's network comes or goes, and when Wi-Fi comes.
 */
public class NetConnectReceiver extends BroadcastReceiver {

    public interface NetStatus {
        void onNetComing();

        void onNetDismiss();

        void onWifiNetComing();
    }

    private final NetStatus mNetStatus;

    public NetConnectReceiver(NetStatus netStatus) {
        mNetStatus = netStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled the same way as having no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // For Wi-Fi, onNetComing runs first and then onWifiNetComing, so both calls arrive.
            mNetStatus.onNetComing();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                mNetStatus.onWifiNetComing();
            }
        } else {
            mNetStatus.onNetDismiss();
        }
    }
}

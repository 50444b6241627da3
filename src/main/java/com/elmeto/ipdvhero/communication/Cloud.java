package com.elmeto.ipdvhero.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.elmeto.ipdvhero.MainApplication;

/**
 * The way to the cloud while the phone's Wi-Fi is taken by the camera: keeps the mobile data
 * network requested, so that it stays up beside the camera's link.
 */
public class Cloud {
    private static Cloud sInstance;
    private Network mNetwork;

    private Cloud() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                mNetwork = null;
            }
        });
    }

    public static synchronized Cloud getInstance() {
        if (sInstance == null) {
            sInstance = new Cloud();
        }
        return sInstance;
    }
}

package com.elmeto.ipdvhero.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Tells a listener when the phone's Wi-Fi is switched on or off.
 */
public class WLANListener {
    private Context mContext;
    private WLANStateListener mListener;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener == null) {
                return;
            }
            mListener.onStateChanged();
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_DISABLED:
                    mListener.onStateDisabled();
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    mListener.onStateDisabling();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    mListener.onStateEnabled();
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    mListener.onStateEnabling();
                    break;
                default:
                    mListener.onStateUnknow();
                    break;
            }
        }
    };

    public interface WLANStateListener {
        void onStateChanged();

        void onStateDisabled();

        void onStateDisabling();

        void onStateEnabled();

        void onStateEnabling();

        void onStateUnknow();
    }

    public WLANListener(Context context) {
        mContext = context;
    }

    public void register(WLANStateListener listener) {
        mListener = listener;
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
        mListener = null;
    }
}

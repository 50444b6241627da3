package com.elmeto.ipdvhero.device;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's hotspot state, which Robolectric's WifiManager doesn't keep: 13 while it is on. Set
 * for every test in robolectric.properties, off unless a test turns it on.
 */
@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
    public static int sApState = 0;

    @Implementation
    protected int getWifiApState() {
        return sApState;
    }
}

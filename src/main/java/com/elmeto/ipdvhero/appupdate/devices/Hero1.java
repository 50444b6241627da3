/*
 * Reports the Hero 1 type and its local firmware version to the shared cloud check of IDevices.
 */
package com.elmeto.ipdvhero.appupdate.devices;

import android.content.Context;

import com.elmeto.ipdvhero.appupdate.IDevices;
import com.elmeto.ipdvhero.appupdate.VersionUtil;

import java.util.HashMap;

/**
 * The Hero 1 camera: asks the cloud for its newest firmware.
 */
public class Hero1 extends IDevices {
    @Override
    public void update(Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", VersionUtil.HERO1_TYPE);
        params.put("version", getLocalVersion());
        // The type goes both into the request and as the separate argument naming the device.
        getCloudVersion(context, params, VersionUtil.HERO1_TYPE);
    }
}

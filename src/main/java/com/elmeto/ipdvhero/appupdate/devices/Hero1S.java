package com.elmeto.ipdvhero.appupdate.devices;

import android.content.Context;

import com.elmeto.ipdvhero.appupdate.IDevices;

import java.util.HashMap;

/**
 * The Hero1S camera: its firmware is asked for as device type 2, the type that DeviceFragment
 * passes to releaseUpdate for it.
 */
public class Hero1S extends IDevices {

    private static final int TYPE = 2;

    @Override
    public void update(Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", TYPE);
        getCloudVersion(context, params, TYPE);
    }
}

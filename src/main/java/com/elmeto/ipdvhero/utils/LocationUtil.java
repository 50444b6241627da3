package com.elmeto.ipdvhero.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位工具: keeps the phone's last location from the system's GPS and network providers and
 * turns it into an address for uploads.
 */
public class LocationUtil implements LocationListener {

    private static LocationUtil sInstance;
    private static Context sContext;
    private static Location sLocation;
    private LocationManager mLocationManager;

    public static synchronized LocationUtil getInstance() {
        if (sInstance == null) {
            sInstance = new LocationUtil();
        }
        return sInstance;
    }

    public void initGuideLocation(Context context) {
        sContext = context.getApplicationContext();
        mLocationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens to every enabled provider; does nothing without the location permission.
     */
    @SuppressLint("MissingPermission")
    public void startLocation() {
        if (mLocationManager == null) {
            return;
        }
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    sLocation = last;
                }
                mLocationManager.requestLocationUpdates(provider, 60000, 100, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkGPSIsOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean checkNetIsOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The address of the last location ("" when none is known or it can't be looked up).
     */
    public static String getAddress() {
        if (sLocation == null || sContext == null) {
            return "";
        }
        try {
            List<Address> list = new Geocoder(sContext, Locale.getDefault())
                    .getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 1);
            if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                return list.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onLocationChanged(Location location) {
        sLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

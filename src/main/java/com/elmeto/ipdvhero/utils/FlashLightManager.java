/*
 * init looks up a camera with a flash once; turnOn and turnOff then set its torch mode through
 * CameraManager and record the state in mTurnOnFlash. If no camera was found, because init was not
 * called, found none or failed, the calls only record the requested state.
 */
package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * The phone's torch (the back camera's flash), switched on and off by the camera's torch events.
 */
public class FlashLightManager {
    private static final String TAG = "FlashLightManager";
    private Context mContext;
    private CameraManager mCameraManager;
    private String mCameraId;
    /**
     * The last state asked for. It changes on a successful torch call or when no camera is known,
     * and stays as it was when the call fails.
     */
    private boolean mTurnOnFlash;

    public FlashLightManager(Context context) {
        mContext = context;
    }

    /**
     * Finds the camera that has a flash.
     */
    public void init() {
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first camera in the list that reports a flash is taken, whichever way it faces.
            for (String id : mCameraManager.getCameraIdList()) {
                Boolean flash = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    mCameraId = id;
                    return;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // On failure mCameraId stays null, so later torch calls only update the flag.
            if (LogUtils.DEBUG) Log.e(TAG, "init: " + e);
        }
    }

    public boolean isTurnOnFlash() {
        return mTurnOnFlash;
    }

    public void turnOn() {
        setTorch(true);
    }

    public void turnOff() {
        setTorch(false);
    }

    private void setTorch(boolean on) {
        if (mCameraId == null) {
            mTurnOnFlash = on;
            return;
        }
        try {
            mCameraManager.setTorchMode(mCameraId, on);
            mTurnOnFlash = on;
        } catch (CameraAccessException | RuntimeException e) {
            if (LogUtils.DEBUG) Log.e(TAG, "setTorch: " + e);
        }
    }

    /**
     * Turns the torch off and lets the camera go.
     */
    public void closeCamera() {
        if (mTurnOnFlash) {
            turnOff();
        }
        // Cleared after the torch is off, so a later turnOn only sets the flag until init runs
        // again.
        mCameraId = null;
    }
}

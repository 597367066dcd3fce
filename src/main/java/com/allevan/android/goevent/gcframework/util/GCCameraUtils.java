package com.allevan.android.goevent.gcframework.util;

import android.hardware.Camera;

public class GCCameraUtils {

    /** True when the device has the camera cameraId and it can be opened now (no other app holds it). */
    public static boolean checkCameraAvailable(int cameraId) {
        if (cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        try {
            Camera.open(cameraId).release();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

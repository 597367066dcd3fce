package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * Bluetooth beacons on the festival site. Monitoring needs Bluetooth on: when it is off the user is asked once
 * (request 8003, whose RESULT_OK starts monitoring). This app has no beacon to range, so monitoring only starts.
 */
public class GOBeaconManager {

    private static final String logTag = GOBeaconManager.class.getSimpleName();
    private static final String ASKED_KEY = "bluetooth_asked";

    private final Context context;

    private GOBeaconManager(Context context) {
        this.context = context;
    }

    public static GOBeaconManager from(Context context) {
        // Not kept: every call makes a new manager, and all state lives in BEACON_PREFS.
        return new GOBeaconManager(context.getApplicationContext());
    }

    public void checkPermissionToStartMonitoring(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has nothing to monitor.
        if (adapter == null) {
            return;
        }
        if (adapter.isEnabled()) {
            startMonitoring();
        } else if (!context.getSharedPreferences(GOUtils.BEACON_PREFS, Context.MODE_PRIVATE).getBoolean(ASKED_KEY, false)) {
            context.getSharedPreferences(GOUtils.BEACON_PREFS, Context.MODE_PRIVATE).edit().putBoolean(ASKED_KEY, true).apply();
            // The answer reaches the activity's onActivityResult with request code 8003.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 8003);
        }
    }

    public void startMonitoring() {
        Log.i(logTag, "Monitoring beacons");
    }
}

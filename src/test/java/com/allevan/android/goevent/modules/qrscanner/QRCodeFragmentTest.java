/*
 * Drives the qrcode feature screen through a scan. Its scan button asks for the camera permission
 * when a camera exists, starts CaptureActivity in QR mode, and reacts to the result it hands back.
 * A web link opens the browser, and other text shows a toast. With no camera, an alert shows
 * instead.
 */
package com.allevan.android.goevent.modules.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeFragmentTest {

    private GoeventApplication app;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        // Managers are flushed and cameras cleared for each test. Scans add a camera themselves,
        // and the no-camera test relies on there being none.
        app.flushManagers();
        ShadowCamera.clearCameraInfo();
    }

    /** The qrcode feature's screen in its modal. */
    private Activity openQrCodeFeature() {
        // The feature is resolved by its key and opened in the same modal activity the app uses.
        FeatureHelper.FragmentIntent qrcode = FeatureHelper.getFragmentIntentForFeature(app, "qrcode");
        Intent intent = FeatureHelper.createModalFragmentActivity(app, qrcode.clzz, qrcode.args);
        return Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
    }

    /** Taps scan on a device with a camera, allows the camera and hands back the scanner's result for contents. */
    private Activity scan(String contents) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity host = openQrCodeFeature();
        host.findViewById(R.id.btn_qrcode_scan).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded with the shadow application before the result is delivered, so a
        // permission check made while handling it also passes.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent scanIntent = shadowOf(host).getNextStartedActivity();
        // Clearing the queue leaves only activities started after the result for the callers to
        // inspect.
        shadowOf(host).clearNextStartedActivities();
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", scanIntent.getStringExtra("SCAN_MODE"));
        // Same extras that CaptureActivity sets on success.
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(host).receiveResult(scanIntent, Activity.RESULT_OK, result);
        return host;
    }

    @Test
    public void scannedWebLinkOpensTheBrowser() {
        Activity host = scan("https://links.example/stage-map");
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://links.example/stage-map", browser.getDataString());
    }

    @Test
    public void scannedTextShowsTheToast() {
        Activity host = scan("Meet at the lake, 18:00");
        // Plain text starts nothing and toasts the text manager's string 103702.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(GOTextManager.from(app).getString(103702), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraTheAlertShows() {
        // The permission is already granted, but no camera is registered, so the click leads to
        // the alert with string 106105 and starts no scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity host = openQrCodeFeature();
        host.findViewById(R.id.btn_qrcode_scan).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GOTextManager.from(app).getString(106105), shadowOf(alert).getMessage().toString());
    }
}

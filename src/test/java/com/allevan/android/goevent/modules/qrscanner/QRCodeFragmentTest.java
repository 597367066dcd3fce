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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeFragmentTest {

    private GoeventApplication app;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        app.flushManagers();
        ShadowCamera.clearCameraInfo();
    }

    /** The qrcode feature's screen in its modal. */
    private Activity openQrCodeFeature() {
        FeatureHelper.FragmentIntent qrcode = FeatureHelper.getFragmentIntentForFeature(app, "qrcode");
        Intent intent = FeatureHelper.createModalFragmentActivity(app, qrcode.clzz, qrcode.args);
        return Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
    }

    /** A preview frame of the shadow camera (NV21, 640x480) showing the QR code of text. */
    private static byte[] qrFrame(String text) throws WriterException {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        return frame;
    }

    /** Taps scan on a device with a camera, allows the camera, shows the scanner a QR code of text and returns its result. */
    private Activity scan(String text) throws WriterException {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity host = openQrCodeFeature();
        host.findViewById(R.id.btn_qrcode_scan).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent scanIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
        shadowOf(capture.camera).invokePreviewCallback(qrFrame(text));
        assertTrue(capture.isFinishing());
        assertEquals("QR_CODE", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        shadowOf(host).receiveResult(scanIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return host;
    }

    @Test
    public void scannedWebLinkOpensTheBrowser() throws WriterException {
        Activity host = scan("https://links.example/stage-map");
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://links.example/stage-map", browser.getDataString());
    }

    @Test
    public void scannedTextShowsTheToast() throws WriterException {
        Activity host = scan("Meet at the lake, 18:00");
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(GOTextManager.from(app).getString(103702), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraTheAlertShows() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity host = openQrCodeFeature();
        host.findViewById(R.id.btn_qrcode_scan).performClick();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GOTextManager.from(app).getString(106105), shadowOf(alert).getMessage().toString());
    }
}

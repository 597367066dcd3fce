/*
 * Checks that the scanner activity decodes QR codes from raw camera preview frames and returns the
 * text to its caller. A blank frame leaves the activity running. A frame holding a code finishes
 * it with RESULT_OK and the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
 */
package com.allevan.android.goevent.modules.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A blank preview frame of the shadow camera (NV21, 640x480), with the QR code of text when text is given. */
    private static byte[] frame(String text) throws WriterException {
        // In NV21, a 640x480 luminance plane is followed by chroma half its size: 307200 + 153600
        // = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 0xFF paints the luminance white, and only luminance is written below.
        Arrays.fill(frame, (byte) 0xFF);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The offsets centre the 300x300 code: (640 - 300) / 2 = 170 and (480 - 300) /
                    // 2 = 90. Dark modules become 0 in the Y plane.
                    frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return frame;
    }

    @Test
    public void decodesTheQrCodeOfAPreviewFrame() throws WriterException {
        // A registered camera lets the activity open one and set the preview callback used below.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent scan = new Intent().putExtra("SCAN_MODE", "QR_CODE_MODE");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

        // A frame without a code must not end the scan.
        shadowOf(capture.camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        shadowOf(capture.camera).invokePreviewCallback(frame("https://links.example/stage-map"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("https://links.example/stage-map", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }
}

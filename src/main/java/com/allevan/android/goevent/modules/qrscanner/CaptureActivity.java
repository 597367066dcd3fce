package com.allevan.android.goevent.modules.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Barcode scanner: shows the camera preview and decodes its frames until one holds a code, then finishes with
 * RESULT_OK and the extras SCAN_RESULT (the code's text) and SCAN_RESULT_FORMAT (its format name). The extra
 * SCAN_MODE "QR_CODE_MODE" looks for QR codes only. Back finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String logTag = CaptureActivity.class.getSimpleName();

    /** The camera while the activity is resumed. */
    Camera camera;
    private SurfaceView previewView;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = new SurfaceView(this);
        setContentView(previewView);

        // With no POSSIBLE_FORMATS hint, the reader tries every format it knows.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is opened on resume and released on pause, so it is held only while the
            // scanner is in front. If it cannot be opened, the activity finishes without a result,
            // i.e. RESULT_CANCELED.
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            Log.e(logTag, "Camera not available", e);
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        // Added only after the camera is open, since surfaceCreated uses it.
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed first, so no surface event reaches the camera once it is released.
        previewView.getHolder().removeCallback(this);
        if (camera != null) {
            // Frames stop before release, so onPreviewFrame never sees a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // On failure the preview stays off and no frame is decoded; the error is only logged.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(logTag, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Decodes a preview frame (NV21: its first width x height bytes are the luminance). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish() has been called for a found code; they are
        // ignored so the result is set once.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole frame, not mirrored and without a crop rectangle, is searched.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
            return;
        } finally {
            // Reset after every frame, found or not, so nothing carries into the next one; the
            // hints set in onCreate stay.
            reader.reset();
        }
        Intent scan = new Intent();
        scan.putExtra("SCAN_RESULT", result.getText());
        scan.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        setResult(RESULT_OK, scan);
        finish();
    }
}

/*
 * Scans QR codes from the default Camera preview. The camera opens once the SurfaceView's surface
 * exists, each preview frame is decoded in the preview callback, and the first decoded text
 * becomes the activity result. onResume and onPause pair opening and releasing the camera.
 * hasSurface decides whether onResume opens the camera at once or waits for surfaceCreated.
 */
package com.torlaren.zxing.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torlaren.zxing.bean.ZxingConfig;

import java.io.IOException;

/**
 * 扫码界面：后置摄像头预览，逐帧识别二维码，识别成功后以 "qr_scan_result" 返回结果。
 */
public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";
    private static final boolean DEBUG = false;

    private ZxingConfig config;
    private SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume opens the camera directly
     * only while it is true.
     */
    private boolean hasSurface;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            openCamera(surfaceView.getHolder());
        } else {
            surfaceView.getHolder().addCallback(surfaceCallback);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (!hasSurface) {
            // If the surface never arrived, the pending callback is removed so it cannot open the
            // camera while paused.
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        super.onPause();
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!hasSurface) {
                hasSurface = true;
                openCamera(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
        }
    };

    private void openCamera(SurfaceHolder holder) {
        // Camera.open() returns null when the device has no back-facing camera, and the screen
        // then just closes.
        camera = Camera.open();
        if (camera == null) {
            finish();
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failed preview display is only logged; preview and decoding still start.
            if (DEBUG) Log.w(TAG, "setPreviewDisplay", e);
        }
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The size is read on every frame. Frames come in the default NV21 format, whose first
            // width*height bytes are the luminance that PlanarYUVLuminanceSource reads.
            Camera.Size size = cam.getParameters().getPreviewSize();
            String text = decode(data, size.width, size.height);
            if (text != null) {
                // Clearing the callback first stops later frames from producing a second result
                // while the activity finishes.
                cam.setPreviewCallback(null);
                if (config.isShake()) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                }
                setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text));
                finish();
            }
        }
    };

    /**
     * 全屏扫描时识别整帧，否则只识别中间边长为短边3/4的方形扫描框。
     */
    private String decode(byte[] data, int width, int height) {
        int left = 0, top = 0, w = width, h = height;
        if (!config.isFullScreenScan()) {
            // For 1280×720 the box is 540×540, with left 370 and top 90.
            w = h = Math.min(width, height) * 3 / 4;
            left = (width - w) / 2;
            top = (height - h) / 2;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // No code was found in this frame; returning null lets the next frame try again.
            return null;
        } finally {
            // The reader is reset after every attempt, so no state carries over to the next frame.
            reader.reset();
        }
    }
}

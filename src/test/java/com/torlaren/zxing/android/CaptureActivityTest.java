package com.torlaren.zxing.android;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torlaren.zxing.bean.ZxingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan area (centre box or whole frame) and vibration on success. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A 640x480 NV21 preview frame (the Camera shadow's default size) with a 200 px QR code at left/top. */
    public static byte[] qrFrame(String text, int left, int top) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (m.get(x, y)) frame[(top + y) * 640 + left + x] = 0;
        return frame;
    }

    /** Lets the system create the preview surface, then feeds one frame to the opened camera. */
    public static void scan(CaptureActivity capture, byte[] frame) {
        SurfaceView view = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void centreBoxIgnoresCornerCodeFullScreenFindsItAndShakes() throws Exception {
        Vibrator vibrator = (Vibrator) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        ZxingConfig config = new ZxingConfig();
        config.setShake(false);
        config.setFullScreenScan(false);
        CaptureActivity boxed = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("zxingConfig", config)).setup().get();
        scan(boxed, qrFrame("rtmp://127.0.0.1/corner", 0, 0));
        assertFalse(boxed.isFinishing());

        CaptureActivity full = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        scan(full, qrFrame("rtmp://127.0.0.1/corner", 0, 0));
        assertTrue(full.isFinishing());
        assertEquals("rtmp://127.0.0.1/corner", shadowOf(full).getResultIntent().getStringExtra("qr_scan_result"));
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}

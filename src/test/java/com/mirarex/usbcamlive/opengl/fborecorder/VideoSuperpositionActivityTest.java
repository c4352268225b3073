package com.mirarex.usbcamlive.opengl.fborecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Spinner;


import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.activity.VideoMoreSettingActivity;
import com.mirarex.usbcamlive.opengl.fborecorder.views.PreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the two-camera screen opened from its set-up screen composes both cameras. */
@RunWith(RobolectricTestRunner.class)
public class VideoSuperpositionActivityTest {
    private ActivityController<VideoSuperpositionActivity> controller;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 14, 0, 0, "Maker",
                "USB Camera", "1.0", new UsbConfiguration[0], "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen from VideoMoreSettingActivity at 1280x720 with the front phone camera. */
    static VideoSuperpositionActivity open(ActivityController<VideoSuperpositionActivity>[] out) {
        VideoMoreSettingActivity setUp = Robolectric.buildActivity(VideoMoreSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) setUp.findViewById(R.id.spinner_videoAdd8)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        setUp.findViewById(R.id.toVideoBtn).performClick();
        Intent intent = shadowOf(setUp).getNextStartedActivity();
        out[0] = Robolectric.buildActivity(VideoSuperpositionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        VideoSuperpositionActivity activity = out[0].get();
        PreviewView preview = activity.findViewById(R.id.yuvPreview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        return activity;
    }

    @Test
    public void opensFromSetUpAndComposesBothCameras() throws Exception {
        ActivityController<VideoSuperpositionActivity>[] out = new ActivityController[1];
        VideoSuperpositionActivity activity = open(out);
        controller = out[0];
        Object cameraHelper = ReflectionHelpers.getField(activity, "cameraHelper");
        Camera phone = ReflectionHelpers.getField(cameraHelper, "mCamera");
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        for (int i = 0; i < 1280 * 720; i++) {
            frame[i] = (byte) (i % 1280 / 5);
        }
        shadowOf(phone).invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 5000;
        while (ReflectionHelpers.getField(activity, "mMediaVideoManager") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        System.out.println("WAITED " + (5000 - end + System.currentTimeMillis()));
        assertNotNull(ReflectionHelpers.getField(activity, "mMediaVideoManager"));
        byte[] inset = ReflectionHelpers.getField(activity, "finallyScaleBytes");
        assertEquals(400 * 240 * 3 / 2, inset.length);
        assertTrue((inset[0] & 0xFF) > (inset[399] & 0xFF));
    }
}

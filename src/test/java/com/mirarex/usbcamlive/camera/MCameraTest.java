/*
 * Checks that MCamera handles the camera open on its own HandlerThread. With a camera registered
 * and permission granted, starting the preview and then idling only that thread's looper must
 * leave cameraLock with one free permit. The test name ties this to stopping the preview from the
 * main thread without waiting forever.
 */
package com.mirarex.usbcamlive.camera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.util.Size;

import com.mirarex.usbcamlive.dto.SettingMessageDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class MCameraTest {

    @Test
    public void cameraOpensOnItsOwnThreadSoStopPreviewOnTheMainThreadCannotWaitForever() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        SettingMessageDto dto = new SettingMessageDto();
        dto.setResolution(new Size(32, 16));
        dto.setVideoFps("[15, 30]");
        MCamera camera = new MCamera(app, null, dto, 0);
        camera.startPreview();
        // The main looper is not run: the open must be answered on the camera thread.
        shadowOf(((HandlerThread) getField(camera, "cameraThread")).getLooper()).idle();
        // One free permit after idling only the camera thread shows the open was answered there.
        assertEquals(1, ((Semaphore) getField(camera, "cameraLock")).availablePermits());
        camera.release();
    }
}

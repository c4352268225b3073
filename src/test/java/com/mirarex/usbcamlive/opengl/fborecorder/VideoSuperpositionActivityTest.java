/*
 * Exercises the two-camera screen. attachDevices registers a front phone camera and one permitted
 * UVC device before each test; open drives the set-up screen into the two-camera screen and gives
 * its preview a surface; phoneFrame sends preview callbacks through the screen's phone camera. The
 * tests then poll the screen's private fields by reflection, send messages to its handler, or
 * click its record and push buttons, and close tears the screen down after each test. Push tests
 * read the server's FLV recording, in which avcHeader finds the video sequence header.
 */
package com.mirarex.usbcamlive.opengl.fborecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.EditText;
import android.widget.Spinner;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.activity.VideoMoreSettingActivity;
import com.mirarex.usbcamlive.opengl.fborecorder.video.process.MediaVideoManager;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two-camera screen, opened from its set-up screen with a UVC device attached. */
@RunWith(RobolectricTestRunner.class)
public class VideoSuperpositionActivityTest {
    private ActivityController<VideoSuperpositionActivity> controller;
    private VideoSuperpositionActivity activity;

    @Before
    public void attachDevices() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 1 as front-facing.
        ShadowCamera.addCameraInfo(1, front);
        attach("/dev/bus/usb/001/002", "USB Camera", true);
    }

    /** A UVC-class device in UsbManager's attached list. */
    static void attach(String name, String product, boolean permitted) {
        // Device class 14 (USB video) with no configurations; callers vary only the name, the
        // product string and the permission.
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 14, 0, 0, "Maker",
                product, "1.0", new UsbConfiguration[0], "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    @After
    public void close() {
        // Every test must call open first, because controller is only assigned there.
        controller.pause().stop().destroy();
    }

    /** Set-up screen: front phone camera, resolution spinner item, push address; then the screen's surface. */
    void open(int resolution, String url) {
        VideoMoreSettingActivity setUp = Robolectric.buildActivity(VideoMoreSettingActivity.class).setup().get();
        // Idles the main looper so the set-up screen's posted work finishes before its views are
        // changed.
        idle();
        ((Spinner) setUp.findViewById(R.id.spinner_videoAdd8)).setSelection(resolution);
        ((EditText) setUp.findViewById(R.id.urlServer)).setText(url);
        idle();
        // Robolectric only records the intent a click would start; that intent builds the
        // two-camera screen with the set-up screen's extras.
        setUp.findViewById(R.id.toVideoBtn).performClick();
        Intent intent = shadowOf(setUp).getNextStartedActivity();
        controller = Robolectric.buildActivity(VideoSuperpositionActivity.class, intent).setup();
        activity = controller.get();
        idle();
        PreviewView preview = activity.findViewById(R.id.yuvPreview);
        // Hands the preview a 1920x1080 surface directly through its listener.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone frame whose brightness rises from left to right. */
    void phoneFrame(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // Luma rises one step every 5 columns: column 0 is 0, column 639 is 127 and column
            // 1279 is 1279 / 5 = 255; the chroma bytes stay 0.
            frame[i] = (byte) (i % width / 5);
        }
        // Takes the phone camera from the screen's cameraHelper and delivers the frame as if its
        // preview callback fired.
        Camera phone = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera");
        shadowOf(phone).invokePreviewCallback(frame);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Checks the condition on every pass, sleeping 20 ms between passes, and fails with "timed
        // out" after 5 s.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void awaitMediaVideoManager() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The tests that record or push wait for this field to be set before they click.
                return ReflectionHelpers.getField(activity, "mMediaVideoManager") != null;
            }
        });
    }

    byte[] field(String name) {
        // Reads a private byte-array field of the screen by name; the result is null until the
        // screen sets it.
        return ReflectionHelpers.getField(activity, name);
    }

    @Test
    public void composesPhoneInsetOverUsbFrame() throws Exception {
        open(1, "");
        phoneFrame(1280, 720);
        awaitMediaVideoManager();
        // 16:9 inset 5/16 x 3/9 of 1280x720, the front camera mirrored
        byte[] inset = field("finallyScaleBytes");
        // 5/16 of 1280 is 400 and 3/9 of 720 is 240, so the inset takes 400 * 240 * 3 / 2 = 144000
        // bytes.
        assertEquals(400 * 240 * 3 / 2, inset.length);
        // Mirroring puts the source's brighter right edge first, so byte 0 outranks byte 399, the
        // end of the first row.
        assertTrue((inset[0] & 0xFF) > (inset[399] & 0xFF));
    }

    @Test
    public void routesFramesThroughSwapAndPinchSize() throws Exception {
        open(2, "");
        phoneFrame(640, 480);
        // 4:3 inset: a quarter by a third
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field("finallyScaleBytes") != null;
            }
        });
        // 640 / 4 = 160 and 480 / 3 = 160, giving 160 * 160 * 3 / 2 = 38400 bytes.
        assertEquals(160 * 160 * 3 / 2, field("finallyScaleBytes").length);

        Handler handler = ReflectionHelpers.getField(activity, "handler");
        // Message 4 carries a new inset size in arg1 and arg2, here 320 x 200, and the next frame
        // must be scaled to it.
        handler.obtainMessage(4, 320, 200).sendToTarget();
        idle();
        phoneFrame(640, 480);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field("finallyScaleBytes").length == 320 * 200 * 3 / 2;
            }
        });

        // Message 2 with arg1 1 swaps the two pictures; a new phone frame then fills finallyBytes.
        handler.obtainMessage(2, 1, 0).sendToTarget();
        idle();
        phoneFrame(640, 480);
        // swapped: the mirrored phone frame is the main picture, the USB grey bars the inset
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field("finallyBytes") != null;
            }
        });
        // Mirrored, the main picture's first luma byte comes from column 639: 639 / 5 = 127.
        assertEquals(639 / 5, field("finallyBytes")[0]);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // 235 is the luma of the first column of the USB grey bars, which now sit in the
                // inset.
                return (field("finallyScaleBytes")[0] & 0xFF) == 235;
            }
        });
    }

    @Test
    public void recordsWhileRefusingRatioSwitch() throws Exception {
        open(1, "");
        phoneFrame(1280, 720);
        awaitMediaVideoManager();
        activity.findViewById(R.id.videoRecord).performClick();
        assertEquals("开始录制视频...", ShadowToast.getTextOfLatestToast());
        // While recording, switching to 4:3 is refused with a toast, and the preview keeps its
        // width of 1920.
        activity.findViewById(R.id.ratio_4_3).performClick();
        assertEquals("当前正在进行视频录制或直播推流，无法更改画面比例。", ShadowToast.getTextOfLatestToast());
        assertEquals(1920, activity.findViewById(R.id.yuvPreview).getLayoutParams().width);
        Thread.sleep(1100);
        activity.findViewById(R.id.videoRecord).performClick();
        assertEquals("正在停止录制...", ShadowToast.getTextOfLatestToast());
        // Stopping posts the saved-path toast to the main looper; idling makes it the latest
        // toast, and substring(7) then removes its 7-character prefix.
        idle();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("视频保存路径：") && saved.endsWith(".mp4"));
        // the audio track's samples (the host's encoder runs on PCM; the surface-fed video track gets none)
        assertTrue(new File(saved.substring(7)).length() > 0);
    }

    @Test
    public void pushesSpsFirstToNginx() throws Exception {
        final byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, 0x11};
        final byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        // Replaces the AVC encoder with one that echoes its input and, when configured, sets csd-0
        // and csd-1 to the SPS and PPS above.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                    }
                }));
        String stream = "twocam" + System.currentTimeMillis();
        final File recording = new File("/tmp/usbcamlive-rtmp/rec/" + stream + ".flv");
        open(1, "rtmp://127.0.0.1:1935/live/" + stream);
        phoneFrame(1280, 720);
        awaitMediaVideoManager();
        activity.findViewById(R.id.pushVideo).performClick();
        assertEquals("成功连接到服务器，开始直播！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        activity.findViewById(R.id.pushVideo).performClick();
        assertEquals("正在停止推流...", ShadowToast.getTextOfLatestToast());
        // AVC sequence header: profile, compatibility and level come from the SPS
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The header may not be complete in the file when the push stops, so this polls
                // until avcHeader returns it.
                return avcHeader(recording) != null;
            }
        });
        byte[] avc = avcHeader(recording);
        // Bytes 6-8 of the header must equal SPS bytes 5-7, the three that follow its 4-byte start
        // code and first byte.
        assertArrayEquals(new byte[]{0x42, (byte) 0xC0, 0x1F}, Arrays.copyOfRange(avc, 6, 9));
    }

    @Test
    public void stoppingPushKeepsRecording() throws Exception {
        open(1, "rtmp://127.0.0.1:1935/live/twocamrec" + System.currentTimeMillis());
        phoneFrame(1280, 720);
        awaitMediaVideoManager();
        // Recording starts before the push, so stopping the push must leave the manager still
        // recording.
        activity.findViewById(R.id.videoRecord).performClick();
        activity.findViewById(R.id.pushVideo).performClick();
        assertEquals("成功连接到服务器，开始直播！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        activity.findViewById(R.id.pushVideo).performClick();
        MediaVideoManager manager = ReflectionHelpers.getField(activity, "mMediaVideoManager");
        assertTrue(manager.getRecordVideoState());
    }

    @Test
    public void connectsCameraListedAfterSkippedCapture() throws Exception {
        // Attaches a second device, without permission, next to the permitted camera; opening the
        // screen must still reach the connecting toast.
        attach("/dev/bus/usb/002/003", "USB Capture", false);
        open(1, "");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Idles the main looper on each poll so the connecting toast can be shown.
                idle();
                return ShadowToast.showedToast("正在连接...");
            }
        });
    }

    /** The first video tag of the FLV that is an AVC sequence header, or null. */
    static byte[] avcHeader(File flv) throws Exception {
        // A missing file reads as empty and gives null, so callers can keep polling.
        byte[] b = flv.exists() ? Files.readAllBytes(flv.toPath()) : new byte[0];
        for (int pos = 13; pos + 13 <= b.length; ) {
            int size = (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
            // A match is a video tag (type 9) whose data begins 0x17, 0 and fits wholly in the
            // file, so a tag still being written is not returned.
            if (b[pos] == 9 && b[pos + 11] == 0x17 && b[pos + 12] == 0 && pos + 11 + size <= b.length) {
                return Arrays.copyOfRange(b, pos + 11, pos + 11 + size);
            }
            // Steps over the 11-byte tag header, the data and the 4-byte previous-tag size.
            pos += 11 + size + 4;
        }
        return null;
    }
}

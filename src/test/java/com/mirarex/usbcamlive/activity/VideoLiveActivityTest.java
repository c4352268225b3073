/*
 * Checks the live screen against a local RTMP server, using a fake H.264 encoder, a scripted
 * microphone and hand-fed camera images. setUp registers the encoder, which prefixes each frame
 * with five fixed bytes and keeps its configured format in configured, and a microphone source
 * that sets microphoneRead. Each test opens the screen with a settings DTO and feeds 32x16 frames
 * through the camera's preview task. It then closes the screen and parses the server's FLV
 * recording into tags, which assertMediaIs compares with the header and media tags built once in
 * the static block.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Parcelable;
import android.util.Size;
import android.view.Surface;
import android.widget.TextView;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.camera.MCamera;
import com.mirarex.usbcamlive.camera.TestImage;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.serenegiant.usb.UVCCamera;
import com.torlaren.RtmpPusher.RTMPMuxer;
import com.torlaren.usbcamera.manager.UVCCameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mirarex.usbcamlive.camera.TestImage.plane;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live screen (needs bash .ci/start-rtmp.sh) pushes phone-camera frames and microphone PCM to nginx-rtmp. */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveActivityTest {
    /**
     * Parameter sets the fake encoder attaches as csd-0 and csd-1; AVC_HEADER is the first video
     * tag each recording must hold.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x0a};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce};
    private static final byte[] AVC_HEADER = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x0a, (byte) 0xff, (byte) 0xe1, 0, 4,
            0x67, 0x42, 0, 0x0a, 1, 0, 2, 0x68, (byte) 0xce};
    // the fed 32x16 frame (Y 100, U 60, V 200) as NV12 behind the fake encoder's IDR NAL header, in an FLV video tag
    private static final byte[] FRAME_TAG = new byte[9 + 1 + 768];
    /**
     * Expected audio tag data: two fixed bytes, then the 512 PCM bytes the scripted microphone
     * writes.
     */
    private static final byte[] PCM_TAG = new byte[2 + 512];
    /**
     * Last format the fake encoder was configured with; it is set from the codec callback and read
     * after the screen closes, and volatile makes a write from another thread visible.
     */
    private static volatile MediaFormat configured;
    /**
     * Set by any microphone read; setUp resets it so each test starts with false.
     */
    private static volatile boolean microphoneRead;

    static {
        // FRAME_TAG layout: 10 fixed bytes, then 512 Y bytes of 100 (indices 10 to 521), then 256
        // chroma bytes starting at index 522 that are 60 at even indices and 200 at odd ones; 10 +
        // 512 + 256 = 778 = 9 + 1 + 768.
        byte[] head = {0x17, 1, 0, 0, 0, 0, 0, 3, 1, 0x65};
        System.arraycopy(head, 0, FRAME_TAG, 0, 10);
        for (int i = 10; i < FRAME_TAG.length; i++) {
            FRAME_TAG[i] = (byte) (i < 522 ? 100 : i % 2 == 0 ? 60 : 200);
        }
        PCM_TAG[0] = (byte) 0xAF;
        PCM_TAG[1] = 1;
        // Byte i + 2 holds i + 1 cut to a byte, so 256 becomes 0, matching what the microphone
        // source puts for a 512-byte read.
        for (int i = 0; i < 512; i++) {
            PCM_TAG[i + 2] = (byte) (i + 1);
        }
    }

    @Before
    public void setUp() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Output is the five fixed bytes followed by the raw input frame, so the pushed
                // and recorded video data carry the fed pixels verbatim.
                out.put(new byte[]{0, 0, 0, 1, 0x65}).put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Keeps the format so tests can check the width and height the screen asked for;
                // csd-0 and csd-1 are set on that same format object.
                configured = format;
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        }));
        // the microphone: PCM 1, 2, 3, ... every 20 ms (Robolectric's AAC encoder echoes 512-byte reads)
        microphoneRead = false;
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                        microphoneRead = true;
                        try {
                            // Sleeping 20 ms per read paces the microphone; an interrupt ends the
                            // read with 0 bytes instead of throwing.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return 0;
                        }
                        // Writes size bytes 1, 2, 3, ... from the buffer's position and reports
                        // all of them read.
                        for (int i = 0; i < size; i++) {
                            buffer.put((byte) (i + 1));
                        }
                        return size;
                    }
                };
            }
        });
    }

    @Test
    public void pushRecordAndStopWithPhoneCamera() throws Exception {
        String stream = "j9phone" + System.currentTimeMillis();
        ActivityController<VideoLiveActivity> controller = open(1, 0, "rtmp://127.0.0.1:1935/live/" + stream);
        VideoLiveActivity activity = controller.get();
        TextView push = activity.findViewById(R.id.pushVideo);
        TextView voice = activity.findViewById(R.id.switch_rec_voice);
        TextView record = activity.findViewById(R.id.videoRecord);
        // Recording before any push is refused with a toast asking to start the live push first.
        record.performClick();
        assertEquals("请先开始直播", ShadowToast.getTextOfLatestToast());

        push.performClick();
        assertEquals("停止直播", push.getText().toString());
        // The audio mode can't be changed while pushing: a toast says so, and the label keeps its
        // video-only text.
        voice.performClick();
        assertEquals("推流过程不支持修改", ShadowToast.getTextOfLatestToast());
        assertEquals("纯视频", voice.getText().toString());
        // Feeds 1.1 s of frames into the push before recording starts.
        feedFrames(activity);

        record.performClick();
        assertEquals("开始录制视频...", ShadowToast.getTextOfLatestToast());
        feedFrames(activity);
        record.performClick();
        // Stopping the recording posts its saved-path toast to the main looper; idling runs it, so
        // the latest toast is that message.
        shadowOf(activity.getMainLooper()).idle();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("视频保存路径:" + UVCCameraHelper.ROOT_PATH + "CamLive/Videos/") && saved.endsWith(".mp4"));
        // substring(7) drops the 7-character prefix "视频保存路径:", which leaves the MP4 path.
        byte[] mp4 = Files.readAllBytes(new File(saved.substring(7)).toPath());
        // The MP4 must hold FRAME_TAG from index 9 on: 769 bytes, the last fixed encoder byte plus
        // the 768 frame bytes.
        assertTrue(new String(mp4, ISO_8859_1).contains(new String(FRAME_TAG, 9, 769, ISO_8859_1)));

        push.performClick();
        assertEquals("开始直播", push.getText().toString());
        // Closing the screen ends the push; recorded() then waits for the push thread before it
        // reads the file.
        controller.pause().stop().destroy();
        // Video tags must be the header and the fed frame; audio tags must start with their own
        // 4-byte header and carry the PCM ramp.
        assertMediaIs(AVC_HEADER, FRAME_TAG, recorded(stream, 9));
        assertMediaIs(new byte[]{(byte) 0xAF, 0, 0x12, 0x08}, PCM_TAG, recorded(stream, 8));
    }

    @Test
    public void noServerKeepsStartAndPortraitWithAudioOffPushesSwappedVideoOnly() throws Exception {
        // The push to port 1 fails: the toast starts with the failure prefix and the button keeps
        // its start label.
        ActivityController<VideoLiveActivity> controller = open(0, 0, "rtmp://127.0.0.1:1/live/x");
        TextView push = controller.get().findViewById(R.id.pushVideo);
        push.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("直播失败"));
        assertEquals("开始直播", push.getText().toString());
        controller.pause().stop().destroy();

        String stream = "j9portrait" + System.currentTimeMillis();
        controller = open(0, 0, "rtmp://127.0.0.1:1935/live/" + stream);
        VideoLiveActivity activity = controller.get();
        TextView voice = activity.findViewById(R.id.switch_rec_voice);
        // Switches audio off before pushing; the label changes now, and microphoneRead and the
        // empty audio tag list confirm the switch at the end.
        voice.performClick();
        assertEquals("音频输入", voice.getText().toString());
        // a start that fails (the stream is already published) keeps the portrait size for the next one
        RTMPMuxer other = new RTMPMuxer();
        // open returning 0 means the other publisher holds the stream name, so the screen's own
        // start must fail.
        assertEquals(0, other.open("rtmp://127.0.0.1:1935/live/" + stream, 16, 32));
        activity.findViewById(R.id.pushVideo).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("直播失败"));
        other.close();
        // Waits a second after the other publisher closes before the screen starts again.
        Thread.sleep(1000);
        activity.findViewById(R.id.pushVideo).performClick();
        feedFrames(activity);
        controller.pause().stop().destroy();
        // The 32x16 resolution reaches the encoder as 16 wide and 32 high under orientation 0.
        assertEquals(16, configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(32, configured.getInteger(MediaFormat.KEY_HEIGHT));
        assertFalse(microphoneRead);
        assertTrue(recorded(stream, 8).isEmpty());
        assertMediaIs(AVC_HEADER, FRAME_TAG, recorded(stream, 9));
    }

    @Test
    public void usbCameraBarsShowAndSetItsValuesAndItsFramesArePushed() throws Exception {
        // The UVC camera is one interface of USB class 14 (video) with no endpoints, in a single
        // configuration; the device is added to UsbManager with permission granted.
        UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbConfiguration conf = new UsbConfiguration(1, "uvc", 0x80, 250);
        conf.setInterfaces(new Parcelable[]{video});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/2", 0x534d, 0x2109, 239, 2, 1, "maker", "UVC Camera", "1.0",
                new UsbConfiguration[]{conf}, "sn", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "sn";
            }
        });
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        String stream = "j9usb" + System.currentTimeMillis();
        ActivityController<VideoLiveActivity> controller = open(0, 1, "rtmp://127.0.0.1:1935/live/" + stream);
        VideoLiveActivity activity = controller.get();
        // Runs the main-looper work queued during setup before the camera helper singleton is
        // used.
        shadowOf(activity.getMainLooper()).idle();
        UVCCameraHelper camera = UVCCameraHelper.getInstance();
        // Brightness is set to 70 before the bars read the camera; contrast keeps the camera's own
        // value, which the assert expects to be 50.
        camera.setModelValue(UVCCamera.PU_BRIGHTNESS, 70);
        // the bars take the camera's values 2.5 s after it connects
        for (long end = System.currentTimeMillis() + 5000; activity.mSeekContrast.getProgress() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals("70 50", activity.mSeekBrightness.getProgress() + " " + activity.mSeekContrast.getProgress());
        // Moving the contrast bar writes its value back to the camera.
        activity.mSeekContrast.setProgress(20);
        assertEquals(20, camera.getModelValue(UVCCamera.PU_CONTRAST));

        TextView push = activity.findViewById(R.id.pushVideo);
        push.performClick();
        assertEquals("停止直播", push.getText().toString());
        // the phone camera runs under the USB view; its frames must not reach the push
        feedFrames(activity);
        push.performClick();
        controller.pause().stop().destroy();
        // the stand-in's 32x16 grey bars (chroma 128) behind the fake encoder's IDR NAL header
        byte[] bars = FRAME_TAG.clone();
        for (int i = 10; i < bars.length; i++) {
            // Expected USB luma: column x = (i - 10) % 32 falls into 8 bands of 4 columns, each
            // with luma 235 - band * 31, so columns 0-3 give 235, columns 4-7 give 204 and columns
            // 28-31 give 235 - 217 = 18; chroma stays 128.
            bars[i] = (byte) (i < 522 ? 235 - (i - 10) % 32 / 4 * 31 : 128);
        }
        // Only these bars may follow the header, so a phone frame that reached the push would fail
        // the per-tag check.
        assertMediaIs(AVC_HEADER, bars, recorded(stream, 9));
    }

    /**
     * Builds and sets up the live screen from a settings DTO passed under "settingMessageDto":
     * orientation, video source and push URL come from the caller, with 32x16 at fps "[15, 30]".
     */
    private static ActivityController<VideoLiveActivity> open(int orientation, int stand, String url) {
        SettingMessageDto dto = new SettingMessageDto();
        dto.setVideoStand(stand);
        dto.setVideoOrientation(orientation);
        dto.setResolution(new Size(32, 16));
        dto.setVideoFps("[15, 30]");
        dto.setRtmpUrl(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoLiveActivity.class);
        intent.putExtra("settingMessageDto", dto);
        return Robolectric.buildActivity(VideoLiveActivity.class, intent).setup();
    }

    /** For 1.1 s, hands uniform 32x16 camera images to MCamera as its ImageReader does. */
    private static void feedFrames(VideoMoreLiveActivity activity) throws Exception {
        // Reaches the screen's private camera and uses it as the outer instance of MCamera's inner
        // PreviewProcess task; the task then runs on this thread once per image.
        Field field = VideoMoreLiveActivity.class.getDeclaredField("mCamera2");
        field.setAccessible(true);
        Constructor<?> process = Class.forName(MCamera.class.getName() + "$PreviewProcess")
                .getDeclaredConstructor(MCamera.class, Image.class);
        process.setAccessible(true);
        // Builds one 32x16 image every 20 ms: a Y plane of 512 bytes of 100 with row stride 32,
        // and U and V planes of 128 bytes of 60 and 200 with row stride 16, all with pixel stride
        // 1.
        for (long end = System.currentTimeMillis() + 1100; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Image image = new TestImage(32, 16, plane(filled(512, 100), 32, 1), plane(filled(128, 60), 16, 1),
                    plane(filled(128, (byte) 200), 16, 1));
            ((Runnable) process.newInstance(field.get(activity), image)).run();
        }
    }

    /**
     * Returns a freshly wrapped buffer on each call, so each image's planes start at position 0
     * and no two images share a plane.
     */
    private static ByteBuffer filled(int size, int value) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) value);
        return ByteBuffer.wrap(data);
    }

    /** The sequence header first, then only media and repeated headers (nginx repeats them), at least one media. */
    private static void assertMediaIs(byte[] header, byte[] media, List<byte[]> tags) {
        // On an empty list tags.get(0) throws, so a recording with no tag of this type fails here.
        assertArrayEquals(header, tags.get(0));
        boolean seen = false;
        for (byte[] tag : tags) {
            seen |= Arrays.equals(media, tag);
            assertTrue(Arrays.equals(media, tag) || Arrays.equals(header, tag));
        }
        assertTrue(seen);
    }

    /** The tags of one type (8 audio, 9 video) in nginx's recording of the stream. */
    private static List<byte[]> recorded(String stream, int type) throws Exception {
        // Joins every live thread named "rtmpPushThread", for up to 5 s each, so the push has
        // ended before the file is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("rtmpPushThread")) {
                thread.join(5000);
            }
        }
        byte[] flv = Files.readAllBytes(new File("/tmp/usbcamlive-rtmp/rec/" + stream + ".flv").toPath());
        List<byte[]> tags = new ArrayList<>();
        // Skips the 9-byte FLV header and the 4-byte first previous-tag size. Each tag has an
        // 11-byte header whose bytes 1-3 hold the big-endian data size, then the data, then a
        // 4-byte previous-tag size, hence the step of 15 + size. A trailing partial header ends
        // the loop.
        for (int p = 13; p + 11 <= flv.length; ) {
            int size = (flv[p + 1] & 255) << 16 | (flv[p + 2] & 255) << 8 | flv[p + 3] & 255;
            if (flv[p] == type) {
                tags.add(Arrays.copyOfRange(flv, p + 11, p + 11 + size));
            }
            p += 15 + size;
        }
        return tags;
    }
}

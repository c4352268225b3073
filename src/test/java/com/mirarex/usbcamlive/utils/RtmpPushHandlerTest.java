package com.mirarex.usbcamlive.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirarex.usbcamlive.frame.Frame;
import com.mirarex.usbcamlive.frame.GetFrame;
import com.mirarex.usbcamlive.list.MyLinkedList;
import com.torlaren.usbcamera.manager.UVCCameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frames queued through GetFrame and pushed by startRtmpPush to nginx-rtmp (.ci/start-rtmp.sh). */
@RunWith(RobolectricTestRunner.class)
public class RtmpPushHandlerTest {

    /**
     * Parameter sets with 4-byte start codes, as open passes them to writeVideoConfig.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, -50};

    private final List<String> messages = new ArrayList<>();
    /**
     * Bound to the main looper, so messages reach the list only once a test idles it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            messages.add(m.what + ":" + m.obj);
        }
    };

    @Test
    public void sendsFromFirstKeyFrameAndSavesSameTags() throws Exception {
        // A fresh stream name per run gives a fresh recording file on the server.
        String stream = "frames_" + System.currentTimeMillis();
        RtmpPushHandler push = open(stream, false);
        MyLinkedList<Frame> list = new MyLinkedList<>();
        GetFrame frames = new GetFrame(list);
        frames.setStartPushTime(1000000);
        frames.addAudioFrame(new byte[]{0x21, 0}, 0, 2, 1000000, 0);
        // Offset 1 skips the leading 9, so this P frame is the 6 bytes 0, 0, 0, 1, 0x41, 1.
        frames.addVideoFrame(new byte[]{9, 0, 0, 0, 1, 0x41, 1}, 1, 6, 1010000, false, 1);
        frames.addVideoFrame(new byte[]{0, 0, 0, 1, 0x65, 2}, 0, 6, 1040000, true, 1);
        frames.addAudioFrame(new byte[]{0x21, 3}, 0, 2, 1060000, 0);
        frames.addVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 4}, 0, 6, 1080000, false, 1);
        run(push, list);

        File copy = new File(push.getFlvPath());
        assertTrue(copy.getPath().startsWith(UVCCameraHelper.ROOT_PATH + "CamLive/Videos/"));
        // Byte 4 is the FLV flags byte; 5 marks audio and video.
        assertEquals(5, Files.readAllBytes(copy.toPath())[4]);
        List<String> tags = FlvTags.read(copy);
        // The saved copy must hold the same audio and video tags the server recorded.
        assertEquals(tags, FlvTags.read(new File("/tmp/usbcamlive-rtmp/rec/" + stream + ".flv")));
        // After the two config tags only the key frame, the audio frame after it and the last P
        // frame remain; the audio and P frames queued before the first key frame are absent.
        assertEquals(Arrays.asList(video(0x17, 0x65, 2), FlvTags.tag(8, new byte[]{(byte) 0xAF, 1, 0x21, 3}),
                video(0x27, 0x41, 4)), tags.subList(2, tags.size()));
    }

    @Test
    public void videoOnlyWhenHaveAudio() throws Exception {
        String stream = "vonly_" + System.currentTimeMillis();
        // With haveAudio true, open writes no audio config.
        RtmpPushHandler push = open(stream, true);
        MyLinkedList<Frame> list = new MyLinkedList<>();
        GetFrame frames = new GetFrame(list);
        frames.addVideoFrame(new byte[]{0, 0, 0, 1, 0x65, 1}, 0, 6, 0, true, 1);
        frames.addVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 2}, 0, 6, 40000, false, 1);
        run(push, list);

        File copy = new File(push.getFlvPath());
        // Flags 1 mark video only.
        assertEquals(1, Files.readAllBytes(copy.toPath())[4]);
        List<String> tags = FlvTags.read(copy);
        assertEquals(tags, FlvTags.read(new File("/tmp/usbcamlive-rtmp/rec/" + stream + ".flv")));
        // One config tag, then the two frames.
        assertEquals(Arrays.asList(video(0x17, 0x65, 1), video(0x27, 0x41, 2)), tags.subList(1, tags.size()));
    }

    @Test
    public void stopBeforeThePushThreadWaitsEndsIt() throws Exception {
        RtmpPushHandler push = open("stop_" + System.currentTimeMillis(), false);
        // The stop and a wake-up both come before the push thread exists; the thread must still
        // end within 3 seconds on an empty list.
        push.stopRtmpPush();
        push.frameAvailableSoon();
        Thread t = start(push, new MyLinkedList<Frame>());
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    public void writeFailureReachesHandler() throws Exception {
        RtmpPushHandler push = open("fail_" + System.currentTimeMillis(), false);
        MyLinkedList<Frame> list = new MyLinkedList<>();
        GetFrame frames = new GetFrame(list);
        // nginx-rtmp drops a connection that sends a message over its 1 MB max_message
        frames.addVideoFrame(new byte[2 << 20], 0, 2 << 20, 0, true, 1);
        Thread t = start(push, list);
        // Keeps queuing small frames and waking the thread, at most 499 times with 20 ms waits,
        // until the push thread dies.
        for (int i = 1; t.isAlive() && i < 500; i++) {
            frames.addVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 2}, 0, 6, i * 40000, false, 1);
            push.frameAvailableSoon();
            t.join(20);
        }
        // Delivers what the push thread posted before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        // Exactly one message, with what 3; either of two error values is accepted.
        assertTrue(messages.get(0), messages.get(0).equals("3:-20") || messages.get(0).equals("3:-14"));
    }

    private RtmpPushHandler open(String stream, boolean haveAudio) {
        RtmpPushHandler push = new RtmpPushHandler();
        // initRtmpMuxer must return 0; the stream is published at live/<stream> with a 640 x 480
        // size.
        assertEquals(0, push.initRtmpMuxer(handler, "rtmp://127.0.0.1:1935/live/" + stream, 640, 480, System.nanoTime(), haveAudio, true));
        push.writeVideoConfig(SPS, SPS.length, PPS, PPS.length, null, 0);
        if (!haveAudio) {
            push.writeAudioConfig(new byte[]{0x12, 0x10}, 2);
        }
        return push;
    }

    /**
     * A daemon thread, so a push thread that never ends cannot keep the test JVM running.
     */
    private static Thread start(RtmpPushHandler push, List<Frame> list) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // A new lock per call; the test touches the list without it.
                push.startRtmpPush(list, new ReentrantLock());
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Pushes until the list is empty, then stops the push and waits for it to close. */
    private static void run(RtmpPushHandler push, List<Frame> list) throws InterruptedException {
        Thread t = start(push, list);
        // Polls every 10 ms, with no timeout, until the push thread has taken every frame.
        while (!list.isEmpty()) {
            Thread.sleep(10);
        }
        push.stopRtmpPush();
        // Wakes the push thread every 50 ms until it has ended after the stop.
        while (t.isAlive()) {
            push.frameAvailableSoon();
            t.join(50);
        }
    }

    /**
     * Expected video tag: head byte, packet type 1, zero composition time, then the NAL with its
     * 4-byte start code replaced by a 4-byte length of 2.
     */
    private static String video(int head, int nal, int n) {
        return FlvTags.tag(9, new byte[]{(byte) head, 1, 0, 0, 0, 0, 0, 0, 2, (byte) nal, (byte) n});
    }
}

/*
 * Checks how H264EncodeConsumer splits encoder output between its listener and its MP4 muxer,
 * using a fake AVC encoder registered with Robolectric's ShadowMediaCodec. The fake writes one
 * Annex-B NAL per input, with frame 2 as the IDR, and puts SPS and PPS on the configured format.
 * The test feeds four 4x2 frames one at a time, waiting for each listener callback. It then stops
 * the consumer and releases the muxer before reading the file.
 */
package com.torlaren.usbcamera.encoder;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class H264EncodeConsumerTest {
    @Test
    public void muxerTakesFramesFromFirstKeyFrameOnWhilePushGetsAll() throws Exception {
        // the encoder outputs P, P, IDR, P (NAL types 1, 1, 5, 1) followed by the frame number
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            // Counts encoded frames; the third (n == 2) gets NAL header 0x65, the rest 0x41.
            int n;

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[]{0, 0, 0, 1, (byte) (n == 2 ? 0x65 : 0x41), (byte) n++});
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // SPS and PPS put on the configured format as csd-0 and csd-1.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x0a}));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce}));
            }
        }));
        File file = File.createTempFile("gate", ".mp4");
        Mp4MediaMuxer muxer = new Mp4MediaMuxer(file.getPath(), 0, true, 0);
        BlockingQueue<Boolean> pushed = new LinkedBlockingQueue<>();
        H264EncodeConsumer consumer = new H264EncodeConsumer(0, 4, 2);
        consumer.setOnH264EncodeResultListener(new H264EncodeConsumer.OnH264EncodeResultListener() {
            @Override
            public void onEncodeResultVideoConfig(byte[] sps, int spsLen, byte[] pps, int ppsLen, byte[] sei, int seiLen) {
            }

            @Override
            public void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame) {
                pushed.add(isKeyFrame);
            }
        });
        consumer.setMuxer(muxer);
        consumer.start();
        boolean[] keys = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // 12 bytes is 4 x 2 x 1.5, one 4:2:0 frame of that size.
            consumer.setRawYuv(new byte[12], 4, 2);
            // Waits up to 5 s for this frame's callback before feeding the next; a timeout gives
            // null, and unboxing it fails the test.
            keys[i] = pushed.poll(5, TimeUnit.SECONDS);
        }
        // The consumer is stopped and joined before the muxer is released, so its thread has
        // finished writing first.
        consumer.exit();
        consumer.join();
        muxer.release();
        // The listener sees every frame with its key flag, including the two P frames before the
        // IDR.
        assertArrayEquals(new boolean[]{false, false, true, false}, keys);
        // Robolectric's MediaMuxer writes the samples one after another
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 2, 0, 0, 0, 1, 0x41, 3}, Files.readAllBytes(file.toPath()));
    }
}

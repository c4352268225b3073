/*
 * Encodes camera frames to H.264 on its own thread. setRawYuv keeps only the newest frame, so a
 * slow encoder drops frames rather than queueing them. Each frame is turned from NV21 into NV12
 * directly in the codec's input buffer. Drained output goes to the listener while needToPush is
 * set, and to the current Mp4MediaMuxer once a key frame has been accepted. SPS and PPS are read
 * from each new output format and sent at once. exit() sets the flag and also wakes the waiting
 * thread, so run() can release the codec.
 */
package com.torlaren.usbcamera.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264编码线程：取最新的一帧NV21，转成NV12送入编码器；编码结果回调给推流，
 * 录制时同时写入Mp4MediaMuxer（从关键帧开始）。
 */
public class H264EncodeConsumer extends Thread {
    private static final String TAG = "H264EncodeConsumer";
    private static final boolean DEBUG = false;
    private static final String MIME_TYPE = "video/avc";
    private static final int TIMEOUT_USEC = 10000;

    // 当前混合器是否已写入关键帧
    public static boolean haveWriteKeyFrame;

    private final long startTimeUs;
    private final int mWidth;
    private final int mHeight;
    private int mFrameRate = 30;
    private OnH264EncodeResultListener listener;
    private volatile Mp4MediaMuxer mMuxer;
    private volatile boolean needToPush = true;
    private volatile boolean isExit;
    private MediaCodec mMediaCodec;
    private MediaFormat mOutputFormat;
    private byte[] mSps;
    private byte[] mPps;

    // 等待编码的最新一帧
    private final Object mFrameLock = new Object();
    /**
     * mFrame and mFrameSize are touched only under mFrameLock; mFrameSize is the luma byte count,
     * width*height.
     */
    private byte[] mFrame;
    private int mFrameSize;

    public H264EncodeConsumer(long startTimeUs, int width, int height) {
        super("H264EncodeConsumer");
        this.startTimeUs = startTimeUs;
        this.mWidth = width;
        this.mHeight = height;
    }

    public void setFrameRate(int fps) {
        mFrameRate = fps;
    }

    public void setOnH264EncodeResultListener(OnH264EncodeResultListener listener) {
        this.listener = listener;
    }

    public void setMuxer(Mp4MediaMuxer muxer) {
        // 新的录制文件从下一个关键帧开始写
        if (muxer != null) {
            // haveWriteKeyFrame is static, so this reset affects every instance; setMuxer(null)
            // leaves it as it is.
            haveWriteKeyFrame = false;
        }
        mMuxer = muxer;
    }

    public void setRawYuv(byte[] nv21, int width, int height) {
        synchronized (mFrameLock) {
            // The array is stored, not copied, and it replaces any frame the encoder has not yet
            // taken.
            mFrame = nv21;
            mFrameSize = width * height;
            mFrameLock.notify();
        }
    }

    public void setNeedToPush(boolean needToPush) {
        this.needToPush = needToPush;
    }

    public void sendVideoConfig() {
        if (mSps != null) {
            // Does nothing until the first output format has filled mSps and mPps; the SEI
            // arguments are always null and 0.
            listener.onEncodeResultVideoConfig(mSps, mSps.length, mPps, mPps.length, null, 0);
        }
    }

    public void exit() {
        isExit = true;
        synchronized (mFrameLock) {
            mFrameLock.notify();
        }
    }

    @Override
    public void run() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // The bit rate is three times the pixel count, so 1280×720 gives 2,764,800 bps; an
            // I-frame interval of 1 asks for a key frame each second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
        } catch (IOException e) {
            Log.e(TAG, "无法创建H264编码器", e);
            return;
        }
        while (!isExit) {
            byte[] frame;
            int ySize;
            synchronized (mFrameLock) {
                if (mFrame == null) {
                    try {
                        // A notify from setRawYuv or exit() ends the wait, and continue then
                        // re-checks isExit. An interrupt breaks out of the loop, so the codec is
                        // still released.
                        mFrameLock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                frame = mFrame;
                ySize = mFrameSize;
                // Clearing the slot under the lock lets encoding run outside it, so setRawYuv
                // never waits on the codec.
                mFrame = null;
            }
            encode(frame, ySize);
        }
        mMediaCodec.stop();
        mMediaCodec.release();
        if (DEBUG) Log.i(TAG, "H264编码线程结束");
    }

    private void encode(byte[] nv21, int ySize) {
        int inIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        // If no input buffer frees up within TIMEOUT_USEC, the frame is dropped, but pending
        // output is still drained below.
        if (inIndex >= 0) {
            ByteBuffer input = mMediaCodec.getInputBuffer(inIndex);
            input.clear();
            // NV21（VU交错）转NV12（UV交错）
            input.put(nv21, 0, ySize);
            // For 640×480, ySize is 307200 and chroma runs from 307200 to 460800, with each V,U
            // pair written as U,V; nv21 must hold at least ySize*3/2 bytes.
            for (int i = ySize; i < ySize * 3 / 2; i += 2) {
                input.put(nv21[i + 1]);
                input.put(nv21[i]);
            }
            mMediaCodec.queueInputBuffer(inIndex, 0, ySize * 3 / 2, System.nanoTime() / 1000 - startTimeUs, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        while ((outIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutputFormat = mMediaCodec.getOutputFormat();
                mSps = csd(mOutputFormat, "csd-0");
                mPps = csd(mOutputFormat, "csd-1");
                // The config is sent as soon as it is known, before any frame encoded with this
                // format reaches the listener.
                sendVideoConfig();
            } else if (outIndex >= 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(outIndex);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] data = new byte[info.size];
                    // For 00 00 00 01 65, data[2] is 0, so byte 4 is read and 0x65 & 0x1f = 5;
                    // with a three-byte start code, byte 3 holds the NAL header.
                    output.get(data);
                    // 编码器标记的关键帧，或首个NALU为IDR（类型5）
                    boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            || (data[data[2] == 1 ? 3 : 4] & 0x1f) == 5;
                    // 取出时打时间戳：晚于已回调的配置，且与音频帧按加入推流队列的顺序递增
                    info.presentationTimeUs = System.nanoTime() / 1000;
                    if (needToPush) {
                        listener.onEncodeResultVideo(data, 0, data.length, info.presentationTimeUs, isKeyFrame);
                    }
                    Mp4MediaMuxer muxer = mMuxer;
                    // Only a key frame may open a file. pumpStream returns false while the muxer
                    // still waits for its tracks or is past its duration, so haveWriteKeyFrame
                    // stays false and the next key frame tries again.
                    if (muxer != null && (haveWriteKeyFrame || isKeyFrame)) {
                        muxer.addTrack(mOutputFormat, true);
                        if (muxer.pumpStream(output, info, true)) {
                            haveWriteKeyFrame = true;
                        }
                    }
                }
                mMediaCodec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    private static byte[] csd(MediaFormat format, String key) {
        // Reading through duplicate() leaves the position of the format's own buffer untouched, so
        // the codec data can be read again later.
        ByteBuffer buffer = format.getByteBuffer(key).duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    public interface OnH264EncodeResultListener {
        void onEncodeResultVideoConfig(byte[] sps, int spsLen, byte[] pps, int ppsLen, byte[] sei, int seiLen);
        void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame);
    }
}

/*
 * Records microphone PCM with AudioRecord and encodes it to AAC-LC with MediaCodec on its own
 * thread until exit() is called. The setters must run before start(), because run() reads the
 * sample rate, channel, format and bit rate only once. Before recording begins, sendAudioConfig()
 * hands the listener a two-byte AudioSpecificConfig. After that, each encoded frame goes to the
 * listener while needToPush is set, and to the current Mp4MediaMuxer while one is set. setMuxer
 * and setNeedToPush may change during encoding, so those fields are volatile.
 */
package com.torlaren.usbcamera.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC编码线程：从麦克风采集PCM送入AAC编码器；编码结果回调给推流，录制时同时写入Mp4MediaMuxer。
 */
public class AACEncodeConsumer extends Thread {
    private static final String TAG = "AACEncodeConsumer";
    private static final boolean DEBUG = false;
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int TIMEOUT_USEC = 10000;
    // AudioSpecificConfig的采样率序号表
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    /**
     * Subtracted from System.nanoTime()/1000 when input is queued, so the encoder sees
     * microseconds since this origin.
     */
    private final long startTimeUs;
    private int bitRate = 128000;
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private OnAACEncodeResultListener listener;
    /**
     * Read once into a local for each frame, so a concurrent setMuxer cannot swap the muxer
     * between addTrack and pumpStream.
     */
    private volatile Mp4MediaMuxer mMuxer;
    private volatile boolean needToPush = true;
    private volatile boolean isExit;
    private MediaFormat mOutputFormat;

    public AACEncodeConsumer(long startTimeUs) {
        super("AACEncodeConsumer");
        this.startTimeUs = startTimeUs;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setOnAACEncodeResultListener(OnAACEncodeResultListener listener) {
        this.listener = listener;
    }

    public void setMuxer(Mp4MediaMuxer muxer) {
        mMuxer = muxer;
    }

    public void setNeedToPush(boolean needToPush) {
        this.needToPush = needToPush;
    }

    /**
     * AudioSpecificConfig：5位对象类型（AAC LC=2）、4位采样率序号、4位声道数。
     */
    public void sendAudioConfig() {
        // sampleRate must be one of the SAMPLE_RATES entries, and the index is its position in the
        // table. For 44100 mono the index is 4, so byte 0 is 2<<3 | 4>>1 = 0x12 and byte 1 is
        // (4&1)<<7 | 1<<3 = 0x08.
        int index = 0;
        while (SAMPLE_RATES[index] != sampleRate) {
            index++;
        }
        byte[] asc = {(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | getChannelCount() << 3)};
        listener.onEncodeResultAudioConfig(asc, asc.length);
    }

    public void exit() {
        isExit = true;
    }

    /**
     * Any configuration other than CHANNEL_IN_STEREO counts as one channel; the same count feeds
     * both the encoder format and the AudioSpecificConfig.
     */
    private int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // The recorder gets twice the minimum buffer, while KEY_MAX_INPUT_SIZE and each read stay
        // at the minimum, so one read fits one input buffer.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize * 2);
        MediaCodec mediaCodec;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, getChannelCount());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (IOException e) {
            Log.e(TAG, "无法创建AAC编码器", e);
            // The recorder was created but never started; it is released and the thread ends
            // without sending any config.
            audioRecord.release();
            return;
        }
        // The config is sent before recording starts, so the listener has it ahead of the first
        // audio frame.
        sendAudioConfig();
        audioRecord.startRecording();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!isExit) {
            int inIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inIndex >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(inIndex);
                input.clear();
                int length = audioRecord.read(input, Math.min(input.remaining(), bufferSize));
                // A negative read result is an AudioRecord error code; it is queued as an empty
                // buffer so the input slot still goes back to the codec.
                mediaCodec.queueInputBuffer(inIndex, 0, Math.max(length, 0), System.nanoTime() / 1000 - startTimeUs, 0);
            }
            int outIndex;
            while ((outIndex = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Kept for the muxer's addTrack, which needs the format that carries the codec
                    // data.
                    mOutputFormat = mediaCodec.getOutputFormat();
                } else if (outIndex >= 0) {
                    ByteBuffer output = mediaCodec.getOutputBuffer(outIndex);
                    // Codec-config buffers are skipped: the listener already has the
                    // AudioSpecificConfig, and the muxer takes it from mOutputFormat.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        byte[] data = new byte[info.size];
                        output.get(data);
                        // 取出时打时间戳，与视频帧同一时钟
                        info.presentationTimeUs = System.nanoTime() / 1000;
                        if (needToPush) {
                            listener.onEncodeResultAudio(data, 0, data.length, info.presentationTimeUs);
                        }
                        Mp4MediaMuxer muxer = mMuxer;
                        if (muxer != null) {
                            // Called on every frame; the muxer adds the audio track once and
                            // ignores later calls.
                            muxer.addTrack(mOutputFormat, false);
                            muxer.pumpStream(output, info, false);
                        }
                    }
                    mediaCodec.releaseOutputBuffer(outIndex, false);
                }
            }
        }
        // Teardown runs on this thread once exit() ends the loop, stopping capture before the
        // codec.
        audioRecord.stop();
        audioRecord.release();
        mediaCodec.stop();
        mediaCodec.release();
        if (DEBUG) Log.i(TAG, "AAC编码线程结束");
    }

    public interface OnAACEncodeResultListener {
        void onEncodeResultAudioConfig(byte[] data, int length);
        void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp);
    }
}

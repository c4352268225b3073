/*
 * Wraps MediaMuxer so the two encoder threads can add tracks and write samples through
 * synchronized methods. Writing begins once the video track has been added, plus the audio track
 * unless audio is off. Samples that arrive earlier are refused with false. If the file cannot be
 * created, addTrack and release return at once and pumpStream returns false.
 */
package com.torlaren.usbcamera.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MP4封装：视频轨和（未关闭声音时）音频轨都加入后开始写入，时间戳相对startTimeUs；durationMs为0不限时长。
 */
public class Mp4MediaMuxer {
    private static final String TAG = "Mp4MediaMuxer";
    private static final boolean DEBUG = false;

    private MediaMuxer mMuxer;
    private final long durationMs;
    private final boolean isAudioClose;
    private final long startTimeUs;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean isStarted;

    public Mp4MediaMuxer(String path, long durationMs, boolean isAudioClose, long startTimeUs) {
        this.durationMs = durationMs;
        this.isAudioClose = isAudioClose;
        this.startTimeUs = startTimeUs;
        try {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "无法创建MP4文件：" + path, e);
        }
    }

    /**
     * 加入编码器的输出格式，每种轨道只加一次；所需轨道齐全后开始封装。
     */
    public synchronized void addTrack(MediaFormat format, boolean isVideo) {
        // A started MediaMuxer takes no new tracks, so later calls return here.
        if (mMuxer == null || isStarted) {
            return;
        }
        if (isVideo && videoTrack < 0) {
            videoTrack = mMuxer.addTrack(format);
        } else if (!isVideo && audioTrack < 0) {
            audioTrack = mMuxer.addTrack(format);
        }
        if (videoTrack >= 0 && (isAudioClose || audioTrack >= 0)) {
            mMuxer.start();
            isStarted = true;
            if (DEBUG) Log.i(TAG, "开始封装MP4");
        }
    }

    /**
     * 写入一帧编码数据（时间戳为绝对微秒），返回是否已写入。
     */
    public synchronized boolean pumpStream(ByteBuffer data, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        // Timestamps become relative to startTimeUs. With durationMs 60000, any sample past
        // 60,000,000 µs of relative time is refused.
        long ptsUs = bufferInfo.presentationTimeUs - startTimeUs;
        if (!isStarted || (durationMs > 0 && ptsUs > durationMs * 1000)) {
            return false;
        }
        // A new BufferInfo carries the relative time, so the caller's info keeps its absolute
        // timestamp.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(bufferInfo.offset, bufferInfo.size, ptsUs, bufferInfo.flags);
        mMuxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
        return true;
    }

    public synchronized void release() {
        if (mMuxer == null) {
            return;
        }
        // stop() is valid only after start(); setting mMuxer to null makes a second release a
        // no-op.
        if (isStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
        mMuxer = null;
        isStarted = false;
    }
}

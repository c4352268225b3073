/*
 * Mutable record of one encoded audio or video payload. data holds the bytes, and offset and
 * length mark the part to send.
 */
package com.mirarex.usbcamlive.frame;

/**
 * 一帧待推送的编码数据
 */
public class Frame {
    public byte[] data;
    public int offset;
    public int length;
    // 相对推流开始的毫秒数
    public long timestamp;
    // 0 音频，1 视频
    public int type;
    // 是否关键帧
    public boolean isKeyFrame;

    public Frame(byte[] data, int offset, int length, long timestamp, int type, boolean isKeyFrame) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.timestamp = timestamp;
        this.type = type;
        this.isKeyFrame = isKeyFrame;
    }
}

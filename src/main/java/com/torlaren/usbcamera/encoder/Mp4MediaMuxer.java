package com.torlaren.usbcamera.encoder;

// TODO(#6)
public class Mp4MediaMuxer {
    public Mp4MediaMuxer(String path, long durationMs, boolean isAudioClose, long startTimeUs) {}
    public void release() {}
}

package com.torlaren.usbcamera.encoder;

// TODO(#6)
public class H264EncodeConsumer extends Thread {
    public static boolean haveWriteKeyFrame;
    public H264EncodeConsumer(long startTimeUs, int width, int height) {}
    public void setFrameRate(int fps) {}
    public void setOnH264EncodeResultListener(OnH264EncodeResultListener listener) {}
    public void setTmpuMuxer(Mp4MediaMuxer muxer) {}
    public void setRawYuv(byte[] nv21, int width, int height) {}
    public void setNeedToPush(boolean needToPush) {}
    public void sendVideoConfig() {}
    public void exit() {}
    public interface OnH264EncodeResultListener {
        void onEncodeResultVideoConfig(byte[] sps, int spsLen, byte[] pps, int ppsLen, byte[] sei, int seiLen);
        void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame);
    }
}

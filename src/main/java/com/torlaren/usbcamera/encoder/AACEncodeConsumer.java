package com.torlaren.usbcamera.encoder;

// TODO(#6)
public class AACEncodeConsumer extends Thread {
    public AACEncodeConsumer(long startTimeUs) {}
    public void setBitRate(int bitRate) {}
    public void setSampleRate(int sampleRate) {}
    public void setChannelConfig(int channelConfig) {}
    public void setAudioFormat(int audioFormat) {}
    public void setOnAACEncodeResultListener(OnAACEncodeResultListener listener) {}
    public void setTmpuMuxer(Mp4MediaMuxer muxer) {}
    public void setNeedToPush(boolean needToPush) {}
    public void sendAudioConfig() {}
    public void exit() {}
    public interface OnAACEncodeResultListener {
        void onEncodeResultAudioConfig(byte[] data, int length);
        void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp);
    }
}

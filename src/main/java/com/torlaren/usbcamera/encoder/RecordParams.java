/*
 * Plain holder of recording settings with no checks; fields start as a null path, duration 0 and
 * both flags false.
 */
package com.torlaren.usbcamera.encoder;

/**
 * 录制参数：保存路径、时长（分钟，0为不限）、是否关闭声音、是否支持叠加。
 */
public class RecordParams {

    private String recordPath;
    /**
     * Mp4MediaMuxer takes milliseconds, so a value of 5 here corresponds to 300000 there.
     */
    private int recordDuration;
    private boolean voiceClose;
    private boolean supportOverlay;

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public int getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }

    public boolean isVoiceClose() {
        return voiceClose;
    }

    public void setVoiceClose(boolean voiceClose) {
        this.voiceClose = voiceClose;
    }

    public boolean isSupportOverlay() {
        return supportOverlay;
    }

    public void setSupportOverlay(boolean supportOverlay) {
        this.supportOverlay = supportOverlay;
    }
}

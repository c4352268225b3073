/*
 * Serializable holder for one push's settings. The setting screens fill it, and it travels as an
 * Intent extra to the push screens, which read the fields back. Width and height are plain ints so
 * the object serializes, and getResolution builds a fresh Size on every call.
 */
package com.mirarex.usbcamlive.dto;

import android.util.Size;

import java.io.Serializable;

/**
 * 推流设置，由设置界面通过Intent传给直播界面。分辨率按宽高保存（android.util.Size不可序列化）。
 */
public class SettingMessageDto implements Serializable {

    /**
     * A fixed version id keeps serialized copies readable after fields change.
     */
    private static final long serialVersionUID = 1L;

    // 视频来源：0 手机摄像头，1 USB摄像头
    private int videoStand;
    // 屏幕方向：0 竖屏，1 横屏
    private int videoOrientation;
    private int width;
    private int height;
    // 帧率范围文本，如"[15, 30]"
    private String videoFps;
    private String rtmpUrl;
    private boolean saveFlv;
    // 系统相机id："0" 后置，"1" 前置
    private String systemCameraId = "0";
    /**
     * Path of the local file that VideoFolderPlayActivity shows and pushes.
     */
    private String videoFile;

    public int getVideoStand() {
        return videoStand;
    }

    public void setVideoStand(int videoStand) {
        this.videoStand = videoStand;
    }

    public int getVideoOrientation() {
        return videoOrientation;
    }

    public void setVideoOrientation(int videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    /**
     * A new Size on each call; an object whose resolution was never set gives 0x0.
     */
    public Size getResolution() {
        return new Size(width, height);
    }

    public void setResolution(Size resolution) {
        this.width = resolution.getWidth();
        this.height = resolution.getHeight();
    }

    public String getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(String videoFps) {
        this.videoFps = videoFps;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public boolean getSaveFlv() {
        return saveFlv;
    }

    public void setSaveFlv(boolean saveFlv) {
        this.saveFlv = saveFlv;
    }

    public String getSystemCameraId() {
        return systemCameraId;
    }

    public void setSystemCameraId(String systemCameraId) {
        this.systemCameraId = systemCameraId;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }
}

package com.mirarex.usbcamlive.opengl.fborecorder.video.process;

import android.opengl.EGLContext;

import com.mirarex.usbcamlive.utils.MediaHandler;

// TODO(#7)
public class MediaVideoManager {
    public void init(Config config) {}
    public void setEncodeResultListener(MediaHandler.OnEncodeResultListener listener) {}
    public void setHaveAudio(boolean haveAudio) {}
    public void setPushState(boolean push) {}
    public void start(boolean record) {}
    public void stop() {}
    public void updateFrame() {}
    public void startRtmpPush() {}
    public void stopRtmpPush() {}
    public void startRecordVideo() {}
    public void stopRecordVideo() {}
    public boolean isCoding() { return false; }
    public boolean isPushing() { return false; }
    public boolean getRecordVideoState() { return false; }
    public void destroy() {}

    public static class Config {
        public void setEglContext(EGLContext eglContext) {}
        public void setInputTexId(int inputTexId) {}
        public void setVideoWidth(int videoWidth) {}
        public void setVideoHeight(int videoHeight) {}
        public void setFps(int fps) {}
        public void setVideoRotate(int videoRotate) {}
        public void setVideoFileDir(String videoFileDir) {}
    }
}

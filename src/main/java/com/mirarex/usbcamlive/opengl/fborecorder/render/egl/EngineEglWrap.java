package com.mirarex.usbcamlive.opengl.fborecorder.render.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

// TODO(#7)
public class EngineEglWrap {
    public EngineEglWrap(EGLContext sharedContext) {}
    public void createScene(String name, SurfaceTexture surface) {}
    public boolean activeScene(String name) { return false; }
    public void swapScene(String name) {}
    public EGLContext getEglContext() { return null; }
    public void destroy() {}
}

/*
 * Sets up EGL on the default display with an RGBA8888, GLES 2 config that MediaCodec can record
 * from. The context shares objects with the given context. Window surfaces are kept in a map by
 * name: a caller makes one current with activeScene, draws, optionally stamps a time, then swaps
 * it. EGL binds a context per thread, so drawing must follow activeScene on that same thread.
 * destroy detaches the context, destroys every surface, then the context.
 */
package com.mirarex.usbcamlive.opengl.fborecorder.render.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个EGL上下文(可与另一个上下文共享纹理)及其上按名字管理的窗口场景
 */
public class EngineEglWrap {
    private static final String TAG = "EngineEglWrap";
    private static final boolean DEBUG = false;

    // EGL_RECORDABLE_ANDROID: 窗口可作为MediaCodec的输入Surface
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private final Map<String, EGLSurface> mScenes = new HashMap<>();

    public EngineEglWrap(EGLContext sharedContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers in slots 0 and 1.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize失败：" + EGL14.eglGetError());
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config and uses that one.
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
        mEglConfig = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mEglContext == null || mEglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglCreateContext失败：" + EGL14.eglGetError());
        }
    }

    /**
     * @param surface SurfaceTexture 或 Surface(例如编码器的输入Surface)
     */
    public void createScene(String name, Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        // EGL_NONE alone requests a window surface with default settings.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, attribs, 0);
        if (DEBUG) Log.v(TAG, "createScene:" + name + " " + eglSurface);
        mScenes.put(name, eglSurface);
    }

    public boolean activeScene(String name) {
        EGLSurface eglSurface = mScenes.get(name);
        // Returns false both for an unknown name and when eglMakeCurrent fails; callers should
        // skip drawing on false.
        return eglSurface != null && EGL14.eglMakeCurrent(mEglDisplay, eglSurface, eglSurface, mEglContext);
    }

    public void swapScene(String name) {
        EGLSurface eglSurface = mScenes.get(name);
        if (eglSurface != null) {
            // On a MediaCodec input surface, swapping submits the drawn frame to the encoder.
            EGL14.eglSwapBuffers(mEglDisplay, eglSurface);
        }
    }

    /**
     * 设置下一次swapScene送出画面的时间戳(纳秒)，编码器以它为帧时间
     */
    public void setPresentationTime(String name, long nsecs) {
        EGLSurface eglSurface = mScenes.get(name);
        if (eglSurface != null) {
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, eglSurface, nsecs);
        }
    }

    public EGLContext getEglContext() {
        return mEglContext;
    }

    public void destroy() {
        // Releasing the current binding first lets the surfaces and context be destroyed at once,
        // not deferred while current.
        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        for (EGLSurface eglSurface : mScenes.values()) {
            EGL14.eglDestroySurface(mEglDisplay, eglSurface);
        }
        mScenes.clear();
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
    }
}

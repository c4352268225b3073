package com.mirarex.usbcamlive.opengl.fborecorder.views;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * 监听TextureView的SurfaceTexture，供渲染线程在其上创建EGL场景
 */
public class TextureViewSceneHandle implements TextureView.SurfaceTextureListener {
    // 渲染线程读取，主线程写入
    private volatile SurfaceTexture mSurfaceTexture;
    private volatile int mWidth;
    private volatile int mHeight;
    private OnSurfaceTextureAvailable mListener;

    public void init(TextureView textureView) {
        textureView.setSurfaceTextureListener(this);
    }

    public boolean isEffective() {
        return mSurfaceTexture != null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public int getTextureViewWidth() {
        return mWidth;
    }

    public int getTextureViewHeight() {
        return mHeight;
    }

    public void setSurfaceTextureListener(OnSurfaceTextureAvailable listener) {
        mListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mWidth = width;
        mHeight = height;
        mSurfaceTexture = surface;
        if (mListener != null) {
            mListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        // 返回false时由使用者释放SurfaceTexture
        return mListener == null || mListener.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface OnSurfaceTextureAvailable {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        boolean onSurfaceTextureDestroyed(SurfaceTexture surface);
    }
}

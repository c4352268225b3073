package com.mirarex.usbcamlive.opengl.fborecorder.views;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

// TODO(#7)
public class TextureViewSceneHandle {
    public void init(TextureView textureView) {}
    public boolean isEffective() { return false; }
    public SurfaceTexture getSurfaceTexture() { return null; }
    public int getTextureViewWidth() { return 0; }
    public int getTextureViewHeight() { return 0; }
    public void setSurfaceTextureListener(OnSurfaceTextureAvailable listener) {}

    public interface OnSurfaceTextureAvailable {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);
        boolean onSurfaceTextureDestroyed(SurfaceTexture surface);
    }
}

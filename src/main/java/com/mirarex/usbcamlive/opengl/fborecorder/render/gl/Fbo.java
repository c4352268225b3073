/*
 * create must run on a thread with a current GLES context. It makes an RGBA texture of the given
 * size, attaches it as colour attachment 0 of a new framebuffer, and leaves both unbound. bind
 * sends drawing into it with a matching viewport and clears it. unbind returns drawing to the
 * default framebuffer, whose viewport the caller must set again.
 */
package com.mirarex.usbcamlive.opengl.fborecorder.render.gl;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * 离屏帧缓冲：画面先合成到它的RGBA纹理，再由TextureNode显示或送编码器
 */
public class Fbo {
    private final int mFramebufferId;
    private final int mTextureId;
    private final int mWidth;
    private final int mHeight;
    private final int mClearColor;

    private Fbo(int framebufferId, int textureId, int width, int height, int clearColor) {
        mFramebufferId = framebufferId;
        mTextureId = textureId;
        mWidth = width;
        mHeight = height;
        mClearColor = clearColor;
    }

    /**
     * @param clearColor 每次bind时清屏的ARGB颜色，0为透明黑
     */
    public static Fbo create(int width, int height, int clearColor) {
        int[] ids = new int[1];
        // glTexImage2D below targets whichever texture is bound, so this relies on genTextures
        // leaving ids[0] bound.
        TextureNode.genTextures(ids);
        int textureId = ids[0];
        // Null data only reserves storage; the contents are undefined until the first bind clears
        // them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new Fbo(ids[0], textureId, width, height, clearColor);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        // The ARGB int is split per channel and scaled to 0..1; for example, 0xFF000000 gives
        // opaque black.
        GLES20.glClearColor(Color.red(mClearColor) / 255f, Color.green(mClearColor) / 255f,
                Color.blue(mClearColor) / 255f, Color.alpha(mClearColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}

/*
 * A camera thread hands frames in through updateImage, which stores the array and requests a
 * render. onDrawFrame runs on the GL thread, takes a snapshot of the frame and its size under the
 * object's lock, then draws. setWidthAndHeight must describe the frames passed in.
 * settingMessageDto must be set before the first frame, because every draw reads it.
 */
package com.mirarex.usbcamlive.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.TextureNode;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.YuvNode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 把最新一帧NV21画到GLSurfaceView：Y和VU两张纹理，着色器转RGB，按比例适配视图。
 * 手机摄像头竖屏时与推流画面一样旋转（后摄90度，前摄270度）。
 */
public class MGLRenderer implements GLSurfaceView.Renderer {
    // 纹理坐标：不旋转、顺时针90度、顺时针270度
    private static final float[][] TEX_COORDS = {
            {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f},
            {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f},
            {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f}};

    private final GLSurfaceView mGLSurfaceView;
    private final FloatBuffer mVertexBuffer = TextureNode.floatBuffer(TextureNode.VERTICES);
    private final FloatBuffer[] mTexCoordBuffers = {TextureNode.floatBuffer(TEX_COORDS[0]),
            TextureNode.floatBuffer(TEX_COORDS[1]), TextureNode.floatBuffer(TEX_COORDS[2])};
    private SettingMessageDto settingMessageDto;
    private int cameraId;
    private int mWidth;
    private int mHeight;
    private byte[] mFrame;
    private int mViewWidth;
    private int mViewHeight;
    private int mProgram;
    /**
     * Texture names: unit 0 holds the Y plane and unit 1 the interleaved VU plane.
     */
    private final int[] mTextures = new int[2];

    public MGLRenderer(GLSurfaceView view) {
        mGLSurfaceView = view;
    }

    public void setSettingMessageDto(SettingMessageDto dto) {
        settingMessageDto = dto;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public synchronized void setWidthAndHeight(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void updateImage(byte[] nv21) {
        synchronized (this) {
            mFrame = nv21;
        }
        // The array is kept by reference, not copied, so the caller must not refill it while it
        // may still be drawn.
        mGLSurfaceView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = TextureNode.createProgram(TextureNode.VERTEX_SHADER, YuvNode.FRAGMENT_SHADER);
        // An alignment of 1 lets rows of any byte width upload without padding, matching tightly
        // packed NV21 planes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        TextureNode.genTextures(mTextures);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        byte[] frame;
        int width;
        int height;
        synchronized (this) {
            frame = mFrame;
            width = mWidth;
            height = mHeight;
        }
        // Nothing is drawn until a frame and a non-zero size have arrived, so the view stays black
        // from the clear above.
        if (frame == null || width == 0 || height == 0) {
            return;
        }
        // USB画面和横屏不旋转
        int rotation = settingMessageDto.getVideoStand() > 0 || settingMessageDto.getVideoOrientation() == 1 ? 0
                : cameraId == 1 ? 2 : 1;
        // Index 0 is used for USB input or landscape. Otherwise camera 1 picks index 2 (270
        // degrees) and any other id picks index 1 (90 degrees). A rotated frame swaps width and
        // height for fitting.
        float frameWidth = rotation == 0 ? width : height;
        float frameHeight = rotation == 0 ? height : width;
        // Example: an unrotated 1280x720 frame in a 1080x1920 view gives scale min(0.84375, 2.67)
        // = 0.84375. That draws 1080x607, centred at y = (1920 - 607) / 2 = 656.
        float scale = Math.min(mViewWidth / frameWidth, mViewHeight / frameHeight);
        int w = (int) (frameWidth * scale);
        int h = (int) (frameHeight * scale);
        GLES20.glViewport((mViewWidth - w) / 2, (mViewHeight - h) / 2, w, h);

        GLES20.glUseProgram(mProgram);
        // Y is the first width*height bytes. VU follows at half width and half height, two bytes
        // per texel, so V lands in the luminance channels and U in alpha.
        uploadTexture(0, "yTexture", GLES20.GL_LUMINANCE, width, height, ByteBuffer.wrap(frame, 0, width * height));
        uploadTexture(1, "vuTexture", GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2,
                ByteBuffer.wrap(frame, width * height, width * height / 2));
        TextureNode.drawQuad(GLES20.glGetAttribLocation(mProgram, "aPosition"), mVertexBuffer,
                GLES20.glGetAttribLocation(mProgram, "aTexCoord"), mTexCoordBuffers[rotation]);
    }

    /**
     * Binds this unit's texture, uploads the whole plane again each frame, and points the named
     * sampler at the unit.
     */
    private void uploadTexture(int unit, String name, int format, int width, int height, ByteBuffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, name), unit);
    }
}

package com.mirarex.usbcamlive.opengl.fborecorder.render.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 把一帧NV21画到当前绑定的目标(Fbo)：铺满，或作为小画面画在setOriginatePosition的位置
 */
public class YuvNode {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D vuTexture;\n" +
            "void main() {\n" +
            "    float y = texture2D(yTexture, vTexCoord).r;\n" +
            "    vec4 vu = texture2D(vuTexture, vTexCoord);\n" +
            "    float v = vu.r - 0.5;\n" +
            "    float u = vu.a - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    // 图像第一行(t=0)画在上方
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final int mProgram;
    private final int mPositionLoc;
    private final int mTexCoordLoc;
    private final int mYTextureLoc;
    private final int mVuTextureLoc;
    private final int mTextureUnit;
    // [0]为Y平面纹理，[1]为VU交错平面纹理
    private final int[] mTextures = new int[2];
    private final FloatBuffer mVertexBuffer = TextureNode.floatBuffer(TextureNode.VERTICES);
    private final FloatBuffer mTexCoordBuffer = TextureNode.floatBuffer(TEX_COORDS);

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mYuvWidth;
    private int mYuvHeight;
    private boolean isScales = false;
    // 小画面左上角在目标中的位置(像素，原点左上)，由触摸线程修改
    private volatile int mOffsetX = 0;
    private volatile int mOffsetY = 0;

    private YuvNode(int program, int width, int height, int textureUnit) {
        mProgram = program;
        mPreviewWidth = mYuvWidth = width;
        mPreviewHeight = mYuvHeight = height;
        mTextureUnit = textureUnit;
        mPositionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        mYTextureLoc = GLES20.glGetUniformLocation(program, "yTexture");
        mVuTextureLoc = GLES20.glGetUniformLocation(program, "vuTexture");
        TextureNode.genTextures(mTextures);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * @param textureUnit Y和VU纹理使用的纹理单元为textureUnit和textureUnit+1
     */
    public static YuvNode create(int width, int height, int textureUnit) {
        int program = TextureNode.createProgram(TextureNode.VERTEX_SHADER, FRAGMENT_SHADER);
        return program == 0 ? null : new YuvNode(program, width, height, textureUnit);
    }

    /**
     * 绘制目标的大小
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setScalesState(boolean scales) {
        isScales = scales;
    }

    /**
     * 下一次draw的NV21数据的宽高
     */
    public void setYuvSize(int width, int height) {
        mYuvWidth = width;
        mYuvHeight = height;
    }

    public void setOriginatePosition(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public void draw(byte[] nv21) {
        int ySize = mYuvWidth * mYuvHeight;
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mYuvWidth, mYuvHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, 0, ySize));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + mTextureUnit + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
        // VU交错平面：V在亮度通道，U在alpha通道
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, mYuvWidth / 2, mYuvHeight / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, ySize, ySize / 2));

        if (isScales) {
            // GL的视口原点在左下，位置的原点在左上
            GLES20.glViewport(mOffsetX, mPreviewHeight - mOffsetY - mYuvHeight, mYuvWidth, mYuvHeight);
        } else {
            GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glUniform1i(mYTextureLoc, mTextureUnit);
        GLES20.glUniform1i(mVuTextureLoc, mTextureUnit + 1);
        TextureNode.drawQuad(mPositionLoc, mVertexBuffer, mTexCoordLoc, mTexCoordBuffer);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}

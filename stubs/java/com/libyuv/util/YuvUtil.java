// Stands in for the libyuv JNI wrapper com.libyuv.util.YuvUtil; the conversions are done in plain Java.
// Layouts: NV21 = Y plane + interleaved VU plane; I420 = Y plane + U plane + V plane (chroma at half width and height).
package com.libyuv.util;

/**
 * Every method takes whole frames in one array, Y plane first, and sizes each chroma plane as
 * width/2 by height/2 and ySize/4 bytes; the caller supplies destination arrays at full size. The
 * NV21 and I420 conversions copy Y unchanged and only move chroma bytes between the interleaved VU
 * order and separate U then V planes.
 */
public class YuvUtil {

    public static void yuvNV21ToI420(byte[] nv21Src, int width, int height, byte[] i420Dst) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        System.arraycopy(nv21Src, 0, i420Dst, 0, ySize);
        for (int i = 0; i < uvSize; i++) {
            i420Dst[ySize + i] = nv21Src[ySize + 2 * i + 1];
            i420Dst[ySize + uvSize + i] = nv21Src[ySize + 2 * i];
        }
    }

    public static void yuvI420ToNV21(byte[] i420Src, int width, int height, byte[] nv21Dst) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        System.arraycopy(i420Src, 0, nv21Dst, 0, ySize);
        for (int i = 0; i < uvSize; i++) {
            nv21Dst[ySize + 2 * i] = i420Src[ySize + uvSize + i];
            nv21Dst[ySize + 2 * i + 1] = i420Src[ySize + i];
        }
    }

    /**
     * Bilinear scaling of each plane; filterMode is accepted as libyuv's but every mode filters
     * bilinearly here.
     */
    public static void yuvScaleI420(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight, int filterMode) {
        int srcY = width * height;
        int dstY = dstWidth * dstHeight;
        scalePlane(src, 0, width, height, dst, 0, dstWidth, dstHeight);
        scalePlane(src, srcY, width / 2, height / 2, dst, dstY, dstWidth / 2, dstHeight / 2);
        scalePlane(src, srcY + srcY / 4, width / 2, height / 2, dst, dstY + dstY / 4, dstWidth / 2, dstHeight / 2);
    }

    public static void yuvMirrorI420LeftRight(byte[] src, int width, int height, byte[] dst) {
        int ySize = width * height;
        mirrorPlane(src, dst, 0, width, height);
        mirrorPlane(src, dst, ySize, width / 2, height / 2);
        mirrorPlane(src, dst, ySize + ySize / 4, width / 2, height / 2);
    }

    private static void mirrorPlane(byte[] src, byte[] dst, int offset, int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = offset + y * width;
            for (int x = 0; x < width; x++) {
                dst[row + x] = src[row + width - 1 - x];
            }
        }
    }

    /**
     * Samples at pixel centres, with 8-bit fractional weights.
     */
    private static void scalePlane(byte[] src, int srcOffset, int srcW, int srcH,
                                   byte[] dst, int dstOffset, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int fy = Math.max(0, (int) ((2L * y + 1) * srcH * 256 / (2L * dstH)) - 128);
            int y0 = Math.min(fy >> 8, srcH - 1);
            int y1 = Math.min(y0 + 1, srcH - 1);
            int wy = fy & 0xFF;
            int row0 = srcOffset + y0 * srcW;
            int row1 = srcOffset + y1 * srcW;
            int out = dstOffset + y * dstW;
            for (int x = 0; x < dstW; x++) {
                int fx = Math.max(0, (int) ((2L * x + 1) * srcW * 256 / (2L * dstW)) - 128);
                int x0 = Math.min(fx >> 8, srcW - 1);
                int x1 = Math.min(x0 + 1, srcW - 1);
                int wx = fx & 0xFF;
                int top = (src[row0 + x0] & 0xFF) * (256 - wx) + (src[row0 + x1] & 0xFF) * wx;
                int bottom = (src[row1 + x0] & 0xFF) * (256 - wx) + (src[row1 + x1] & 0xFF) * wx;
                dst[out + x] = (byte) ((top * (256 - wy) + bottom * wy + 32768) >> 16);
            }
        }
    }
}

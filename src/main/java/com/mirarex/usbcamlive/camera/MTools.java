/*
 * YUV byte helpers for the camera path. Conversion walks each Image plane by its strides into a
 * caller-owned NV21 array. Rotation writes into a new array with width and height swapped.
 */
package com.mirarex.usbcamlive.camera;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * YUV工具：YUV_420_888图像转NV21，NV21顺时针旋转90度/270度。
 */
public class MTools {

    /**
     * 按各平面的行跨度和像素跨度取数据，写成NV21（Y平面后接VU交错）。
     */
    public static byte[] imageYUV420ToNV21(Image image, byte[] out) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // out must hold at least width*height*3/2 bytes. V (plane 2) fills the even chroma bytes
        // and U (plane 1) the odd ones, which gives NV21's VU order.
        copyPlane(planes[0], width, height, out, 0, 1);
        copyPlane(planes[2], width / 2, height / 2, out, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, out, width * height + 1, 2);
        return out;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Absolute get leaves the buffer's position unchanged. Example: with pixel stride
                // 2 and row stride 640, chroma sample (3,1) is read from 1*640 + 3*2 = 646.
                out[offset + (y * width + x) * outStride] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
    }

    public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) {
        return rotate(data, width, height, true);
    }

    public static byte[] rotateYUV420Degree270(byte[] data, int width, int height) {
        return rotate(data, width, height, false);
    }

    // 旋转后宽高互换：Y平面逐像素，VU平面按两字节一组
    private static byte[] rotate(byte[] data, int width, int height, boolean clockwise) {
        byte[] out = new byte[width * height * 3 / 2];
        rotatePlane(data, 0, out, width, height, 1, clockwise);
        rotatePlane(data, width * height, out, width / 2, height / 2, 2, clockwise);
        return out;
    }

    private static void rotatePlane(byte[] in, int offset, byte[] out, int width, int height, int pixelSize, boolean clockwise) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                // Clockwise, output row y takes source column y, read from the bottom up. Example:
                // for a 4x2 plane, output index 0 comes from input (2-1-0)*4 + 0 = 4.
                int src = clockwise ? (height - 1 - x) * width + y : x * width + (width - 1 - y);
                for (int k = 0; k < pixelSize; k++) {
                    out[offset + (y * height + x) * pixelSize + k] = in[offset + src * pixelSize + k];
                }
            }
        }
    }
}

/*
 * Builds YUV_420_888 Image objects from given dimensions and planes, so code that reads
 * ImageReader frames can be driven with exact strides and bytes; plane() wraps a buffer together
 * with its row and pixel stride.
 */
package com.mirarex.usbcamlive.camera;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** A YUV_420_888 image as a camera's ImageReader delivers it: planes with row and pixel strides. */
public class TestImage extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    public TestImage(int width, int height, Plane... planes) {
        this.width = width;
        this.height = height;
        // The array is kept as passed, so getPlanes returns the caller's own array.
        this.planes = planes;
    }

    public static Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                // Returns the same buffer on every call, so a reader that moves its position
                // changes what later reads see.
                return buffer;
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        // Timestamp, transform and scaling mode are all reported as 0.
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
    }
}

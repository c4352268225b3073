// Stands in for the UVC camera library's com.serenegiant.usb.UVCCamera, i.e. the USB camera device itself:
// it opens on a control block, reports fixed sizes, keeps brightness/contrast values and, while previewing,
// serves generated NV21 frames (grey test bars) of the preview size to the frame callback at the preview's max fps.
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {

    public static final int DEFAULT_PREVIEW_WIDTH = 640;
    public static final int DEFAULT_PREVIEW_HEIGHT = 480;
    public static final int DEFAULT_PREVIEW_MIN_FPS = 1;
    public static final int DEFAULT_PREVIEW_MAX_FPS = 30;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_NV21 = 5;
    public static final int PU_BRIGHTNESS = -2147483647;
    public static final int PU_CONTRAST = -2147483646;

    private volatile int mWidth = DEFAULT_PREVIEW_WIDTH;
    private volatile int mHeight = DEFAULT_PREVIEW_HEIGHT;
    private volatile int mMaxFps = DEFAULT_PREVIEW_MAX_FPS;
    private volatile IFrameCallback mFrameCallback;
    private volatile Thread mPreviewThread;
    private volatile int mBrightness = 50;
    private volatile int mContrast = 50;

    /**
     * Throws when the control block holds no open connection.
     */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock.getConnection() == null) {
            throw new IllegalStateException("open failed: no connection");
        }
    }

    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    }

    /**
     * The stand-in serves NV21 whatever the frame format; the frame rate is maxFps.
     */
    public void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat) {
        // Any size is accepted here; the library throws IllegalArgumentException when the device
        // rejects the size.
        mWidth = width;
        mHeight = height;
        mMaxFps = maxFps;
    }

    /**
     * The stand-in draws nothing: its frames go to the frame callback only.
     */
    public void setPreviewTexture(SurfaceTexture texture) {
    }

    /**
     * pixelFormat is ignored, so frames are always NV21; the library converts each frame to the
     * requested pixel format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    public synchronized void startPreview() {
        if (mPreviewThread != null) {
            return;
        }
        mPreviewThread = new Thread("UVCCamera-preview") {
            @Override
            public void run() {
                ByteBuffer frame = null;
                while (mPreviewThread == this) {
                    int width = mWidth;
                    int height = mHeight;
                    if (frame == null || frame.capacity() != width * height * 3 / 2) {
                        frame = testBars(width, height);
                    }
                    frame.clear();
                    IFrameCallback callback = mFrameCallback;
                    if (callback != null) {
                        callback.onFrame(frame);
                    }
                    try {
                        Thread.sleep(1000 / mMaxFps);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mPreviewThread.start();
    }

    /**
     * No frame is delivered after this returns (unless called from the frame callback itself).
     */
    public synchronized void stopPreview() {
        Thread thread = mPreviewThread;
        mPreviewThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void destroy() {
        stopPreview();
        mFrameCallback = null;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public int getContrast() {
        return mContrast;
    }

    public void setContrast(int contrast) {
        mContrast = contrast;
    }

    /**
     * Eight vertical grey bars, light to dark, with neutral chroma.
     */
    private static ByteBuffer testBars(int width, int height) {
        ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 3 / 2);
        byte[] row = new byte[width];
        for (int x = 0; x < width; x++) {
            row[x] = (byte) (235 - x * 8 / width * 31);
        }
        for (int y = 0; y < height; y++) {
            frame.put(row);
        }
        while (frame.hasRemaining()) {
            frame.put((byte) 128);
        }
        return frame;
    }
}

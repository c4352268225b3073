/*
 * Manages one camera session through a lazily created singleton. initUSBMonitor builds the
 * USBMonitor, registerUSB starts its events, and a granted requestPermission leads to onConnect,
 * which opens the camera and starts preview. Each NV21 frame from the camera callback is copied
 * into its own array and given to the preview listener. When a capture is pending, the frame is
 * also saved as a JPEG. Methods touching mCamera are synchronized and the listener and capture
 * fields are volatile, so callers on different threads share one view of them. After release(),
 * initUSBMonitor must run again.
 */
package com.torlaren.usbcamera.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.util.Log;

import com.mirarex.usbcamlive.R;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One USB camera shared by the screens: a USB monitor whose events go to an OnMyDevConnectListener,
 * and on connect a UVCCamera opened at the default size, fps and frame format and previewing,
 * whose NV21 frames go to the preview listener.
 */
public class UVCCameraHelper {
    private static final String TAG = "UVCCameraHelper";
    private static final boolean DEBUG = false;

    /**
     * Root of external storage with a trailing slash, computed once when the class loads.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    private static UVCCameraHelper mCameraHelper;

    private Context mContext;
    private USBMonitor mUSBMonitor;
    private UVCCamera mCamera;
    private CameraViewInterface mCamView;
    /**
     * Also the size saveJpeg assumes for every frame.
     */
    private volatile int previewWidth = UVCCamera.DEFAULT_PREVIEW_WIDTH;
    private volatile int previewHeight = UVCCamera.DEFAULT_PREVIEW_HEIGHT;
    private int minFps = UVCCamera.DEFAULT_PREVIEW_MIN_FPS;
    private int maxFps = UVCCamera.DEFAULT_PREVIEW_MAX_FPS;
    private int frameFormat = UVCCamera.FRAME_FORMAT_MJPEG;
    private volatile AbstractUVCCameraHandler.OnPreViewResultListener mPreviewListener;
    private volatile String mCapturePath;
    private volatile AbstractUVCCameraHandler.OnCaptureListener mCaptureListener;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDetachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);

        void onCancelDev(UsbDevice device);
    }

    private UVCCameraHelper() {
    }

    /**
     * Creates the one instance on first use; synchronized so two first calls cannot create two.
     */
    public static synchronized UVCCameraHelper getInstance() {
        if (mCameraHelper == null) {
            mCameraHelper = new UVCCameraHelper();
        }
        return mCameraHelper;
    }

    public void setDefaultPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFps(int min, int max) {
        minFps = min;
        maxFps = max;
    }

    public void setDefaultFrameFormat(int format) {
        frameFormat = format;
    }

    /**
     * cameraView, when given, receives the preview as well.
     */
    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, final OnMyDevConnectListener listener) {
        // Only the application context is kept; requestPermission uses it to load the device
        // filter.
        mContext = activity.getApplicationContext();
        mCamView = cameraView;
        mUSBMonitor = new USBMonitor(activity, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                listener.onAttachDev(device);
            }

            @Override
            public void onDetach(UsbDevice device) {
                listener.onDetachDev(device);
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                // The camera is opened before the listener is told, so isCameraOpened() reports
                // whether opening worked.
                openCamera(ctrlBlock);
                listener.onConnectDev(device, isCameraOpened());
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                closeCamera();
                listener.onDisConnectDev(device);
            }

            @Override
            public void onCancel(UsbDevice device) {
                listener.onCancelDev(device);
            }
        });
    }

    private synchronized void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        // Any earlier camera is destroyed first, so a reconnect does not leave two open.
        closeCamera();
        UVCCamera camera = new UVCCamera();
        try {
            camera.open(ctrlBlock);
            camera.setPreviewSize(previewWidth, previewHeight, minFps, maxFps, frameFormat);
        } catch (Exception e) {
            // On failure the new camera is destroyed and mCamera stays null, which onConnect
            // passes on as not connected.
            Log.e(TAG, "openCamera:", e);
            camera.destroy();
            return;
        }
        // The frame callback is set only after open and setPreviewSize succeed; preview starts on
        // mCamView, which may be null, so no texture is given.
        camera.setFrameCallback(mFrameCallback, UVCCamera.PIXEL_FORMAT_NV21);
        mCamera = camera;
        startPreview(mCamView);
    }

    private final IFrameCallback mFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            // The frame is copied out of the ByteBuffer into a new array that the listener and the
            // JPEG writer can keep after this call returns.
            byte[] nv21 = new byte[frame.remaining()];
            frame.get(nv21);
            AbstractUVCCameraHandler.OnPreViewResultListener listener = mPreviewListener;
            if (listener != null) {
                listener.onPreviewResult(nv21);
            }
            // The path is read once and then cleared, so each capturePicture saves one frame.
            // mCaptureListener is read after the path, and capturePicture writes the listener
            // first.
            String path = mCapturePath;
            if (path != null) {
                mCapturePath = null;
                mCaptureListener.onCaptureResult(saveJpeg(nv21, path) ? path : null);
            }
        }
    };

    /**
     * The frame is treated as previewWidth × previewHeight NV21 and written at JPEG quality 90
     * after the parent directory is created. An IOException returns false, which onFrame reports
     * as a null path.
     */
    private boolean saveJpeg(byte[] nv21, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        int width = previewWidth;
        int height = previewHeight;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 90, out);
        } catch (IOException e) {
            Log.e(TAG, "capturePicture:", e);
            return false;
        }
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        mPreviewListener = listener;
    }

    public void registerUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * Asks permission for the index-th attached device that R.xml.device_filter accepts; an index
     * past that list asks for nothing.
     */
    public void requestPermission(int index) {
        if (mUSBMonitor == null) {
            return;
        }
        List<UsbDevice> devList = mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter));
        if (DEBUG) Log.v(TAG, "requestPermission:" + index + " of " + devList.size());
        if (index < devList.size()) {
            mUSBMonitor.requestPermission(devList.get(index));
        }
    }

    public synchronized boolean isCameraOpened() {
        return mCamera != null;
    }

    public synchronized void startPreview(CameraViewInterface cameraView) {
        if (mCamera != null) {
            mCamera.setPreviewTexture(cameraView == null ? null : cameraView.getSurfaceTexture());
            mCamera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Also becomes the size the next connect opens with.
     */
    public synchronized void changePreviewSize(int width, int height) {
        setDefaultPreviewSize(width, height);
        if (mCamera != null) {
            mCamera.setPreviewSize(width, height, minFps, maxFps, frameFormat);
        }
    }

    /**
     * flag is UVCCamera.PU_BRIGHTNESS or PU_CONTRAST, value 0..100.
     */
    public synchronized void setModelValue(int flag, int value) {
        if (mCamera == null) {
            return;
        }
        if (flag == UVCCamera.PU_BRIGHTNESS) {
            mCamera.setBrightness(value);
        } else if (flag == UVCCamera.PU_CONTRAST) {
            mCamera.setContrast(value);
        }
    }

    /**
     * 0 can mean no camera, an unknown flag, or a real reading of 0.
     */
    public synchronized int getModelValue(int flag) {
        if (mCamera == null) {
            return 0;
        }
        if (flag == UVCCamera.PU_BRIGHTNESS) {
            return mCamera.getBrightness();
        } else if (flag == UVCCamera.PU_CONTRAST) {
            return mCamera.getContrast();
        }
        return 0;
    }

    /**
     * The next frame is written to path as a JPEG; listener gets the path, or null on failure.
     */
    public void capturePicture(String path, AbstractUVCCameraHandler.OnCaptureListener listener) {
        // The listener is stored before the path because onFrame acts as soon as it sees a path.
        mCaptureListener = listener;
        mCapturePath = path;
    }

    public synchronized void closeCamera() {
        if (mCamera != null) {
            mCamera.destroy();
            mCamera = null;
        }
    }

    /**
     * With the monitor gone, registerUSB, unregisterUSB and requestPermission do nothing until
     * initUSBMonitor runs again.
     */
    public synchronized void release() {
        closeCamera();
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mPreviewListener = null;
        mCamView = null;
        mContext = null;
    }
}

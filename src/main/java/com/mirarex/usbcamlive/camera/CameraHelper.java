/*
 * Drives a legacy android.hardware.Camera preview. Settings (camera id, resolution, frame-rate
 * range, and the activity used for orientation) are stored first and applied by startPreview.
 * startPreview opens the camera, sizes two NV21 callback buffers and routes the preview into a
 * SurfaceTexture built on a GL texture name shared by all instances. Each frame reaches
 * onPreviewFrame, goes to the registered previewCallback, and its buffer is then handed back to
 * the camera. stopPreview releases the camera and texture, switchCamera toggles between front and
 * back and restarts, and destroy also deletes the GL texture.
 */
package com.mirarex.usbcamlive.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraHelper implements Camera.PreviewCallback {
    private static final String TAG = CameraHelper.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static SurfaceTexture surfaceTexture;    //摄像头数据
    /**
     * Generated on the first startPreview by the thread making that call, which needs a current GL
     * context; it is deleted only by freeTexture.
     */
    private static int[] surfaceTexName;
    private Camera mCamera;
    private Activity activity;
    private int mCameraId;
    private int width = 1920;
    private int height = 1080;
    private int min_fps = 15000;
    private int max_fps = 30000;
    private boolean isPreviewing = false;    //是否开始预览
    private previewCallback previewCallback;
    private byte[] buffer1, buffer2;

    public CameraHelper(int cameraId) {
        mCameraId = cameraId;
    }


    public static SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public static int getSurfaceTexName() {
        // Throws NullPointerException while the array is null, that is before the first
        // startPreview or after destroy.
        return surfaceTexName[0];
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void setFPS(int min_fps, int max_fps) {
        //mCamera的帧率范围以 fps * 1000 为单位
        this.min_fps = min_fps * 1000;
        this.max_fps = max_fps * 1000;
    }

    public int getMin_fps() {
        return min_fps;
    }

    public int getMax_fps() {
        return max_fps;
    }

    /**
     * Only stored; it takes effect on the next startPreview, which also sizes the callback buffers
     * from it.
     */
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public boolean isStartPreview() {
        return isPreviewing;
    }

    private void setFocusMode(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is set only if the device lists it; otherwise the camera keeps
        // its default focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    public void switchCamera() {
        // Any id other than the back one becomes back, so repeated calls move only between the two
        // facing constants.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // The open camera must be released before Camera.open can take the other one.
        stopPreview();
        startPreview();
    }

    public void stopPreview() {
        if (mCamera != null) {
            // Clearing the callback first keeps frames from reaching onPreviewFrame while the
            // camera is being torn down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            isPreviewing = false;
            // The texture's buffers go with the camera; startPreview makes a new one.
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    public void destroy() {
        stopPreview();
        freeTexture();
    }

    public void startPreview() {
        try {
            // Any failure below is caught and printed, and the camera is released again, so
            // isPreviewing stays false and a later start can open it.
            mCamera = Camera.open(mCameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFpsRange(min_fps, max_fps);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(width, height);
            setFocusMode(parameters);
            mCamera.setParameters(parameters);
            // NV21 uses 12 bits per pixel: 1920x1080 gives 2073600 luma bytes plus 1036800
            // interleaved chroma bytes, 3110400 bytes in all.
            buffer1 = new byte[width * height * 3 / 2];
            buffer2 = new byte[width * height * 3 / 2];
            // With two buffers the camera can fill one while the other is still with the callback;
            // onPreviewFrame returns each one after use.
            mCamera.addCallbackBuffer(buffer1);
            mCamera.addCallbackBuffer(buffer2);
            mCamera.setPreviewCallbackWithBuffer(this);

            // Orientation is applied only if setActivity was called earlier, since the display
            // rotation is read from the activity.
            if (activity != null) {
                int orientation = getCameraDisplayOrientation(mCameraId);
                mCamera.setDisplayOrientation(orientation);
            }


            if (surfaceTexName == null) {
                surfaceTexName = new int[1];
                GLES20.glGenTextures(1, surfaceTexName, 0);
            }
            // Each start builds a fresh SurfaceTexture but reuses the same texture name.
            surfaceTexture = new SurfaceTexture(surfaceTexName[0]);
            mCamera.setPreviewTexture(surfaceTexture);

            mCamera.startPreview();

            isPreviewing = true;
        } catch (Exception e) {
            e.printStackTrace();
            stopPreview();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    //获取摄像头本身应该旋转的角度
    private int getCameraDisplayOrientation(int mCameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        // 计算角度
        int result = 0;
        // Front cameras are mirrored, so the sum is inverted. Example: front sensor at 270 with
        // the display at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. A back sensor at 90 with
        // the display at 0 gives (90-0+360)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 选择合适的尺寸
     *
     * @param parameters
     * @return
     */
    private Camera.Size findBestPreviewResolution(Camera.Parameters parameters) {
        // Returns the supported size that matches the configured width and height, or the camera's
        // current preview size when none matches or the list is missing.
        if (parameters == null) {
            return null;
        }
        Camera.Size defaultSize = parameters.getPreviewSize();
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
        if (previewSizeList == null) {
            return defaultSize;
        }
        List<Camera.Size> supportedPreviewSizes = new ArrayList<>(previewSizeList);
        for (Camera.Size size : supportedPreviewSizes) {
            if (width == size.width && height == size.height) {
                return size;
            }
        }
        return defaultSize;
    }

    private void freeTexture() {
        // glGenTextures never returns name 0, so 0 means there is nothing to delete.
        if (surfaceTexName != null && surfaceTexName[0] != 0) {
            GLES20.glDeleteTextures(1, surfaceTexName, 0);
            surfaceTexName = null;
        }
    }

    public void setPreviewCallback(previewCallback callback) {
        this.previewCallback = callback;
    }


    //获取预览数据
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The callback runs before the buffer is re-queued, so the data stays unchanged while it
        // is handled, but it is refilled after this method returns.
        previewCallback.onPreviewCallback(data);
        camera.addCallbackBuffer(data);
    }

    public interface previewCallback {
        void onPreviewCallback(byte[] data);
    }

}

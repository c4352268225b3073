/*
 * Runs a Camera2 preview into a YUV_420_888 ImageReader and turns each frame into NV21 bytes for
 * two consumers, the CameraYUVData callback and the MGLRenderer. The constructor starts a
 * HandlerThread whose handler receives device and session callbacks and runs the renderer updates.
 * startPreview creates the reader and opens the device; onOpened builds the capture session, and
 * onConfigured starts a repeating preview request with continuous autofocus and the frame-rate
 * range from the settings. A one-permit semaphore is held from the open call until the device
 * reports back, so stopPreview waits for a pending open before it closes the session, device and
 * reader. release also ends the thread.
 */
package com.mirarex.usbcamlive.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.ActivityCompat;

import com.mirarex.usbcamlive.dto.SettingMessageDto;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class MCamera {
    private static final boolean DEBUG = false;

    private int cameraId;
    private Context mContext;
    private Handler mHandler;
    private HandlerThread cameraThread;
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Read from the settings once, in the constructor; the reader size and the NV21 buffer sizes
     * both come from it.
     */
    private Size preSize;
    private SettingMessageDto settingMessageDto;
    private ImageReader mPreReader;
    private byte[] bytes1;
    private byte[] bytes2;
    private MGLRenderer mGLRenderer;
    /**
     * Taken in startPreview and given back by onOpened, by onDisconnected or onError before
     * opening completed, by a missing permission or by an open failure; stopPreview takes it and
     * returns it around closing.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraYUVData cameraYUVData;
    private Surface surface;

    /**
     * Chooses which of bytes1 and bytes2 the next frame fills, cycling 1, 2, 1, 2.
     */
    private int bytesCount = 1;
    private static final String TAG = "LiveCamera2";


    public MCamera(Context context, MGLRenderer mGLRenderer, SettingMessageDto settingMessageDto, int cameraId) {
        this.mContext = context;
        this.mGLRenderer = mGLRenderer;
        this.mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraId = cameraId;
        this.preSize = settingMessageDto.getResolution();
        this.settingMessageDto = settingMessageDto;
        // The thread must exist before startPreview, because its handler receives the open
        // callbacks.
        startCameraThread();
    }

    /*
     *
     * 获取YUV数据回调接口
     *
     *
     * */
    public void setCameraYUVData(CameraYUVData cameraYUVData) {
        this.cameraYUVData = cameraYUVData;
    }

    public interface CameraYUVData {
        void getCameraYUVData(byte[] bytes);
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void release() {
        stopPreview();
        stopCameraThread();
    }

    /**
     * Acquiring first makes this wait while an open is pending, so the device set by onOpened is
     * not missed.
     */
    public void stopPreview() {
        try {
            cameraLock.acquire();
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
        // The reader is closed after the session that targets its surface has been closed.
        if (mPreReader != null) {
            mPreReader.close();
            mPreReader = null;
        }
    }


    /*
     * 初始化 ImageReader 并打开相机
     * */
    public void startPreview() {
        // The reader holds at most two images; PreviewProcess closes each acquired image after
        // conversion, which frees a slot for the next frame.
        mPreReader = ImageReader.newInstance(preSize.getWidth(), preSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mPreReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Conversion and the YUV callback run here, inside the PreviewProcess constructor,
                // on the thread that delivers the listener (the looper of the thread calling
                // startPreview, since no handler is given). Only the renderer update is posted to
                // the camera thread.
                mHandler.post(new PreviewProcess(reader.acquireNextImage()));
            }
        }, null);

        try {
            cameraLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // Without the camera permission nothing is opened and the permit goes back at once;
            // the reader created above stays until stopPreview closes it.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraLock.release();
                return;
            }
            // The device answers on the camera thread, so a stopPreview on this thread waiting for
            // the lock does not block the delivery that releases it.
            mCameraManager.openCamera(String.valueOf(this.cameraId), mStateCallback, mHandler);
        } catch (CameraAccessException e) {
            cameraLock.release();
            e.printStackTrace();
        }
    }

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            MCamera.this.mCameraDevice = camera;
            MCamera.this.surface = mPreReader.getSurface();
            try {
                MCamera.this.mCameraDevice.createCaptureSession(Arrays.asList(surface),
                        sessionStateCallback, mHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // Released only now, so a stopPreview waiting on another thread finds the device and
            // the reader set up.
            cameraLock.release();
        }

        // The lock is still held only while the device is opening, that is before onOpened set
        // mCameraDevice.
        @Override
        public void onDisconnected(CameraDevice camera) {
            if (MCamera.this.mCameraDevice == null) {
                cameraLock.release();
            }
            camera.close();
            MCamera.this.mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (MCamera.this.mCameraDevice == null) {
                cameraLock.release();
            }
            camera.close();
            MCamera.this.mCameraDevice = null;
        }
    };

    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            MCamera.this.mCaptureSession = session;
            try {
                // The session's own device: a stopPreview on another thread may already have closed
                // it and cleared mCameraDevice, which the catch below then meets as a closed device.
                CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                // The setting is text of the form "[15, 30]". Splitting on ", " gives "[15" and
                // "30]"; the part after "[" and the part before "]" parse to 15 and 30.
                String[] fps = settingMessageDto.getVideoFps().split(", ");
                String fpsMin = fps[0];
                String fpsMax = fps[1];
                int minFps = Integer.parseInt(fpsMin.split("\\[")[1]);
                int maxFps = Integer.parseInt(fpsMax.split("\\]")[0]);
                Range<Integer> range = new Range<>(minFps, maxFps);
                // Camera2 takes this range in plain frames per second, not in the legacy API's
                // units multiplied by 1000.
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                // The reader's surface is the only target, so every frame goes to the reader.
                builder.addTarget(surface);
                CaptureRequest request = builder.build();
                // With a null handler, capture callbacks go to the current thread's looper;
                // onConfigured runs on the camera thread, so they land there too.
                mCaptureSession.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                    }

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                    }
                }, null);

            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    };

    //Camera2线程开
    private void startCameraThread() {
        cameraThread = new HandlerThread("camera2Thread");
        cameraThread.start();
        mHandler = new Handler(cameraThread.getLooper());
    }

    //关闭Camera2线程
    private void stopCameraThread() {
        // quitSafely lets messages already due finish; join then waits for the thread to end
        // before the handler is dropped.
        cameraThread.quitSafely();
        try {
            cameraThread.join();
            cameraThread = null;
            mHandler = null;
        } catch (InterruptedException e) {
            Log.i(TAG, "thread join 失败");
            e.printStackTrace();
        }
    }

    //取出Image的数据
    private class PreviewProcess implements Runnable {
        private byte[] bytes;

        PreviewProcess(Image image) {
            // Buffers are reallocated only when missing or sized for another resolution; for
            // example, 1280x720 needs 1382400 bytes each.
            if (bytes1 == null || bytes1.length != preSize.getWidth() * preSize.getHeight() * 3 / 2) {
                bytes1 = new byte[preSize.getWidth() * preSize.getHeight() * 3 / 2];
                bytes2 = new byte[preSize.getWidth() * preSize.getHeight() * 3 / 2];
            }
            // Alternating between the two buffers keeps the frame just posted to the renderer
            // intact while the next frame is written into the other array.
            switch (bytesCount) {
                case 1:
                    bytes = MTools.imageYUV420ToNV21(image, bytes1);
                    break;
                case 2:
                    bytes = MTools.imageYUV420ToNV21(image, bytes2);
                    break;
                default:
                    break;
            }
            bytesCount++;
            if (bytesCount == 3) {
                bytesCount = 1;
            }
            // When the video orientation setting is other than 1, camera id 1 gets a 270-degree
            // rotation and other ids get 90 degrees; with 1, the NV21 bytes pass through
            // unrotated.
            if (cameraId == 1) {
                if (settingMessageDto.getVideoOrientation() == 1) {
                    MCamera.this.cameraYUVData.getCameraYUVData(bytes);
                } else {
                    MCamera.this.cameraYUVData.getCameraYUVData(MTools.rotateYUV420Degree270(bytes, image.getWidth(), image.getHeight()));
                }
            } else {
                if (settingMessageDto.getVideoOrientation() == 1) {
                    MCamera.this.cameraYUVData.getCameraYUVData(bytes);
                } else {
                    MCamera.this.cameraYUVData.getCameraYUVData(MTools.rotateYUV420Degree90(bytes, image.getWidth(), image.getHeight()));
                }
            }
            // Closing the image returns it to the reader; the reader delivers nothing more once
            // both of its images are held.
            image.close();
        }

        @Override
        public void run() {
            // Runs on the camera thread. The renderer always receives the unrotated NV21 buffer,
            // together with the camera id and preview size; the rotation above applies only to the
            // YUV callback.
            MCamera.this.mGLRenderer.setCameraId(cameraId);
            MCamera.this.mGLRenderer.setWidthAndHeight(preSize.getWidth(), preSize.getHeight());
            MCamera.this.mGLRenderer.updateImage(bytes);
        }
    }
}

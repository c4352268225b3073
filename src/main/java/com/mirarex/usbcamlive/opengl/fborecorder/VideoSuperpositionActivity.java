/*
 * Shows two live video sources on one landscape screen: a USB UVC camera and the device camera.
 * Each camera's preview callback queues its frames, and a preview thread pairs them and converts
 * or scales them with YuvUtil. runEngine then draws both into an offscreen Fbo, which is shown on
 * the preview texture and, while encoding, handed to MediaVideoManager. Encoded results come back
 * through encodeResultListener: they go into frameList for the RTMP push thread run by
 * RtmpPushHandler, or the manager records them to a file. The preview thread and the camera
 * callbacks share the frame lists, previewFrameCount under previewThreadSync and the overlay size
 * under scalesLock. GL objects and the media manager are created lazily on the preview thread, so
 * recording and pushing do nothing until the first pair is drawn, and onDestroy joins that thread
 * before releasing them.
 */
package com.mirarex.usbcamlive.opengl.fborecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.activity.HomeActivity;
import com.mirarex.usbcamlive.camera.CameraHelper;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.frame.Frame;
import com.mirarex.usbcamlive.frame.GetFrame;
import com.mirarex.usbcamlive.opengl.fborecorder.render.egl.EngineEglWrap;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.Fbo;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.TextureNode;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.YuvNode;
import com.mirarex.usbcamlive.opengl.fborecorder.utils.ScalesFrame;
import com.mirarex.usbcamlive.opengl.fborecorder.video.process.MediaVideoManager;
import com.mirarex.usbcamlive.opengl.fborecorder.views.PreviewView;
import com.mirarex.usbcamlive.opengl.fborecorder.views.TextureViewSceneHandle;
import com.mirarex.usbcamlive.utils.DisplayUtils;
import com.mirarex.usbcamlive.utils.MediaHandler;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.mirarex.usbcamlive.utils.RtmpPushHandler;
import com.libyuv.util.YuvUtil;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.usbcamera.manager.UVCCameraHelper;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.serenegiant.utils.HandlerThreadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * Runs in landscape with the screen kept on. It needs a SettingMessageDto extra under the key
 * "settingMessageDto"; without it init throws before any camera is opened.
 */
public class VideoSuperpositionActivity extends Activity implements CancelAdapt {
    private static final String TAG = "VideoSuperpositionActivity";
    private static final boolean DEBUG = false;

    // Handler消息类型
    private static final int CHANGE_CONTROL_STATE_TO_STOP = 1;
    /**
     * The values are msg.what codes for the handler below. Code 3 is RtmpPushHandler.NetWorkError,
     * the push error.
     */
    private static final int SWAP_IMAGE = 2;
    /**
     * Carries the new overlay width in arg1 and height in arg2. Both are written under scalesLock,
     * so a preview pass sees either the old pair or the new pair, never one of each.
     */
    private static final int CHANGE_SCALES_SIZE = 4;
    /**
     * Closes whichever of the three settings panels is visible and clears the setting state on
     * previewView.
     */
    private static final int HIDE_VIDEO_SETTING = 5;

    /**
     * The only scene name used: runEngine creates, activates and swaps the EGL scene under this
     * key.
     */
    private static final String SCENE_NAME = "MAIN_SCENE";

    // 画面比例选择界面的宽高比
    private final int ratio_4_3_width = 1280;
    /**
     * Both 4:3 values are layout sizes in pixels for changeGLSurfaceViewRatio, and the 4:3 button
     * also passes them to changeUsbPreviewSize as the USB preview size.
     */
    private final int ratio_4_3_height = 960;
    /**
     * The 16:9 pair is only a layout size; the 16:9 button resizes the USB preview to
     * currentResolution instead.
     */
    private final int ratio_16_9_width = 1920;
    private final int ratio_16_9_height = 1080;

    // 异步线程 用于延时重启USB相机预览
    private final Handler mAsyncHandler = HandlerThreadHandler.createHandler("VideoSuperpositionActivity");
    /**
     * True while a delayed run of task is pending on mAsyncHandler, so the frame callback and
     * onDestroy know there is a post to remove.
     */
    private boolean isPost = false;

    /**
     * Selects the preview loop started in init and the draw layout in runEngine: "ratio" gives a
     * side-by-side split, and any other value overlays a scaled frame on a full-size one.
     */
    private String displayMode = "superimpose";

    /**
     * Screen metrics passed to previewView once the YUV node exists. They come from one of two
     * DisplayUtils lookups, depending on whether a navigation bar was detected.
     */
    private DisplayMetrics outMetrics;

    /**
     * Read once in init for resolution, frame rate, camera id, RTMP address and FLV option, and
     * read again when pushing starts.
     */
    private SettingMessageDto settingMessageDto;

    // 状态参数
    private boolean isPreview = false;
    /**
     * isPreview is set by the USB connect and surface callbacks and gates the record button.
     * isRequest makes onAttachDev scan devices once, until onDetachDev clears it.
     */
    private boolean isRequest = false;

    // 系统相机帧尺寸大小
    private int currentResolution_W = ratio_16_9_width;
    /**
     * Replaced in init by the configured resolution. It sizes totalSize, the Fbo, the encoder
     * input and every full-frame NV21 conversion on the preview thread.
     */
    private int currentResolution_H = ratio_16_9_height;

    // 系统相机帧率
    private int MIN_FPS = 15;
    /**
     * Replaced in init by the bounds parsed from the configured frame-rate string. Both camera
     * helpers use them, and MAX_FPS is also the encoder rate.
     */
    private int MAX_FPS = 30;

    // 引擎的主类
    private EngineEglWrap mEngineEglWrap = null;
    // 离屏幕渲染 生产纹理Id
    private Fbo mFbo = null;
    // 显示yuv图像的节点
    private YuvNode yuvNode = null;
    // 显示纹理的节点(生产纹理Id最终显示和这里)
    private TextureNode mTextureNode = null;
    // 动画场景处理
    private TextureViewSceneHandle mTextureViewSceneHandle = null;

    // 判断当前activity是否正在执行销毁操作
    private boolean isDestroy = false;
    // 等待预览工作完成
    private final Object previewThreadSync = new Object();
    // 待处理的预览帧数量(为0时预览线程等待)
    private int previewFrameCount = 0;

    // 缩放大小
    private int scaleWidth = 640;
    /**
     * Overlay size; init overwrites these defaults from the resolution, and CHANGE_SCALES_SIZE or
     * ratio mode can change them later.
     */
    private int scaleHeight = 480;
    // YUV420大小
    private int totalSize;
    // 缩小后额yuv420大小
    private int scaleSize;

    // 当前数据是否需要覆盖和缩放
    private boolean isScale = false;
    /**
     * Per-pass flags: isCover is true when this pass took a new frame from usbCameraArrayList, and
     * isScale when it took one from systemCameraArrayList. A pass draws only if at least one is
     * true.
     */
    private boolean isCover = false;

    // USB相机和系统相机的帧数据集合
    private List<byte[]> usbCameraArrayList = Collections.synchronizedList(new ArrayList<>());
    /**
     * FIFO queues filled by the two camera callbacks. Which queue a camera feeds depends on
     * isSwap. Only the preview thread removes entries, at most one per list per pass, always from
     * the head.
     */
    private List<byte[]> systemCameraArrayList = Collections.synchronizedList(new ArrayList<>());
    // 锁 为了防止在处理的过程改变相机帧大小
    private Lock scalesLock = new ReentrantLock();

    // 是否交换图片
    private boolean isSwap = false;

    // 音视频管理器
    private MediaVideoManager mMediaVideoManager = null;
    // 是否开始推流
    private boolean isRtmpConnected = false;
    // 是否出现了推流错误
    private boolean pushError = false;
    // 推流地址
    private String rtmpUrl = "rtmp://pubsec.mudu.tv/watch/STREAM_ID?auth_key=AUTH_KEY";
    // 开启推流后 编码数据通过这个类放入帧缓存
    private GetFrame mGetFrame;
    // 推流的主类
    private RtmpPushHandler rtmpPushHandler;
    // 推流线程取帧时使用的锁
    private Lock getLock = new ReentrantLock();
    // 同步锁
    private Lock addLock = new ReentrantLock();

    // 处理预览帧并合成画面的线程
    private Thread previewHandlerThread;

    // 推流开始时间(微秒)
    private long startPushTime;

    // 定时任务 开始预览Usb相机
    private final TimerTask task = new TimerTask() {
        // Posted to mAsyncHandler as a Runnable, so it runs on that handler's thread and restarts
        // the USB preview there.
        @Override
        public void run() {
            initUsbPreview();
        }
    };

    // Handler处理类 UI更新在这里
    private final Handler handler = new Handler() {
        // Built with the no-argument constructor while the activity is constructed, so it is bound
        // to the main looper and every case below runs on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_CONTROL_STATE_TO_STOP:
                    changeControlStateToStop();
                    break;
                case SWAP_IMAGE:
                    // arg1 1 turns swap on and 2 turns it off; any other value leaves it as is.
                    // While swapped, each camera callback feeds the other list, so the device
                    // camera becomes the full-size layer and the USB camera the scaled overlay.
                    if (msg.arg1 == 1) {
                        isSwap = true;
                    } else if (msg.arg1 == 2) {
                        isSwap = false;
                    }
                    break;
                case RtmpPushHandler.NetWorkError:
                    // 推流出错
                    int errorCode = (int) msg.obj;
                    // The errorCode in msg.obj selects the toast; every branch then stops the push
                    // the same way.
                    if (errorCode == RtmpPushHandler.RTMP_ERROR_SETUP_URL_FAIL) {
                        showShortMsg("错误推流地址！正在停止推流...");
                    } else if (errorCode == RtmpPushHandler.RTMP_ERROR_CONNECT_FAIL) {
                        showShortMsg("请检查网络是否正常！正在停止推流...");
                    } else if (errorCode == RtmpPushHandler.RTMP_ERROR_OPEN_CONNECT_STREAM) {
                        showShortMsg("请检查网络是否正常！正在停止推流...");
                    } else if (errorCode == RtmpPushHandler.RTMP_ERROR_SEND_PACKET_FAIL) {
                        showShortMsg("数据发送失败！正在停止推流...");
                    } else {
                        showShortMsg("出现未知错误！正在停止推流...");
                    }
                    // Setting pushError first makes the stop branch of handleStartRtmpPush skip
                    // its own "stopping" toast and reset the flag. That branch runs only while the
                    // manager still reports isPushing; otherwise the same call takes the start
                    // path.
                    pushError = true;
                    handleStartRtmpPush();
                    break;
                case CHANGE_SCALES_SIZE:
                    // May wait for a preview pass in progress, since that pass holds scalesLock
                    // from the time it dequeues frames until it has drawn.
                    scalesLock.lock();
                    try {
                        scaleWidth = msg.arg1;
                        scaleHeight = msg.arg2;
                    } finally {
                        scalesLock.unlock();
                    }
                    break;
                case HIDE_VIDEO_SETTING:
                    if (videoUI != null) {
                        if (videoUI.getVisibility() == View.VISIBLE) {
                            videoUI.setVisibility(View.GONE);
                        }
                    }
                    if (videoSet != null) {
                        if (videoSet.getVisibility() == View.VISIBLE) {
                            videoSet.setVisibility(View.GONE);
                        }
                    }
                    if (videoRatioSet != null) {
                        if (videoRatioSet.getVisibility() == View.VISIBLE) {
                            videoRatioSet.setVisibility(View.GONE);
                        }
                    }
                    // Runs after the panels are hidden so previewView knows no settings panel is
                    // open.
                    if (previewView != null) {
                        previewView.setSettingState(false);
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown msg");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including starting the device camera and the preview thread, happens here
        // before the first onStart.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held key; returning true
        // consumes it so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart calls registerUSB as well, so a normal start registers twice; onStop undoes it
        // with unregisterUSB.
        if (mCameraHelper != null) {
            mCameraHelper.registerUSB();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCameraHelper != null) {
            mCameraHelper.registerUSB();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCameraHelper != null) {
            mCameraHelper.unregisterUSB();
        }
    }

    /**
     * 当前应用界面获取或失去焦点时回调
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied every time the window regains focus, hiding both
        // status and navigation bars with sticky immersive behaviour.
        if (hasFocus && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            //隐藏状态栏
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            //隐藏导航栏
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * 设置应用为全屏 或取消全屏模式
     */
    public void setFullscreen(boolean fullscreen, boolean hideNavigationBar) {
        int uiOptions;
        // When fullscreen is false the status-bar-hiding flag is added. When it is true only the
        // layout and sticky flags are set, so the status bar stays visible.
        if (!fullscreen) {
            // 全屏
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // 隐藏状态栏
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            // 取消全屏
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // The navigation bar is hidden only when hideNavigationBar is false; passing true leaves
        // it showing.
        if (!hideNavigationBar) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // Always makes both system bars transparent, so layout-fullscreen content shows through
        // them.
        setNavigationStatusColor(Color.TRANSPARENT);
    }

    /**
     * 设置底部导航栏颜色
     * 设置为透明后界面就会布满全屏
     */
    public void setNavigationStatusColor(int color) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added for the bar colours to take effect;
        // below Lollipop nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(color);
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isDestroy must be set before the wake-up below. The preview loop re-checks it right
        // after wait returns, so it exits instead of processing another frame.
        isDestroy = true;
        // Ends refreshMemoryThread's loop after its current sleep.
        isRefresh = false;
        // The preview thread is woken and joined before any GL object is destroyed, because
        // runEngine on that thread uses mEngineEglWrap, mFbo and mTextureNode.
        if (previewHandlerThread != null) {
            try {
                frameAvailableSoon();
                previewHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            previewHandlerThread = null;
        }
        // Stops the network push before the media manager is torn down, so encoder callbacks
        // already see isRtmpConnected false.
        handleStopRtmpPush();
        if (mMediaVideoManager != null) {
            mMediaVideoManager.stopRtmpPush();
            // An active recording is stopped explicitly so the file is finished before destroy
            // releases the manager.
            if (mMediaVideoManager.getRecordVideoState()) {
                mMediaVideoManager.stopRecordVideo();
            }
            mMediaVideoManager.destroy();
            mMediaVideoManager = null;
        }
        // Resets the push button to its idle look.
        changeControlStateToStop();
        if (mEngineEglWrap != null) {
            mEngineEglWrap.destroy();
            mEngineEglWrap = null;
        }
        if (mTextureNode != null) {
            mTextureNode.destroy();
            mTextureNode = null;
        }
        if (mFbo != null) {
            mFbo.destroy();
            mFbo = null;
        }
        // Releases the device camera after the preview thread has ended, so no preview callback
        // can wake a thread that is gone.
        if (cameraHelper != null) {
            cameraHelper.destroy();
            cameraHelper = null;
        }
        try {
            // Removes a pending restart task before quitting the looper. quit drops unprocessed
            // messages, and any exception is only logged.
            if (isPost) {
                mAsyncHandler.removeCallbacks(task);
            }
            mAsyncHandler.getLooper().quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCameraHelper != null) {
            // Releases the USB camera helper last, after the delayed restart task has been removed
            // and its looper quit.
            mCameraHelper.release();
        }
    }

    /**
     * 初始化参数
     */
    private void init() {
        // Keeps the screen on for the whole time this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_superposition);
        ButterKnife.bind(this);

        // Throws a NullPointerException when the intent has no extras; a missing DTO under the key
        // is caught by the explicit check below.
        Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        settingMessageDto = (SettingMessageDto) bundle.get("settingMessageDto");
        if (settingMessageDto == null) {
            throw new NullPointerException("无法获取配置信息！");
        }

        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        currentResolution_W = settingMessageDto.getResolution().getWidth();
        currentResolution_H = settingMessageDto.getResolution().getHeight();
        // Size of one full NV21/I420 frame: width × height luma plus half that for chroma. For
        // 1920x1080 that is 1920 × 1080 × 3 / 2 = 3,110,400 bytes.
        totalSize = currentResolution_W * currentResolution_H * 3 / 2;
        // 16:9 test by integer division. 1920x1080 gives 120 == 120, so the overlay is 120×5 by
        // 120×3 = 600x360. For 1280x720 it is 80, giving 400x240.
        if (currentResolution_W / 16 == currentResolution_H / 9) {
            scaleWidth = (currentResolution_W / 16) * 5;
            scaleHeight = (currentResolution_H / 9) * 3;
        } else if (currentResolution_W / 4 == currentResolution_H / 3) {
            scaleWidth = currentResolution_W / 4;
            scaleHeight = currentResolution_H / 3;
        } else {
            scaleWidth = (currentResolution_W / 16) * 5;
            scaleHeight = (currentResolution_H / 10) * 3;
        }
        // Overlay frame size in bytes; for 600x360 it is 324,000. It is computed once here and
        // again in ratio mode.
        scaleSize = scaleWidth * scaleHeight * 3 / 2;

        String videoFps = settingMessageDto.getVideoFps();
        // Expects the format "[min, max]". For "[15, 30]": the split gives "[15" and "30]", then
        // "[15" split on '[' yields "15", and "30]" split on ']' yields "30". Any other format
        // throws here.
        String[] fps = videoFps.split(", ");
        String fpsMin = fps[0];
        String fpsMax = fps[1];
        MIN_FPS = Integer.parseInt(fpsMin.split("\\[")[1]);
        MAX_FPS = Integer.parseInt(fpsMax.split("\\]")[0]);

        // Picks which DisplayUtils lookup supplies the screen metrics, based on whether a
        // navigation bar was detected.
        if (DisplayUtils.checkDeviceHasNavigationBar_first(this)) {
            outMetrics = DisplayUtils.getScreenRelatedInformation(this);
        } else {
            outMetrics = DisplayUtils.getRealScreenRelatedInformation(this);
        }

        previewView = findViewById(R.id.yuvPreview);
        // Seeds previewView with the overlay size and the full frame size, and gives it the UI
        // handler so it can post messages such as CHANGE_SCALES_SIZE.
        previewView.setPrePoint(0, 0);
        previewView.setScalesSize(scaleWidth, scaleHeight);
        previewView.setViewSize(currentResolution_W, currentResolution_H);
        previewView.setHandler(handler);
        // 赋能为动画场景
        mTextureViewSceneHandle = new TextureViewSceneHandle();
        // The scene handle wraps previewView's texture. runEngine draws nothing until the handle
        // reports isEffective.
        mTextureViewSceneHandle.init(previewView);
        // Both surface callbacks are no-ops; returning false from the destroyed callback tells the
        // texture owner not to release the SurfaceTexture here.
        mTextureViewSceneHandle.setSurfaceTextureListener(new TextureViewSceneHandle.OnSurfaceTextureAvailable() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }
        });

        videoUI = findViewById(R.id.videoUI);
        // 隐藏视频操控UI
        videoUI.setVisibility(View.GONE);

        videoSet = findViewById(R.id.videoSet);
        magic = findViewById(R.id.magic);

        // 画面比例设置界面
        videoRatioSet = findViewById(R.id.videoRatioSet);
        hideVideoRatioSet = findViewById(R.id.hideVideoRatioSet);
        ratio_16_9 = findViewById(R.id.ratio_16_9);
        // While the media manager reports isCoding, the ratio is left unchanged; in every case the
        // ratio panel closes afterwards.
        ratio_16_9.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (mMediaVideoManager != null && mMediaVideoManager.isCoding()) {
                    showShortMsg("当前正在进行视频录制或直播推流，无法更改画面比例。");
                } else {
                    if (!isRatio_16_9) {
                        // Applies only when 16:9 is not already current. It resizes the view,
                        // swaps the highlight colours and restarts the USB preview at
                        // currentResolution.
                        changeGLSurfaceViewRatio("16:9");
                        ratio_4_3.setTextColor(Color.BLACK);
                        ratio_16_9.setTextColor(Color.RED);
                        // 设置usb相机画面比例
                        changeUsbPreviewSize(currentResolution_W, currentResolution_H);
                        showLongMsg("当前正在将画面比例切换至16:9，如果出现画面不动的情况，请将画面切回到4:3并再次进行画面比例切换。");
                    }
                }
                videoRatioSet.setVisibility(View.GONE);
            }
        });
        ratio_4_3 = findViewById(R.id.ratio_4_3);
        ratio_4_3.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (mMediaVideoManager != null && mMediaVideoManager.isCoding()) {
                    showShortMsg("当前正在进行视频录制或直播推流，无法更改画面比例。");
                } else {
                    // Applies only when 4:3 is not already current. The USB preview is restarted
                    // at 1280x960, while the preview thread keeps converting with
                    // currentResolution.
                    if (!isRatio_4_3) {
                        changeGLSurfaceViewRatio("4:3");
                        ratio_4_3.setTextColor(Color.RED);
                        ratio_16_9.setTextColor(Color.BLACK);
                        // 设置usb相机画面比例
                        changeUsbPreviewSize(ratio_4_3_width, ratio_4_3_height);
                        showLongMsg("当前正在将画面比例切换至4:3，如果出现画面不动的情况，请将画面切回到16:9并再次进行画面比例切换。");
                    }
                }
                videoRatioSet.setVisibility(View.GONE);
            }
        });
        videoRatio = findViewById(R.id.videoRatio);
        // The ratio button starts hidden, so the ratio panel is only reachable once it is made
        // visible.
        videoRatio.setVisibility(View.GONE);
        // 设置画面比例为16:9
        changeGLSurfaceViewRatio("16:9");
        if (isRatio_4_3) {
            ratio_4_3.setTextColor(Color.RED);
            ratio_16_9.setTextColor(Color.BLACK);
        } else {
            ratio_4_3.setTextColor(Color.BLACK);
            ratio_16_9.setTextColor(Color.RED);
        }

        // 退出到主页按钮
        exitHome = findViewById(R.id.exit_home);
        exitHome.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // 跳转到HomeActivity
                Intent intent = new Intent(VideoSuperpositionActivity.this,HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP makes the existing HomeActivity, if it is in the task, come to the
                // front and finishes every activity above it, including this one.
                startActivity(intent);
            }
        });
        // 隐藏视频操控界面按钮
        hideUI = findViewById(R.id.hideUI);
        hideUI.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //改变videoUI的显示/隐藏状态
                videoUI.setVisibility(View.GONE);
                if (previewView != null) {
                    previewView.setSettingState(false);
                }
            }
        });
        // 显示视频操控界面按钮
        showUI = findViewById(R.id.showUI);
        showUI.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //改变videoUI的显示/隐藏状态
                videoUI.setVisibility(View.VISIBLE);
                if (previewView != null) {
                    previewView.setSettingState(true);
                }
            }
        });
        // 隐藏设置比例界面
        hideVideoRatioSet.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                videoRatioSet.setVisibility(View.GONE);
                if (previewView != null) {
                    previewView.setSettingState(false);
                }
            }
        });
        // 隐藏视频设置界面
        hideSet = findViewById(R.id.hideSet);
        hideSet.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoSet.setVisibility(View.GONE);
                if (previewView != null) {
                    previewView.setSettingState(false);
                }
            }
        });
        // 显示设置比例界面
        videoRatio.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                videoUI.setVisibility(View.GONE);
                videoRatioSet.setVisibility(View.VISIBLE);
                if (previewView != null) {
                    previewView.setSettingState(true);
                }
            }
        });
        // 显示视频设置界面
        control = findViewById(R.id.control);
        control.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoUI.setVisibility(View.GONE);
                videoSet.setVisibility(View.VISIBLE);
                if (previewView != null) {
                    previewView.setSettingState(true);
                }
            }
        });
        // Progress 0-100 is passed as is to the brightness control of the USB camera. Changes are
        // ignored until the camera is opened.
        mSeekBrightness.setMax(100);
        mSeekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                    mCameraHelper.setModelValue(UVCCamera.PU_BRIGHTNESS, progress);
                }
            }
        });

        // Same scheme as brightness, for the contrast control.
        mSeekContrast.setMax(100);
        mSeekContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                    mCameraHelper.setModelValue(UVCCamera.PU_CONTRAST, progress);
                }
            }
        });

        // 开始推流按钮
        pushVideo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // With settings present the address comes from them and must pass the pattern;
                // without settings the current rtmpUrl field is used unchecked.
                if (settingMessageDto != null) {
                    rtmpUrl = settingMessageDto.getRtmpUrl();
                    if (Pattern.matches("^((rtmp|rtmps)?:\\/\\/)[^\\s]+", rtmpUrl)) {
                        handleStartRtmpPush();
                    } else {
                        Toast.makeText(VideoSuperpositionActivity.this, "请输入正确的rtmp推流地址", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    handleStartRtmpPush();
                }
            }
        });
        // 切换输入音源按钮
        mSwitchVoice.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The audio choice is locked while a push is connected. The label is the only
                // stored state: haveAudio is computed later as "label is not R.string.pureVideo".
                if (!isRtmpConnected) {
                    String voiceState = mSwitchVoice.getText().toString();
                    if (voiceState.equals(getString(R.string.pureVideo))) {
                        mSwitchVoice.setText(getString(R.string.audioInput));
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_bigmicrophone, null);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mSwitchVoice.setCompoundDrawables(null, drawable, null, null);

                        showShortMsg("已禁止音频输入");
                    } else {
                        mSwitchVoice.setText(getString(R.string.pureVideo));
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_microphone_off, null);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mSwitchVoice.setCompoundDrawables(null, drawable, null, null);

                        showShortMsg("已开启音频输入");
                    }
                } else {
                    showShortMsg("推流过程不支持修改");
                }
            }
        });
        videoRecord = findViewById(R.id.videoRecord);
        // 开始录制按钮
        videoRecord.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Ignored until the USB preview is running. handleRecordVideo itself does nothing
                // until runEngine has created the media manager.
                if (isPreview) {
                    handleRecordVideo();
                }
            }
        });

        // Created once and reused by every push; initRtmpMuxer is called on it again at each
        // start.
        rtmpPushHandler = new RtmpPushHandler();

        // 判断主摄像头是前置还是后置
        if (settingMessageDto.getSystemCameraId().equals("0")) {
            cameraHelper = new CameraHelper(Camera.CameraInfo.CAMERA_FACING_BACK);  //后置
        } else {
            cameraHelper = new CameraHelper(Camera.CameraInfo.CAMERA_FACING_FRONT);  //前置
        }
        cameraHelper.setActivity(null);
        cameraHelper.setResolution(currentResolution_W, currentResolution_H);
        cameraHelper.setFPS(MIN_FPS, MAX_FPS);
        // Runs for every device-camera frame. The frame goes to the system list normally, and to
        // the USB list while swapped, then the preview thread is woken.
        cameraHelper.setPreviewCallback(new CameraHelper.previewCallback() {
            @Override
            public void onPreviewCallback(byte[] data) {
                if (isSwap) {
                    usbCameraArrayList.add(data);
                } else {
                    systemCameraArrayList.add(data);
                }
                // Once destruction starts no more wake-ups are sent, though the frame is still
                // queued.
                if (!isDestroy) {
                    frameAvailableSoon();
                }
            }
        });
        cameraHelper.startPreview();

        // 切换摄像头按钮
        // 单击切换摄像头
        switchCamera = findViewById(R.id.swCamera);
        switchCamera.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                cameraHelper.switchCamera();
            }
        });

        //获取usb相机画面显示控件和缓存的系统相机画面显示控件
        if (mTextureView != null) {
            // When mTextureView is set the USB camera previews into it. Otherwise a
            // UVCCameraTextureView is created only to carry this callback, and the preview starts
            // without a view.
            mUVCCameraView = (CameraViewInterface) mTextureView;
        } else {
            mUVCCameraView = new UVCCameraTextureView(this);
        }
        mUVCCameraView.setCallback(new CameraViewInterface.Callback() {
            @Override
            public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
                // Starts the USB preview once the surface exists and the camera is open; isPreview
                // stops a second start.
                if (!isPreview && mCameraHelper.isCameraOpened()) {
                    if (mTextureView != null) {
                        mCameraHelper.startPreview(mUVCCameraView);
                    } else {
                        mCameraHelper.startPreview(null);
                    }
                    isPreview = true;
                }
            }

            @Override
            public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
            }

            @Override
            public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
                // Stops the USB preview with its surface, only if it was running, and clears
                // isPreview so a later surface can restart it.
                if (isPreview && mCameraHelper.isCameraOpened()) {
                    mCameraHelper.stopPreview();
                    isPreview = false;
                }
            }
        });
        // 配置CameraHelper

        mCameraHelper = UVCCameraHelper.getInstance();
        mCameraHelper.setDefaultPreviewSize(currentResolution_W, currentResolution_H);
        mCameraHelper.setFps(MIN_FPS, MAX_FPS);
        mCameraHelper.setDefaultFrameFormat(UVCCamera.FRAME_FORMAT_MJPEG);
        if (mTextureView != null) {
            mCameraHelper.initUSBMonitor(this, mUVCCameraView, listener);
        } else {
            mCameraHelper.initUSBMonitor(this, null, listener);
        }

        mCameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
                // 一段时间内没有新的帧时重启USB相机预览
                if (isPost) {
                    // Acts as a watchdog: each USB frame cancels the pending restart and posts a
                    // new one 600 ms out. If 600 ms pass with no frame, task runs initUsbPreview
                    // to stop and restart the preview.
                    mAsyncHandler.removeCallbacks(task);
                    isPost = false;
                }
                mAsyncHandler.postDelayed(task, 600);
                isPost = true;

                // USB frames go to the USB list normally and to the system list while swapped,
                // mirroring the device-camera callback.
                if (isSwap) {
                    systemCameraArrayList.add(nv21Yuv);
                } else {
                    usbCameraArrayList.add(nv21Yuv);
                }
                if (!isDestroy) {
                    frameAvailableSoon();
                }
            }
        });

        // Ratio mode splits the output into two halves, each half the width and the full height.
        // For 1920x1080 that is 960x1080, so scaleSize becomes 1,555,200 bytes.
        if (displayMode.equals("ratio")) {
            scaleWidth = currentResolution_W / 2;
            scaleHeight = currentResolution_H;
            scaleSize = scaleWidth * scaleHeight * 3 / 2;
            previewHandlerThread = new Thread("handlePreview") {
                @Override
                public void run() {
                    handlePreviewRatio();
                }
            };
        } else {
            previewHandlerThread = new Thread("handlePreview") {
                @Override
                public void run() {
                    handlePreviewSuperimpose();
                }
            };
        }
        // The preview thread starts at once and blocks on previewThreadSync until the first camera
        // frame arrives.
        previewHandlerThread.start();
    }

    /**
     * 开启 Usb相机预览
     */
    private void initUsbPreview() {
        // A stop followed by a start, without a view; used by the watchdog task to recover a USB
        // stream that stopped delivering frames.
        if (mCameraHelper != null) {
            mCameraHelper.stopPreview();
            mCameraHelper.startPreview(null);
        }
    }

    /**
     * 更改分辨率
     *
     * @param width  新的宽度
     * @param height 新的高度
     */
    private void changeUsbPreviewSize(int width, int height) {
        // The preview is stopped around the size change and restarted without a view.
        if (mCameraHelper != null) {
            mCameraHelper.stopPreview();
            mCameraHelper.changePreviewSize(width, height);
            mCameraHelper.startPreview(null);
        }
    }

    // 获取当前画面比例
    private void getViewRatio() {
        // Integer-division test: 1280x960 gives 320 == 320 and sets 4:3, while 1920x1080 gives 480
        // vs 360 and sets 16:9.
        if (currentResolution_W / 4 == currentResolution_H / 3) {
            isRatio_4_3 = true;
            isRatio_16_9 = false;
        } else {
            isRatio_4_3 = false;
            isRatio_16_9 = true;
        }
    }

    // 自适应取景框 设置显示画面比例
    public void changeGLSurfaceViewRatio(String ratio) {
        // Sets fixed pixel sizes on the layout params. A string other than "4:3" or "16:9" leaves
        // the size and flags unchanged but still reapplies the params.
        if (previewView != null) {
            ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
            if (ratio.equals("4:3")) {
                layoutParams.width = ratio_4_3_width;
                layoutParams.height = ratio_4_3_height;
                isRatio_4_3 = true;
                isRatio_16_9 = false;
            } else if (ratio.equals("16:9")) {
                layoutParams.width = ratio_16_9_width;
                layoutParams.height = ratio_16_9_height;
                isRatio_4_3 = false;
                isRatio_16_9 = true;
            }
            previewView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 开始或停止录制视频
     */
    public void handleRecordVideo() {
        // A toggle layered on the encoder state. With the encoder running it starts or stops the
        // recording. Stopping also stops the encoder when no push is connected. With no encoder
        // running, it starts one in recording mode.
        if (mMediaVideoManager != null) {
            if (mMediaVideoManager.isCoding()) {
                if (!mMediaVideoManager.getRecordVideoState()) {
                    showShortMsg("开始录制视频...");
                    mMediaVideoManager.startRecordVideo();
                } else {
                    showShortMsg("正在停止录制...");
                    if (!isRtmpConnected) {
                        // No push is using the encoder, so stop ends the whole encoder, not just
                        // the recording.
                        mMediaVideoManager.stop();
                    } else {
                        mMediaVideoManager.stopRecordVideo();
                    }
                }
            } else {
                // The audio choice and a false push state are set before start(true) launches the
                // encoder for recording.
                showShortMsg("开始录制视频...");
                boolean haveAudio = !mSwitchVoice.getText().toString().equals(getString(R.string.pureVideo));
                mMediaVideoManager.setHaveAudio(haveAudio);
                mMediaVideoManager.setPushState(false);
                mMediaVideoManager.start(true);
            }
        }

    }

    /**
     * 开始或停止直播
     */
    private void handleStartRtmpPush() {
        // The manager only exists after the first composed frame, so a press before that does
        // nothing.
        if (mMediaVideoManager == null) {
            return;
        }
        if (!mMediaVideoManager.isPushing()) {
            // Resetting startPushTime lets the first config callback of this push stamp a fresh
            // start time.
            startPushTime = 0;
            // 提供一个缓存区 用于存放开启推流后编码得到的帧数据
            frameList = Collections.synchronizedList(new ArrayList<Frame>());
            // Each push gets a new frame list; the encoder callbacks add to it through mGetFrame,
            // and the push thread drains it.
            mGetFrame = new GetFrame(frameList);

            long startTime = System.currentTimeMillis();
            // 开启推流的初始化函数
            boolean haveAudio = !mSwitchVoice.getText().toString().equals(getString(R.string.pureVideo));
            // The handler is passed so the muxer can report later network errors as
            // RtmpPushHandler.NetWorkError messages. A negative result is an error code, and
            // nothing else changes.
            int connectResult = rtmpPushHandler.initRtmpMuxer(handler, rtmpUrl, currentResolution_W, currentResolution_H, startTime, haveAudio, settingMessageDto.getSaveFlv());

            // Read before the result check, so a failed connect leaves isRtmpConnected as the
            // handler reports it.
            isRtmpConnected = rtmpPushHandler.getConnectedState();
            if (connectResult < 0) {
                if (connectResult == RtmpPushHandler.RTMP_ERROR_SETUP_URL_FAIL) {
                    showShortMsg("直播失败：请输入正确的推流地址！");
                } else if (connectResult == RtmpPushHandler.RTMP_ERROR_CONNECT_FAIL) {
                    showShortMsg("直播失败：无法连接到服务器！");
                } else if (connectResult == RtmpPushHandler.RTMP_ERROR_OPEN_CONNECT_STREAM) {
                    showShortMsg("直播失败：RTMP Connect Stream Error.");
                } else {
                    showShortMsg("直播失败：" + connectResult);
                }
                return;
            }
            showShortMsg("成功连接到服务器，开始直播！");
            changeControlStateToStart();

            // The push thread runs startRtmpPush until stopRtmpPush ends it, taking frames from
            // frameList under getLock.
            if (isRtmpConnected) {
                // 开线程 启动推流 并传入缓存的集合
                new Thread("rtmpPushThread") {
                    @Override
                    public void run() {
                        rtmpPushHandler.startRtmpPush(frameList, getLock);
                    }
                }.start();
            }

            mMediaVideoManager.setPushState(true);
            // If recording already runs the encoder, the push is attached to it; otherwise the
            // encoder is started with start(false) and the current audio choice.
            if (mMediaVideoManager.isCoding()) {
                mMediaVideoManager.startRtmpPush();
            } else {
                mMediaVideoManager.setHaveAudio(haveAudio);
                mMediaVideoManager.start(false);
            }

        } else {
            // A user stop shows a toast; an error-driven stop already showed one, so it only
            // clears pushError.
            if (!pushError) {
                showShortMsg("正在停止推流...");
            } else {
                pushError = false;
            }
            handleStopRtmpPush();
            if (mMediaVideoManager != null) {
                mMediaVideoManager.stopRtmpPush();
                // A running recording keeps the encoder; stopping the recording stops it later.
                if (!mMediaVideoManager.getRecordVideoState()) {
                    mMediaVideoManager.stop();
                }
                mMediaVideoManager.setPushState(false);
            }
            changeControlStateToStop();
        }
    }

    /**
     * 停止直播
     */
    public void handleStopRtmpPush() {
        // Does nothing unless connected, so calling it twice, or from onDestroy after a stop, is
        // harmless.
        if (rtmpPushHandler != null) {
            // Clearing isRtmpConnected first makes the encoder callbacks stop queueing frames.
            // stopRtmpPush ends the push loop, then frameAvailableSoon wakes the push thread so it exits.
            if (isRtmpConnected) {
                isRtmpConnected = false;
                //断开推流连接
                rtmpPushHandler.stopRtmpPush();
                rtmpPushHandler.frameAvailableSoon();
            }
        }
    }

    /**
     * 推流按钮切换为未推流状态
     */
    public void changeControlStateToStop() {
        // Restores the start label and play icon; the drawable bounds must be set for
        // setCompoundDrawables to size it.
        if (pushVideo != null) {
            pushVideo.setText(getString(R.string.startLive));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_play, null);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            pushVideo.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * 推流按钮切换为推流中状态
     */
    public void changeControlStateToStart() {
        // Switches to the stop label and pause icon; called only after a successful connect.
        if (pushVideo != null) {
            pushVideo.setText(getString(R.string.stopLive));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_pause, null);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            pushVideo.setCompoundDrawables(null, drawable, null, null);
        }
    }

    // 帧数据回调处理对象
    private final MediaHandler.OnEncodeResultListener encodeResultListener = new MediaHandler.OnEncodeResultListener() {
        @Override
        public void onEncodeResultVideoConfig(byte[] sps, int sps_len, byte[] pps, int pps_len, byte[] sei,
                                              int sei_len) {
            // Every callback is gated on isRtmpConnected, so once handleStopRtmpPush clears it,
            // encoded data still reaches the recorder but nothing more is queued for the push.
            if (isRtmpConnected) {
                // Whichever config arrives first, video or audio, stamps the push start in
                // microseconds (nanoTime / 1000), and GetFrame receives it once.
                if (startPushTime == 0) {
                    startPushTime = System.nanoTime() / 1000;
                    mGetFrame.setStartPushTime(startPushTime);
                }
                rtmpPushHandler.writeVideoConfig(sps, sps_len, pps, pps_len, sei, sei_len);
            }
        }

        @Override
        public void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp,
                                        boolean isKeyFrame, int flag) {
            if (isRtmpConnected) {
                // addLock serializes audio and video additions to mGetFrame, which may arrive from
                // different encoder threads.
                addLock.lock();
                try {
                    mGetFrame.addVideoFrame(data, offset, length, timeStamp,
                            isKeyFrame, flag);
                } finally {
                    addLock.unlock();
                }
                // Wakes the push thread after each queued frame so it drains frameList.
                rtmpPushHandler.frameAvailableSoon();
            }
        }

        @Override
        public void onEncodeResultAudioConfig(byte[] data, int length) {

            if (isRtmpConnected) {
                if (startPushTime == 0) {
                    startPushTime = System.nanoTime() / 1000;
                    mGetFrame.setStartPushTime(startPushTime);
                }
                rtmpPushHandler.writeAudioConfig(data, length);
            }
        }

        @Override
        public void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp,
                                        int flag) {
            if (isRtmpConnected) {
                addLock.lock();
                try {
                    mGetFrame.addAudioFrame(data, offset, length, timeStamp, flag);
                } finally {
                    addLock.unlock();
                }
                rtmpPushHandler.frameAvailableSoon();
            }
        }

        @Override
        public void onRecordResult(final String videoPath) {
            // An empty or null path means there is nothing to report.
            if (TextUtils.isEmpty(videoPath)) {
                return;
            }
            // Posted to the main looper so the toast is shown on the UI thread, whichever thread
            // reports the result.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoSuperpositionActivity.this, "视频保存路径：" + videoPath, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * 当有帧数据备好时调用
     */
    public void frameAvailableSoon() {
        // Counts one pending frame and wakes the waiting preview thread. Every camera callback
        // calls it, and onDestroy calls it once more to release the thread.
        synchronized (previewThreadSync) {
            previewFrameCount++;
            previewThreadSync.notify();
        }
    }

    /**
     * 处理USB相机以及系统相机的帧数据(画面比例功能)
     */
    private void handlePreviewRatio() {
        // 准备预览图像帧
        byte[] systemFrame = null;
        byte[] usbFrame = null;
        // 要传递给动画场景的yuv数据集合
        ScalesFrame scalesFrame = new ScalesFrame();
        // 循环监听
        while (!isDestroy) {
            // Blocks only while no frame is pending. wait releases the monitor so callbacks can
            // increment the count.
            synchronized (previewThreadSync) {
                if (previewFrameCount == 0) {
                    try {
                        // 等待直到数据可用或处于销毁状态
                        previewThreadSync.wait();
                    } catch (final InterruptedException ie) {
                        ie.printStackTrace();
                        // An interrupt ends the preview thread for good.
                        return;
                    }
                    // Loops back so both isDestroy and the count are checked again; after the
                    // wake-up from onDestroy the while condition ends the loop.
                    continue;
                }
            }
            // Held for the whole pass so scaleWidth and scaleHeight cannot change between scaling
            // a frame and drawing it.
            scalesLock.lock();
            try {
                if (usbCameraArrayList != null && systemCameraArrayList != null) {
                    if (usbCameraArrayList.size() > 0) {
                        // A list with no new frame leaves the previous frame variable in place, so
                        // a pass with one new source redraws the other source's last frame.
                        usbFrame = usbCameraArrayList.remove(0);
                        isCover = true;
                    } else {
                        isCover = false;
                    }
                    // In ratio mode the USB frame is also scaled to the half-width size. The
                    // result stays in finallyBytes, separate from finallyScaleBytes, so processing
                    // the system frame below cannot overwrite it.
                    if (usbFrame != null && isCover) {
                        // Reallocated only when absent or resized; for 1920x1080 this one
                        // 3,110,400-byte buffer is reused every pass.
                        if (i420Data == null || i420Data.length != totalSize) {
                            i420Data = new byte[totalSize];
                        }
                        YuvUtil.yuvNV21ToI420(usbFrame, currentResolution_W,
                                currentResolution_H, i420Data);
                        // Sized by scaleSize, which ratio mode set in init; for 1920x1080 that is
                        // 960 × 1080 × 1.5 = 1,555,200 bytes.
                        if (i420ScaleData == null || i420ScaleData.length != scaleSize) {
                            i420ScaleData = new byte[scaleSize];
                        }
                        YuvUtil.yuvScaleI420(i420Data, currentResolution_W, currentResolution_H,
                                i420ScaleData, scaleWidth, scaleHeight, 0);
                        if (finallyBytes == null || finallyBytes.length != i420ScaleData.length) {
                            finallyBytes = new byte[i420ScaleData.length];
                        }
                        YuvUtil.yuvI420ToNV21(i420ScaleData, scaleWidth, scaleHeight, finallyBytes);
                        usbFrame = finallyBytes;
                    }

                    if (systemCameraArrayList.size() > 0) {
                        systemFrame = systemCameraArrayList.remove(0);
                        isScale = true;
                    } else {
                        isScale = false;
                    }
                    if (systemFrame != null && isScale) {
                        //Yuv420SP格式: 是由一个Y平面后面紧跟一个UV平面组成.
                        //Yuv420P格式:  是由一个Y平面, 紧跟一个U平面, 再紧跟一个V平面组成

                        if (i420Data == null || i420Data.length != totalSize) {
                            i420Data = new byte[totalSize];
                        }
                        YuvUtil.yuvNV21ToI420(systemFrame, currentResolution_W,
                                currentResolution_H, i420Data);
                        // Front-camera frames are mirrored left to right before scaling, whatever
                        // the swap state.
                        if (cameraHelper.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // 缓存为空 或 大小不合适 分配新的数据
                            if (mirrorData == null || mirrorData.length != i420Data.length) {
                                mirrorData = new byte[i420Data.length];
                            }
                            YuvUtil.yuvMirrorI420LeftRight(i420Data, currentResolution_W,
                                    currentResolution_H, mirrorData);
                            if (i420ScaleData == null || i420ScaleData.length != scaleSize) {
                                i420ScaleData = new byte[scaleSize];
                            }
                            YuvUtil.yuvScaleI420(mirrorData, currentResolution_W, currentResolution_H,
                                    i420ScaleData, scaleWidth, scaleHeight, 0);
                        } else {
                            if (i420ScaleData == null || i420ScaleData.length != scaleSize) {
                                i420ScaleData = new byte[scaleSize];
                            }
                            YuvUtil.yuvScaleI420(i420Data, currentResolution_W, currentResolution_H,
                                    i420ScaleData, scaleWidth, scaleHeight, 0);
                        }
                        if (finallyScaleBytes == null || finallyScaleBytes.length != i420ScaleData.length) {
                            finallyScaleBytes = new byte[i420ScaleData.length];
                        }
                        YuvUtil.yuvI420ToNV21(i420ScaleData, scaleWidth, scaleHeight, finallyScaleBytes);
                        systemFrame = finallyScaleBytes;
                    }

                    // The size is written every pass, but the frame only changes when a new system
                    // frame was processed.
                    scalesFrame.setScalesWidth(scaleWidth);
                    scalesFrame.setScalesHeight(scaleHeight);
                    scalesFrame.setScalesFrame(systemFrame);

                    // Nothing is drawn until both sources have produced at least one frame.
                    if (usbFrame != null && systemFrame != null) {
                        if (isCover || isScale) {
                            // 画面显示
                            runEngine(usbFrame, scalesFrame);
                        }
                    }
                }

                // One count is consumed per pass whether or not anything was drawn, under the
                // monitor that frameAvailableSoon increments it under.
                synchronized (previewThreadSync) {
                    // Consumed under the same monitor that frameAvailableSoon increments under.
                    previewFrameCount--;
                }
            } finally {
                scalesLock.unlock();
            }
        }
    }

    /**
     * Work buffers owned by the preview thread. They are reused across passes and reallocated only
     * when absent or when the needed size changes.
     */
    private byte[] i420Data;
    private byte[] i420ScaleData;
    private byte[] mirrorData;
    private byte[] finallyBytes;
    private byte[] finallyScaleBytes;

    /**
     * 处理USB相机以及系统相机的帧数据(直接叠加功能)
     */
    private void handlePreviewSuperimpose() {
        // 准备预览图像帧
        byte[] systemFrame = null;
        // In this mode the main-layer frame is drawn at full resolution, and only the overlay
        // frame is scaled.
        byte[] usbFrame = null;
        // 要传递给动画场景的yuv数据集合
        ScalesFrame scalesFrame = new ScalesFrame();

        // 当前缩放缓存对应的宽高
        int imgWidth = 0;
        // Size the overlay buffer was last allocated for. Comparing it with scaleWidth and
        // scaleHeight picks up CHANGE_SCALES_SIZE changes, which scaleSize does not track.
        int imgHeight = 0;
        // 循环监听
        while (!isDestroy) {
            synchronized (previewThreadSync) {
                if (previewFrameCount == 0) {
                    try {
                        // 等待直到数据可用或处于销毁状态
                        previewThreadSync.wait();
                    } catch (final InterruptedException ie) {
                        ie.printStackTrace();
                        return;
                    }
                    continue;
                }
            }
            scalesLock.lock();
            try {
                if (usbCameraArrayList != null && systemCameraArrayList != null) {
                    if (usbCameraArrayList.size() > 0) {
                        usbFrame = usbCameraArrayList.remove(0);
                        isCover = true;
                    } else {
                        isCover = false;
                    }
                    //前置摄像头画面交换到主画面时 做左右镜像处理
                    if (cameraHelper.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // When swapped, the USB list holds device-camera frames. For the front
                        // camera these are mirrored at full resolution into finallyBytes so they
                        // stay separate from the overlay output.
                        if (isSwap && isCover) {
                            if (i420Data == null || i420Data.length != totalSize) {
                                i420Data = new byte[totalSize];
                            }
                            YuvUtil.yuvNV21ToI420(usbFrame, currentResolution_W,
                                    currentResolution_H, i420Data);
                            if (mirrorData == null || mirrorData.length != i420Data.length) {
                                mirrorData = new byte[i420Data.length];
                            }
                            YuvUtil.yuvMirrorI420LeftRight(i420Data, currentResolution_W,
                                    currentResolution_H, mirrorData);
                            if (finallyBytes == null || finallyBytes.length != mirrorData.length) {
                                finallyBytes = new byte[mirrorData.length];
                            }
                            YuvUtil.yuvI420ToNV21(mirrorData, currentResolution_W, currentResolution_H, finallyBytes);
                            usbFrame = finallyBytes;
                        }
                    }

                    //缩放系统相机的帧 结果为NV21格式
                    if (systemCameraArrayList.size() > 0) {
                        systemFrame = systemCameraArrayList.remove(0);
                        isScale = true;
                    } else {
                        isScale = false;
                    }
                    if (systemFrame != null && isScale) {
                        //Yuv420SP格式: 是由一个Y平面后面紧跟一个UV平面组成.
                        //Yuv420P格式:  是由一个Y平面, 紧跟一个U平面, 再紧跟一个V平面组成
                        if (i420Data == null || i420Data.length != totalSize) {
                            i420Data = new byte[totalSize];
                        }
                        YuvUtil.yuvNV21ToI420(systemFrame, currentResolution_W,
                                currentResolution_H, i420Data);
                        // Not swapped means the system list holds device-camera frames, so
                        // front-camera frames are mirrored here; swapped USB frames in this list
                        // are never mirrored.
                        if (cameraHelper.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && !isSwap) {
                            //左右镜像
                            if (mirrorData == null || mirrorData.length != i420Data.length) {
                                mirrorData = new byte[i420Data.length];
                            }
                            YuvUtil.yuvMirrorI420LeftRight(i420Data, currentResolution_W, currentResolution_H, mirrorData);

                            // Allocates width × height × 1.5 bytes when the size changes; for
                            // 600x360 that is 324,000 bytes. The same buffer is reused while the
                            // size holds.
                            if (i420ScaleData == null || imgWidth != scaleWidth || imgHeight != scaleHeight) {
                                imgWidth = scaleWidth;
                                imgHeight = scaleHeight;
                                i420ScaleData = new byte[(int) (scaleWidth * scaleHeight * 1.5)];
                            }
                            scalesFrame.setScalesWidth(scaleWidth);
                            scalesFrame.setScalesHeight(scaleHeight);
                            YuvUtil.yuvScaleI420(mirrorData, currentResolution_W, currentResolution_H,
                                    i420ScaleData, scaleWidth, scaleHeight, 0);
                        } else {
                            if (i420ScaleData == null || imgWidth != scaleWidth || imgHeight != scaleHeight) {
                                imgWidth = scaleWidth;
                                imgHeight = scaleHeight;
                                i420ScaleData = new byte[(int) (scaleWidth * scaleHeight * 1.5)];
                            }
                            scalesFrame.setScalesWidth(scaleWidth);
                            scalesFrame.setScalesHeight(scaleHeight);
                            YuvUtil.yuvScaleI420(i420Data, currentResolution_W, currentResolution_H,
                                    i420ScaleData, scaleWidth, scaleHeight, 0);
                        }
                        if (finallyScaleBytes == null || finallyScaleBytes.length != i420ScaleData.length) {
                            finallyScaleBytes = new byte[i420ScaleData.length];
                        }
                        YuvUtil.yuvI420ToNV21(i420ScaleData, scaleWidth, scaleHeight, finallyScaleBytes);
                        systemFrame = finallyScaleBytes;
                        // scalesFrame keeps the last processed overlay between passes that bring
                        // no new system frame.
                        scalesFrame.setScalesFrame(systemFrame);
                    }

                    if (usbFrame != null && systemFrame != null) {
                        if (isCover || isScale) {
                            // 画面显示
                            runEngine(usbFrame, scalesFrame);
                        }
                    }
                }

                synchronized (previewThreadSync) {
                    previewFrameCount--;
                }
            } finally {
                scalesLock.unlock();
            }
        }
    }

    /**
     * 开启画面处理引擎
     *
     * @param usbFrame 从usb相机中获得的yuv数据
     * @param frame    从系统相机中获得的已经压缩后的yuv数据
     */
    private void runEngine(byte[] usbFrame, ScalesFrame frame) {
        // Returns without drawing or creating anything until the scene handle reports isEffective;
        // frames processed meanwhile are dropped.
        if (mTextureViewSceneHandle == null || !mTextureViewSceneHandle.isEffective()) {
            return;
        }
        // 初始化EngineEglWrap
        if (mEngineEglWrap == null) {
            // The first drawable pass builds the EGL wrapper, scene, Fbo, nodes and media manager
            // on the preview thread, which later binds and draws with them. A non-null
            // mEngineEglWrap marks this as done.
            mEngineEglWrap = new EngineEglWrap(null);
            // 创建渲染场景
            mEngineEglWrap.createScene(SCENE_NAME, mTextureViewSceneHandle.getSurfaceTexture());

            // 初始化Fbo
            mFbo = Fbo.create(currentResolution_W, currentResolution_H, 0);

            // 初始化yuv渲染器
            yuvNode = YuvNode.create(currentResolution_W, currentResolution_H, 0);
            // An exception thrown here leaves the preview thread's run method.
            if (yuvNode == null) {
                throw new NullPointerException("YuvNode 创建失败！");
            }
            // The YUV node renders into the Fbo, so its viewport matches the Fbo size, which
            // equals currentResolution.
            yuvNode.setPreviewSize(mFbo.getWidth(), mFbo.getHeight());

            // previewView receives the node here.
            previewView.setYuvNode(yuvNode);
            // 设置设备屏幕分辨率信息
            if (outMetrics != null) {
                previewView.setDisplayMetrics(outMetrics);
            }

            // 初始化纹理渲染器
            mTextureNode = TextureNode.create(mTextureViewSceneHandle.getTextureViewWidth(), mTextureViewSceneHandle.getTextureViewHeight());
            // The texture node is sized to the view, not the frame, so the Fbo image is drawn to
            // fit the on-screen texture.
            if (mTextureNode == null) {
                throw new NullPointerException("TextureNode 创建失败！");
            }
            // 设置渲染器纹理Id
            mTextureNode.setTextureId(mFbo.getTextureId());

            // 初始化MediaVideoManager
            MediaVideoManager.Config config = new MediaVideoManager.Config();
            // The encoder shares the engine's EGL context and reads the Fbo's texture, so it
            // encodes exactly what was composed, at the Fbo size and MAX_FPS. Recordings go under
            // DCIM/CamLive/.
            config.setEglContext(mEngineEglWrap.getEglContext());
            config.setInputTexId(mFbo.getTextureId());
            config.setVideoWidth(mFbo.getWidth());
            config.setVideoHeight(mFbo.getHeight());
            config.setFps(MAX_FPS);
            config.setVideoRotate(0);
            config.setVideoFileDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + File.separator + "CamLive" + File.separator);
            mMediaVideoManager = new MediaVideoManager();
            mMediaVideoManager.init(config);
            mMediaVideoManager.setEncodeResultListener(encodeResultListener);
        }

        // Draws only when the scene can be made current; otherwise the pass ends and the encoder
        // gets no new frame.
        if (mEngineEglWrap.activeScene(SCENE_NAME)) {
            // 将渲染内容合并到Fbo
            mFbo.bind();

            if (displayMode.equals("ratio")) {
                // Ratio layout: the USB frame fills the left scalesWidth columns and the system
                // frame starts at x = scalesWidth. With 1920x1080 each half is 960x1080.
                yuvNode.setScalesState(false);
                yuvNode.setYuvSize(frame.scalesWidth, frame.scalesHeight);
                yuvNode.draw(usbFrame);

                yuvNode.setScalesState(true);
                yuvNode.setOriginatePosition(frame.scalesWidth, 0);
                yuvNode.setYuvSize(frame.scalesWidth, frame.scalesHeight);
                yuvNode.draw(frame.scalesFrame);
            } else {
                // Overlay layout: the first frame is drawn unscaled at full resolution, then the
                // scaled frame is drawn after it into the same Fbo.
                yuvNode.setScalesState(false);
                yuvNode.setYuvSize(currentResolution_W, currentResolution_H);
                yuvNode.draw(usbFrame);

                yuvNode.setScalesState(true);
                yuvNode.setYuvSize(frame.scalesWidth, frame.scalesHeight);
                yuvNode.draw(frame.scalesFrame);
            }
            mFbo.unbind();

            // 显示Fbo内容
            mTextureNode.draw();

            mEngineEglWrap.swapScene(SCENE_NAME);

            // updateFrame runs while holding previewThreadSync, so camera callbacks calling
            // frameAvailableSoon wait until the encoder has taken this frame.
            synchronized (previewThreadSync) {
                if (mMediaVideoManager.isCoding()) {
                    mMediaVideoManager.updateFrame();
                }
            }
        }
    }

    private boolean isRefresh = true;
    /**
     * While isRefresh stays true it calls refreshMemory every 30 seconds. An interrupt only cuts a
     * sleep short, and the first line sets isRefresh to true again when the thread starts.
     */
    private final Thread refreshMemoryThread = new Thread("refreshMemoryThread") {
        @Override
        public void run() {
            super.run();
            isRefresh = true;
            while (isRefresh) {
                refreshMemory();
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private TextView magic;
    // 画面比例设置界面
    private LinearLayout videoRatioSet;
    private ImageView hideVideoRatioSet;
    private TextView ratio_4_3;
    private TextView ratio_16_9;
    // 当前画面比例状态
    private boolean isRatio_4_3;
    private boolean isRatio_16_9;
    // 显示画面比例设置界面按钮
    private TextView videoRatio;
    // 音视频直播录制功能
    private TextView videoRecord;
    private LinearLayout videoUI;
    private LinearLayout videoSet;

    // 返回到主页按钮
    private ImageView exitHome;
    // 隐藏视频操作界面
    private ImageView hideUI;
    // 显示视频操作界面
    private ImageView showUI;
    // 隐藏视频设置界面
    private ImageView hideSet;
    // 系统相机切换前/后置功能
    private ImageView switchCamera;
    // 显示画面的纹理图
    public View mTextureView;
    // 显示视频设置界面按钮
    private TextView control;

    // 开启推流
    @BindView(R.id.pushVideo)
    public TextView pushVideo;
    // 切换音频输入
    @BindView(R.id.switch_rec_voice)
    public TextView mSwitchVoice;

    // 亮度调节
    @BindView(R.id.seekBar_brightness)
    public SeekBar mSeekBrightness;
    // 对比度调节
    @BindView(R.id.seekBar_contrast)
    public SeekBar mSeekContrast;

    /**
     * The target view for both the layout ratio and the scene handle; it also gets the YUV node
     * and screen metrics from runEngine.
     */
    private PreviewView previewView;

    // 帧数据
    private List<Frame> frameList;

    // USB相机预览
    private UVCCameraHelper mCameraHelper;
    /**
     * Either mTextureView cast to the camera view interface or a view created in init only to
     * carry surface callbacks.
     */
    private CameraViewInterface mUVCCameraView;

    private final UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
        @Override
        public void onAttachDev(UsbDevice device) {
            // Scans devices on the first attach only; later attaches are ignored until a detach
            // clears isRequest.
            if (!isRequest) {
                isRequest = true;
                if (mCameraHelper != null) {
                    // Cleared before scanning, so UsbAudio describes only the audio interface
                    // found in this scan. When several devices have one, the last one wins.
                    UsbAudio.haveAudio = false;

                    // 获取usb设备
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    if (usbManager != null) {
                        // count is the device's position in the filtered list that
                        // requestPermission picks from. It increases for every device in it,
                        // including skipped ones.
                        int count = 0;
                        int flag = 0;
                        List<UsbDevice> deviceList = mCameraHelper.getUSBMonitor().getDeviceList(
                                DeviceFilter.getDeviceFilters(VideoSuperpositionActivity.this, R.xml.device_filter));
                        for (UsbDevice usbDevice : deviceList) {
                            String product_name = usbDevice.getProductName();
                            // Devices whose product name contains "Capture", case-insensitively,
                            // are rejected unless the name also contains the second name tested
                            // here.
                            if (product_name != null && product_name.toUpperCase().contains("Capture".toUpperCase())
                                    && !product_name.toUpperCase().contains("MiraBox".toUpperCase())) {
                                showShortMsg("无法识别当前设备：" + usbDevice.getProductName());
                                count++;
                                continue;
                            }

                            int numInterfaces = usbDevice.getInterfaceCount();
                            if (numInterfaces > 0) {
                                for (int j = 0; j < numInterfaces; j++) {
                                    UsbInterface usbInterface = usbDevice.getInterface(j);
                                    int interfaceClass = usbInterface.getInterfaceClass();
                                    // An audio interface with at least one endpoint records its
                                    // id, first endpoint address, packet size and, on Lollipop and
                                    // later, alternate setting for UsbAudio.
                                    if (interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                                        if (usbInterface.getEndpointCount() > 0) {
                                            UsbAudio.haveAudio = true;
                                            UsbAudio.IN_FACE_NUM = usbInterface.getId();
                                            UsbAudio.EP_ISO_IN = usbInterface.getEndpoint(0).getAddress();
                                            UsbAudio.MAX_PACKET_SIZE = usbInterface.getEndpoint(0).getMaxPacketSize();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                UsbAudio.alternateSetting = usbInterface.getAlternateSetting();
                                            }
                                        }
                                    } else if (interfaceClass != UsbConstants.USB_CLASS_VIDEO) {
                                        // Interfaces that are neither audio nor video do not set
                                        // flag.
                                        continue;
                                    }
                                    // 含有音频或视频接口的设备需要申请权限
                                    flag = 1;
                                }
                                // Permission is requested at most once per device, however many
                                // audio or video interfaces it has, and flag is reset for the next
                                // device.
                                if (flag != 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        showShortMsg("申请设备权限：" + usbDevice.getProductName());
                                    } else {
                                        showShortMsg("申请设备权限：" + usbDevice);
                                    }
                                    mCameraHelper.requestPermission(count);
                                    flag = 0;
                                }
                            } else {
                                // A device with no interfaces is not inspected further; permission
                                // is requested for it directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    showShortMsg("申请设备权限：" + usbDevice.getProductName());
                                } else {
                                    showShortMsg("申请设备权限：" + usbDevice);
                                }
                                mCameraHelper.requestPermission(count);
                            }
                            count++;
                        }
                    } else {
                        showShortMsg("无法获取usb设备。");
                    }
                }
            }
        }

        @Override
        public void onDetachDev(UsbDevice device) {
            // Closes the camera and re-enables scanning only if a scan happened.
            if (isRequest) {
                isRequest = false;
                if (mCameraHelper != null) {
                    mCameraHelper.closeCamera();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showShortMsg("拔出设备：" + device.getProductName());
                } else {
                    showShortMsg("拔出设备：" + device);
                }
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            // On failure isPreview is cleared, so the record button does nothing. On success it is
            // set before the delayed setup.
            if (!isConnected) {
                showShortMsg("连接失败，请检查解析参数。");
                isPreview = false;
            } else {
                showLongMsg("正在连接...");
                isPreview = true;
                // Waits 2.5 s, then reads the camera's brightness and contrast into the sliders on
                // a short-lived thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Gives this thread a looper for the work in initSeekValue.
                        Looper.prepare();
                        initSeekValue();
                        // Ends the loop once the messages already queued are handled.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            // A disconnect is only logged; closing the camera happens in onDetachDev.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i("", "断开与设备：" + device.getProductName() + "的连接");
            } else {
                Log.i("", "断开与设备：" + device + "的连接");
            }
        }

        @Override
        public void onCancelDev(UsbDevice device) {
            // Shown when the user refuses USB permission; no retry is made from here.
            showShortMsg("无法获取设备权限！");
        }
    };

    // 系统相机预览
    private CameraHelper cameraHelper;

    public void refreshMemory() {
        // Requests a garbage collection and runs pending finalizers; the runtime may treat both as
        // hints.
        System.gc();
        System.runFinalization();
    }

    public void initSeekValue() {
        // Copies the camera's current brightness and contrast into the sliders; their change
        // listeners then write the same values back to the camera.
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            mSeekBrightness.setProgress(mCameraHelper.getModelValue(UVCCamera.PU_BRIGHTNESS));
            mSeekContrast.setProgress(mCameraHelper.getModelValue(UVCCamera.PU_CONTRAST));
        }
    }

    /**
     * Toast helpers shared by the UI code; both call Toast.makeText on the thread that invokes
     * them.
     */
    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showLongMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows a live preview from the phone camera through an OpenGL renderer and, when the settings
 * pick a USB source, a second GL view fed by UVC preview frames; it can push the encoded stream
 * over RTMP and record it to MP4. The SettingMessageDto in the launching intent fixes orientation,
 * resolution, frame-rate range and source before any view is built. Raw NV21 frames go to
 * MediaHandler via setRawYuv, whose encode callbacks feed codec config to RtmpPushHandler and
 * queue frames through GetFrame into a list drained by a dedicated push thread. isRtmpConnected is
 * the shared flag that gates frame intake on both sides; handleStopRtmpPush clears it before the
 * muxer stops. USB monitor callbacks request device permissions, sync the brightness and contrast
 * sliders and tear the push down when a device is detached.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.camera.MCamera;
import com.mirarex.usbcamlive.camera.MGLRenderer;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.frame.Frame;
import com.mirarex.usbcamlive.frame.GetFrame;
import com.mirarex.usbcamlive.list.MyLinkedList;
import com.mirarex.usbcamlive.utils.DisplayUtils;
import com.mirarex.usbcamlive.utils.MediaHandler;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.mirarex.usbcamlive.utils.RtmpPushHandler;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.usbcamera.encoder.RecordParams;
import com.torlaren.usbcamera.manager.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import me.jessyan.autosize.internal.CancelAdapt;

public class VideoMoreLiveActivity extends AppCompatActivity implements CameraDialog.CameraDialogParent, CameraViewInterface.Callback, CancelAdapt {

    /**
     * Used only by the handler's default branch when it logs an unknown message code.
     */
    private static final String TAG = "Debug";

    private static final boolean DEBUG = false;

    /**
     * Message codes for handler; they share one switch with RtmpPushHandler.NetWorkError, so as
     * case labels they must all hold distinct constant values or the switch does not compile.
     */
    private static final int CHANGE_CONTROL_STATE_TO_STOP = 1;
    private static final int INIT_VIDEO_SETTINGS = 2;

    private ImageView switchCamera;
    private ImageView exitHome;
    private LinearLayout videoUI;
    private ImageView hideUI;
    private ImageView showUI;
    private LinearLayout videoSet;
    private ImageView hideSet;
    private TextView control;
    private TextView magic;
    private TextView videoRecord;
    private ImageView showVideo;
    private ImageView hideVideo;
    private LinearLayout videoList;

    /**
     * Filled by ButterKnife.bind in onCreate, which runs before initView attaches listeners to
     * these views.
     */
    @BindView(R.id.pushVideo)
    public TextView pushVideo;
    @BindView(R.id.switch_rec_voice)
    public TextView mSwitchVoice;

    @BindView(R.id.seekBar_brightness)
    public SeekBar mSeekBrightness;
    @BindView(R.id.seekBar_contrast)
    public SeekBar mSeekContrast;

    /**
     * When non-null it serves as the UVC camera view and is passed to the USB monitor and to
     * startPreview; otherwise onCreate builds a UVCCameraTextureView and both calls get null.
     */
    public View mTextureView;
    private CameraViewInterface mUVCCameraView;
    private UVCCameraHelper mCameraHelper;

    private RtmpPushHandler rtmpPushHandler;
    private MediaHandler mediaHandler;

    /**
     * True only between a successful initRtmpMuxer and handleStopRtmpPush; read by the USB preview
     * threads, the encoder callbacks, the audio toggle and handleRecordVideo.
     */
    private boolean isRtmpConnected = false;
    /**
     * Whether the UVC preview counts as running; set by onConnectDev and by the surface callbacks,
     * which check it so they do not start or stop the preview twice.
     */
    private boolean isPreview;
    /**
     * Set on the first handled attach so the device scan and permission requests run once;
     * onDetachDev clears it, allowing the next attach to scan again.
     */
    private boolean isRequest;

    /**
     * Replaced with settingMessageDto.getRtmpUrl() before each validation and each push start, so
     * this initial value is not what gets pushed.
     */
    private String rtmpUrl = "rtmp://sendtc3a.douyu.com/live/YOUR_STREAM_KEY";

    /**
     * Output size sent to the muxer and encoder; the push button may swap these two for portrait
     * phone output.
     */
    int currentResolution_W;
    int currentResolution_H;
    /**
     * Frame-rate bounds parsed in onCreate; both go to the camera helper and MAX_FPS also to the
     * encoder.
     */
    int MAX_FPS;
    int MIN_FPS;

    /**
     * Microsecond start time of the current push; 0 means not yet set, so the first video or audio
     * config callback of a session records it.
     */
    private long startPushTime;

    /**
     * Queue shared by GetFrame, which adds encoded frames, and the rtmpPushThread that drains it;
     * both are replaced at each push start.
     */
    private MyLinkedList<Frame> frameList;
    private GetFrame mGetFrame;

    private SettingMessageDto settingMessageDto;
    private DisplayMetrics outMetrics;

    private GLSurfaceView glSurfaceView;
    private MGLRenderer cameraGLRender;
    private MCamera mCamera2; // 相机2
    private GLSurfaceView USBglSurfaceView;
    private MGLRenderer usbGLRender;
    /**
     * getLock goes to startRtmpPush for reading the queue; addLock serialises video and audio
     * additions to mGetFrame; mediaLock serialises setRawYuv calls from the per-frame threads.
     */
    private Lock getLock = new ReentrantLock();
    private Lock addLock = new ReentrantLock();
    private Lock mediaLock = new ReentrantLock();

    /**
     * Order matters: the settings are read before ButterKnife.bind and initView, both of which the
     * later camera setup depends on, because initView reads settingMessageDto and uses the bound
     * views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_more_video);

        // The launching intent must carry the settings under the key "settingMessageDto"; every
        // later step reads from it.
        settingMessageDto = (SettingMessageDto) getIntent().getExtras().get("settingMessageDto");
        // Orientation value 1 means landscape; any other value requests portrait.
        if (settingMessageDto.getVideoOrientation() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        currentResolution_W = settingMessageDto.getResolution().getWidth();
        currentResolution_H = settingMessageDto.getResolution().getHeight();
        // 帧率范围格式为 "[最小, 最大]"
        String videoFps = settingMessageDto.getVideoFps();
        // Expects the form "[min, max]": for "[15, 30]" the split on ", " gives "[15" and "30]",
        // then "[15" split on "[" gives "15" and "30]" split on "]" gives "30", so MIN_FPS is 15
        // and MAX_FPS is 30. A string without ", " leaves split[1] out of range and throws.
        String[] split = videoFps.split(", ");
        String minFps = split[0];
        String maxFps = split[1];
        String[] split2 = minFps.split("\\[");
        MIN_FPS = Integer.parseInt(split2[1]);
        String[] split3 = maxFps.split("\\]");
        MAX_FPS = Integer.parseInt(split3[0]);
        if (settingMessageDto.getVideoOrientation() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Real screen metrics, used later by changeGLSurfaceViewH to size the USB view from the
        // screen width.
        outMetrics = DisplayUtils.getRealScreenRelatedInformation(VideoMoreLiveActivity.this);
        mediaHandler = new MediaHandler(VideoMoreLiveActivity.this);
        rtmpPushHandler = new RtmpPushHandler();

        ButterKnife.bind(this);

        initView();

        if (mTextureView != null)
            mUVCCameraView = (CameraViewInterface) mTextureView;
        else
            mUVCCameraView = new UVCCameraTextureView(this);
        mUVCCameraView.setCallback(this);
        mCameraHelper = UVCCameraHelper.getInstance();
        // Preview size, frame-rate range and MJPEG format are set on the helper before its USB
        // monitor is initialised with the device listener.
        mCameraHelper.setDefaultPreviewSize(currentResolution_W, currentResolution_H);
        mCameraHelper.setFps(MIN_FPS, MAX_FPS);
        mCameraHelper.setDefaultFrameFormat(UVCCamera.FRAME_FORMAT_MJPEG);
        if (mTextureView != null)
            mCameraHelper.initUSBMonitor(this, mUVCCameraView, listener);
        else
            mCameraHelper.initUSBMonitor(this, null, listener);

        // Each USB preview frame is drawn by usbGLRender, which initView creates only when
        // videoStand is above 0, and is also handed to MediaHandler while a push is connected.
        mCameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
                usbGLRender.setWidthAndHeight(currentResolution_W, currentResolution_H); // 设置宽和高
                usbGLRender.updateImage(nv21Yuv); // 更新图像

                if (mediaHandler != null) {
                    // A new thread per frame re-checks isRtmpConnected when it runs, so frames
                    // arriving after a stop are dropped; mediaLock keeps setRawYuv calls from
                    // overlapping, though the threads may run in a different order than they were
                    // started.
                    new Thread() {
                        @Override
                        public void run() {
                            if (isRtmpConnected) {
                                mediaLock.lock();
                                try {
                                    mediaHandler.setRawYuv(nv21Yuv);
                                } finally {
                                    mediaLock.unlock();
                                }
                            }
                        }
                    }.start();


                }
            }
        });

        // 清除Glide内存缓存
        Glide.get(this).clearMemory();
    }

    /**
     * Binds the plain views, sets up both GL renderers and the phone camera, then wires every
     * click and seek listener; it relies on settingMessageDto being set and ButterKnife.bind
     * having run.
     */
    private void initView() {
        switchCamera = findViewById(R.id.swCamera);
        exitHome = findViewById(R.id.exit_home);
        videoUI = findViewById(R.id.videoUI);
        hideUI = findViewById(R.id.hideUI);
        showUI = findViewById(R.id.showUI);
        videoSet = findViewById(R.id.videoSet);
        hideSet = findViewById(R.id.hideSet);
        control = findViewById(R.id.control);
        magic = findViewById(R.id.magic);
        videoRecord = findViewById(R.id.videoRecord);
        showVideo = findViewById(R.id.showVideo);
        hideVideo = findViewById(R.id.hideVideo);
        videoList = findViewById(R.id.videoList);

        // The control panel starts hidden, and so does the showVideo button, because the video
        // list starts visible.
        videoUI.setVisibility(View.GONE);
        showVideo.setVisibility(View.GONE);

        glSurfaceView = findViewById(R.id.glSurfaceView);
        USBglSurfaceView = findViewById(R.id.USBglSurfaceView);
        //使用OpenGL ES 2.0版本
        glSurfaceView.setEGLContextClientVersion(2);
        //设置渲染器
        cameraGLRender = new MGLRenderer(glSurfaceView);
        // With a USB source the phone renderer gets a copy marked stand 0 with the same
        // orientation, resolution and frame-rate string, while usbGLRender later gets the
        // original; without one the USB view is hidden and the phone renderer takes the original
        // settings.
        if (settingMessageDto.getVideoStand() > 0) {
            SettingMessageDto cameraSettingMessage = new SettingMessageDto();
            cameraSettingMessage.setVideoStand(0);
            cameraSettingMessage.setVideoOrientation(settingMessageDto.getVideoOrientation());
            cameraSettingMessage.setResolution(settingMessageDto.getResolution());
            cameraSettingMessage.setVideoFps(settingMessageDto.getVideoFps());
            cameraGLRender.setSettingMessageDto(cameraSettingMessage);
        } else {
            USBglSurfaceView.setVisibility(View.GONE);
            cameraGLRender.setSettingMessageDto(settingMessageDto);
        }
        glSurfaceView.setRenderer(cameraGLRender);
        //RENDERMODE_CONTINUOUSLY 表示系统不停的刷新频率请求渲染
        //RENDERMODE_WHEN_DIRTY: 表示被动渲染，只有在绘制数据有改变时才会刷新，一般为调用requestRender()
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The phone camera previews straight into cameraGLRender from creation on, whatever source
        // is selected for streaming.
        mCamera2 = new MCamera(VideoMoreLiveActivity.this, cameraGLRender, settingMessageDto, 0);
        // Phone-camera YUV goes to MediaHandler only when the phone camera is the source; with a
        // USB camera the encoder takes the USB frames alone.
        mCamera2.setCameraYUVData(new MCamera.CameraYUVData() {
            @Override
            public void getCameraYUVData(byte[] data) {
                // Phone-camera frames reach the encoder only in stand 0, so with a USB source the
                // encoder receives only USB frames.
                if (mediaHandler != null && settingMessageDto.getVideoStand() == 0)
                    mediaHandler.setRawYuv(data);
            }
        });
        mCamera2.startPreview();

        if (settingMessageDto.getVideoStand() > 0) {
            //将GLSurfaceView属性设置到最上
            USBglSurfaceView.setZOrderOnTop(true);
            USBglSurfaceView.setEGLContextClientVersion(2);
            usbGLRender = new MGLRenderer(USBglSurfaceView);
            usbGLRender.setSettingMessageDto(settingMessageDto);
            USBglSurfaceView.setRenderer(usbGLRender);
            //RENDERMODE_CONTINUOUSLY 表示系统不停的刷新频率请求渲染
            //RENDERMODE_WHEN_DIRTY: 表示被动渲染，只有在绘制数据有改变时才会刷新，一般为调用requestRender()
            USBglSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        switchCamera.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The preview is stopped before the camera id changes and restarted afterwards;
                // the id toggles between 0 and 1.
                mCamera2.stopPreview();
                if (mCamera2.getCameraId() == 0) {
                    mCamera2.setCameraId(1);
                } else {
                    mCamera2.setCameraId(0);
                }
                mCamera2.startPreview();
            }
        });
        exitHome.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // If HomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
                // activities above it, this one included, so teardown then runs through onDestroy.
                Intent intent = new Intent(VideoMoreLiveActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // showVideo and hideVideo are a pair: each toggles videoList and the USB surface together
        // and swaps which of the two buttons is visible.
        showVideo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoList.setVisibility(View.VISIBLE);
                showVideo.setVisibility(View.GONE);
                USBglSurfaceView.setVisibility(View.VISIBLE);
            }
        });
        hideVideo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoList.setVisibility(View.GONE);
                showVideo.setVisibility(View.VISIBLE);
                USBglSurfaceView.setVisibility(View.GONE);
            }
        });
        hideUI.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoUI.setVisibility(View.GONE);
            }
        });
        hideSet.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoSet.setVisibility(View.GONE);
            }
        });
        showUI.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoUI.setVisibility(View.VISIBLE);
            }
        });
        // Opening the settings panel hides the main control panel, so only one of the two is shown
        // at a time.
        control.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                videoUI.setVisibility(View.GONE);
                videoSet.setVisibility(View.VISIBLE);
            }
        });

        // Slider positions 0–100 go straight to the UVC brightness control, and only while a USB
        // camera is open; setProgress from initSeekValue or onDisConnectDev also fires
        // onProgressChanged and writes the value back.
        mSeekBrightness.setMax(100);
        mSeekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                    mCameraHelper.setModelValue(UVCCamera.PU_BRIGHTNESS, progress); // 亮度
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same scheme as brightness, applied to the UVC contrast control.
        mSeekContrast.setMax(100);
        mSeekContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                    mCameraHelper.setModelValue(UVCCamera.PU_CONTRAST, progress); // 对比度
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 控制推流
        pushVideo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                rtmpUrl = settingMessageDto.getRtmpUrl();
                if (Pattern.matches("^((rtmp|rtmps)?:\\/\\/)[^\\s]+", rtmpUrl)) {
                    // Phone-only portrait output has its dimensions transposed once, so the
                    // width stays the shorter side whatever the earlier taps did.
                    if (settingMessageDto.getVideoStand() == 0 && settingMessageDto.getVideoOrientation() == 0
                            && currentResolution_W > currentResolution_H) {
                        int temp = currentResolution_H;
                        currentResolution_H = currentResolution_W;
                        currentResolution_W = temp;
                    }
                    // Starts a push when MediaHandler is idle and stops it when it is pushing, so
                    // this one button does both.
                    handlePushAndRecordVideo();
                } else {
                    Toast.makeText(VideoMoreLiveActivity.this, "请输入正确的rtmp推流地址", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //切换音频输入
        mSwitchVoice.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The label text is the only state of this toggle: handlePushAndRecordVideo reads
                // it at push start to decide on audio, and changes are refused while
                // isRtmpConnected is true.
                if (!isRtmpConnected) {
                    if (mSwitchVoice.getText().toString().equals(getString(R.string.pureVideo))) {
                        mSwitchVoice.setText(getString(R.string.audioInput));
                        Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_bigmicrophone, null);
                        // setCompoundDrawables draws with the drawable's existing bounds, so the
                        // bounds are set to its intrinsic minimum size first.
                        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
                        mSwitchVoice.setCompoundDrawables(null, drawableTop, null, null);
                        showShortMsg("已禁止音频");
                    } else {
                        mSwitchVoice.setText(getString(R.string.pureVideo));
                        Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_microphone_off, null);
                        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
                        mSwitchVoice.setCompoundDrawables(null, drawableTop, null, null);
                        showShortMsg("已开启音频输入");
                    }
                } else {
                    showShortMsg("推流过程不支持修改");
                }
            }
        });
        // 录制视频
        videoRecord.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                handleRecordVideo();
            }
        });
    }

    /**
     * Sets the USB view height from the screen width by aspect ratio, using integer division:
     * 1280x720 gives 80 == 80, so 16:9 and a 1080-pixel-wide screen yields 607; 640x480 fails 16:9
     * (40 vs 53) but matches 4:3 (160 == 160) giving 810; 1280x800 matches neither and gets
     * width*10/16 = 675. Without metrics the height is 700 pixels.
     */
    public void changeGLSurfaceViewH() {
        if (USBglSurfaceView != null) {
            ViewGroup.LayoutParams layoutParams = USBglSurfaceView.getLayoutParams();
            if (outMetrics != null) {
                if (currentResolution_W / 16 == currentResolution_H / 9) {
                    layoutParams.height = outMetrics.widthPixels * 9 / 16;
                } else if (currentResolution_W / 4 == currentResolution_H / 3) {
                    layoutParams.height = outMetrics.widthPixels * 3 / 4;
                } else {
                    layoutParams.height = outMetrics.widthPixels * 10 / 16;
                }
            } else {
                layoutParams.height = 700;
            }
            USBglSurfaceView.setLayoutParams(layoutParams);
        }
    }

    // 改变推流控件为停止状态
    public void changeControlStateToStop() {
        if (pushVideo != null) {
            pushVideo.setText(getString(R.string.startLive));
            Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_play, null);
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
            pushVideo.setCompoundDrawables(null, drawableTop, null, null);
        }
    }

    // 改变推流控件为正在推流状态
    public void changeControlStateToStart() {
        if (pushVideo != null) {
            pushVideo.setText(getString(R.string.stopLive));
            Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_pause, null);
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
            pushVideo.setCompoundDrawables(null, drawableTop, null, null);
        }
    }

    /**
     * Callbacks from the camera helper's USB monitor; the sliders and isRequest/isPreview are the
     * state they update.
     */
    private final UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
        //插入USB设备
        @Override
        public void onAttachDev(UsbDevice device) {
            // Only stand value 1 scans and requests USB permissions; any other value just shows a
            // toast.
            if (settingMessageDto.getVideoStand() != 1) {
                showShortMsg("当前正在使用手机摄像头...");
            } else {
                // isRequest limits this to one scan per attach cycle, so further attach events are
                // ignored until a detach.
                if (!isRequest) {
                    isRequest = true;
                    if (mCameraHelper != null) {
                        // These are static fields on UsbAudio; haveAudio is reset before the scan
                        // so no earlier device's audio state survives it.
                        UsbAudio.haveAudio = false;
                        UsbManager usbManager = (UsbManager) VideoMoreLiveActivity.this.getSystemService(Context.USB_SERVICE);
                        if (usbManager != null) {
                            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList(); // 获取连接的usb设备列表
                            // i counts every device in the map, requested or not, and is the index
                            // passed to requestPermission.
                            int i = 0;
                            for (UsbDevice mUsbDevice : deviceList.values()) {
                                boolean flag = false;
                                //判断是否有音频设备，如果有，进行参数保存，提供UsbAudio使用
                                int interfaceCount = mUsbDevice.getInterfaceCount();
                                // A device qualifies if any interface is USB_CLASS_AUDIO or
                                // USB_CLASS_VIDEO. A device reporting no interfaces is requested
                                // unconditionally.
                                if (interfaceCount > 0) {
                                    for (int j = 0; j < interfaceCount; j++) {
                                        UsbInterface operatingInterface = mUsbDevice.getInterface(j);
                                        // For an audio interface with endpoints, its id, alternate
                                        // setting and endpoint 0's address and packet size are
                                        // stored; a later audio interface, on this or another
                                        // device, overwrites them, so the last one scanned wins.
                                        if (operatingInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                            if (operatingInterface.getEndpointCount() > 0) {
                                                UsbAudio.haveAudio = true;
                                                UsbAudio.IN_FACE_NUM = operatingInterface.getId();
                                                UsbAudio.EP_ISO_IN = operatingInterface.getEndpoint(0).getAddress();
                                                UsbAudio.MAX_PACKET_SIZE = operatingInterface.getEndpoint(0).getMaxPacketSize();
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    UsbAudio.alternateSetting = operatingInterface.getAlternateSetting();
                                                }
                                            }
                                            flag = true;
                                        } else if (operatingInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                                            flag = true;
                                        } else {
                                            continue;
                                        }
                                    }
                                    // One permission request per qualifying device, however many
                                    // audio or video interfaces it has.
                                    if (flag) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            showShortMsg("申请设备权限：" + mUsbDevice.getProductName());
                                        } else {
                                            showShortMsg("申请设备权限：" + mUsbDevice);
                                        }
                                        mCameraHelper.requestPermission(i);
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        showShortMsg("申请设备权限：" + mUsbDevice.getProductName());
                                    } else {
                                        showShortMsg("申请设备权限：" + mUsbDevice);
                                    }
                                    mCameraHelper.requestPermission(i);
                                }
                                i++;
                            }
                        } else {
                            showShortMsg("无法获取usb设备。");
                        }
                    }
                }
            }
        }

        //拔出USB设备
        @Override
        public void onDetachDev(UsbDevice device) {
            // Runs for whichever device is detached once isRequest is set: the RTMP push stops
            // first, clearing isRtmpConnected so callbacks stop queueing, then the encoder, then
            // the button is reset through handler and the camera closed.
            if (isRequest) {
                isRequest = false;
                handleStopRtmpPush();
                if (mediaHandler != null)
                    mediaHandler.handleStopPush();
                if (pushVideo != null) {
                    // The button is compared by its visible text, so it is reset only when it
                    // shows the stop-live label.
                    if (pushVideo.getText().equals("停止直播")) {
                        Message message = new Message();
                        message.what = CHANGE_CONTROL_STATE_TO_STOP;
                        handler.sendMessage(message);
                    }
                }
                if (mCameraHelper != null)
                    mCameraHelper.closeCamera();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showShortMsg("拔出设备：" + device.getProductName());
                } else {
                    showShortMsg("拔出设备：" + device);
                }
            }
        }

        //连接Usb设备
        @Override
        public void onConnectDev(UsbDevice device, boolean IsSuccess) {
            // A failed connect leaves isPreview false so a later surface creation may still start
            // the preview.
            if (!IsSuccess) {
                showShortMsg("连接失败，请检查解析参数。");
                isPreview = false;
            } else {
                isPreview = true;
                showLongMsg("正在连接...");
                // Waits 2.5 s, then reads brightness and contrast on the UI thread. If the camera
                // is not open by then, initSeekValue does nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initSeekValue();
                            }
                        });
                    }
                }).start();
            }
        }

        //取消连接Usb设备断开连接
        @Override
        public void onDisConnectDev(UsbDevice device) {
            // Zeroing the sliders fires onProgressChanged, but that only writes to the camera
            // while it is still open.
            if (mSeekBrightness != null)
                mSeekBrightness.setProgress(0);
            if (mSeekContrast != null)
                mSeekContrast.setProgress(0);
        }

        @Override
        public void onCancelDev(UsbDevice device) {
            showShortMsg("无法获取设备权限！");
        }
    };

    /**
     * Created during construction on the main thread, so this Handler runs on the main looper,
     * which lets USB and RTMP callbacks reach the UI through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case CHANGE_CONTROL_STATE_TO_STOP:
                    changeControlStateToStop();
                    break;
                case INIT_VIDEO_SETTINGS:
                    break;
                // message.obj carries the RTMP error code; after the toast,
                // handlePushAndRecordVideo stops the session if MediaHandler still reports
                // pushing, and otherwise starts a new one.
                case RtmpPushHandler.NetWorkError: // 推流出错
                    int error = (int) message.obj;
                    if (error == RtmpPushHandler.RTMP_ERROR_SETUP_URL_FAIL) {
                        showShortMsg("错误推流地址！");
                    } else if (error == RtmpPushHandler.RTMP_ERROR_CONNECT_FAIL) {
                        showShortMsg("请检查网络是否正常！");
                    } else if (error == RtmpPushHandler.RTMP_ERROR_OPEN_CONNECT_STREAM) {
                        showShortMsg("请检查网络是否正常！");
                    } else if (error == RtmpPushHandler.RTMP_ERROR_SEND_PACKET_FAIL) {
                        showShortMsg("数据发送失败！");
                    } else {
                        showShortMsg("出现未知错误！");
                    }
                    handlePushAndRecordVideo();
                    break;
                default:
                    Log.e(TAG, "Unknown msg");
                    break;
            }
        }
    };

    /**
     * Reads the camera's current brightness and contrast into the sliders; it does nothing when
     * the camera is not open.
     */
    public void initSeekValue() {
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            mSeekBrightness.setProgress(mCameraHelper.getModelValue(UVCCamera.PU_BRIGHTNESS));
            mSeekContrast.setProgress(mCameraHelper.getModelValue(UVCCamera.PU_CONTRAST));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCameraHelper != null)
            mCameraHelper.registerUSB();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCameraHelper != null)
            mCameraHelper.unregisterUSB();
    }

    /**
     * Recording is a second output on top of a running push: with one connected it starts an MP4
     * at a timestamped path or stops the running recording, and without one it only shows a toast.
     */
    public void handleRecordVideo() {
        if (mediaHandler != null && isRtmpConnected) {
            if (!mediaHandler.getRecordState()) {
                long timeStamp = System.currentTimeMillis();
                String path = UVCCameraHelper.ROOT_PATH + "CamLive/Videos/" + timeStamp + ".mp4";
                int recordState = mediaHandler.startRecordVideo(path);
                switch (recordState) {
                    case MediaHandler.SUCCESS:
                        showShortMsg("开始录制视频...");
                        break;
                    case MediaHandler.ALREADY_START:
                        showShortMsg("录制已经开始...");
                        break;
                    case MediaHandler.WRONG_FILE_PATH:
                        showShortMsg("录制视频必须在开始推流之后启动...");
                        return;
                }
            } else {
                showShortMsg("正在停止录制...");
                mediaHandler.stopRecordVideo();
            }
        } else {
            showShortMsg("请先开始直播");
        }
    }

    /**
     * 拍照
     */
    private void handleTakePhoto() {
        // The capture result is posted to the main looper so the toast works whichever thread
        // delivers it; an empty path shows nothing.
        String path = UVCCameraHelper.ROOT_PATH + "CamLive/Images/" + System.currentTimeMillis() + ".jpg";
        mCameraHelper.capturePicture(path, new AbstractUVCCameraHandler.OnCaptureListener() {
            @Override
            public void onCaptureResult(String path) {
                if (TextUtils.isEmpty(path))
                    return;
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoMoreLiveActivity.this, "图片保存路径:" + path, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 开始推流和录制视频
     */
    private void handlePushAndRecordVideo() {
        // The start branch runs when MediaHandler is not pushing; the else branch stops a running
        // push.
        if (!mediaHandler.isPushing()) {
            //推流
            long timeStamp = System.currentTimeMillis();
            boolean voiceSwitch = !mSwitchVoice.getText().toString().equals("纯视频"); // 是否关闭音频（按钮显示“音频输入”时）
            rtmpUrl = settingMessageDto.getRtmpUrl();
            // A negative result means failure and ends the start; isRtmpConnected is read from the
            // handler before that check, so it reflects the handler's own state either way.
            int rtmpResult = rtmpPushHandler.initRtmpMuxer(handler, rtmpUrl, currentResolution_W, currentResolution_H, timeStamp, voiceSwitch, settingMessageDto.getSaveFlv());
            isRtmpConnected = rtmpPushHandler.getConnectedState();
            if (rtmpResult < 0) {
                if (rtmpResult == RtmpPushHandler.RTMP_ERROR_SETUP_URL_FAIL) {
                    showShortMsg("直播失败：请输入正确的推流地址！");
                } else if (rtmpResult == RtmpPushHandler.RTMP_ERROR_CONNECT_FAIL) {
                    showShortMsg("直播失败：无法连接到服务器 ");
                } else if (rtmpResult == RtmpPushHandler.RTMP_ERROR_OPEN_CONNECT_STREAM) {
                    showShortMsg("直播失败：RTMP Connect Stream Error.");
                } else {
                    showShortMsg("直播失败：" + rtmpResult);
                }
                return;
            }
            showShortMsg("成功连接到服务器！");

            // Each successful start resets startPushTime and builds a fresh queue and GetFrame so
            // no frames from an earlier session remain, then starts the push thread that drains
            // the queue under getLock.
            changeControlStateToStart();
            startPushTime = 0;
            frameList = new MyLinkedList<>();
            mGetFrame = new GetFrame(frameList);
            new Thread("rtmpPushThread") {
                @Override
                public void run() {
                    rtmpPushHandler.startRtmpPush(frameList, getLock);
                }
            }.start();

            // The local MP4 uses the same timestamp as the RTMP session, the same voice flag and a
            // duration of 0.
            String videoPath = UVCCameraHelper.ROOT_PATH + "CamLive/Videos/" + timeStamp + ".mp4";
            RecordParams recordParams = new RecordParams();
            recordParams.setRecordPath(videoPath);
            recordParams.setRecordDuration(0);
            recordParams.setVoiceClose(voiceSwitch);
            recordParams.setSupportOverlay(true);
            mediaHandler.handleStartPush(recordParams, currentResolution_W, currentResolution_H, MAX_FPS, new MediaHandler.OnEncodeResultListener() {

                @Override
                public void onEncodeResultVideoConfig(byte[] sps, int sps_len, byte[] pps, int pps_len, byte[] sei, int sei_len) {
                    // The first config callback of either kind sets the start time in
                    // microseconds: a nanoTime of 5,000,000,000 gives 5,000,000; later configs
                    // keep it.
                    if (startPushTime == 0) {
                        startPushTime = System.nanoTime() / 1000;
                        mGetFrame.setStartPushTime(startPushTime);
                    }
                    rtmpPushHandler.writeVideoConfig(sps, sps_len, pps, pps_len, sei, sei_len);
                }

                @Override
                public void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame, int flag) {
                    addLock.lock();
                    try {
                        // Frames encoded after handleStopRtmpPush clears the flag are dropped,
                        // while frameAvailableSoon is still signalled.
                        if (isRtmpConnected) {
                            mGetFrame.addVideoFrame(data, offset, length, timeStamp, isKeyFrame, flag); // 储存数据
                        }
                    } finally {
                        addLock.unlock();
                    }
                    rtmpPushHandler.frameAvailableSoon();
                }

                @Override
                public void onEncodeResultAudioConfig(byte[] audioSpecificConfig, int length) {
                    if (startPushTime == 0) {
                        startPushTime = System.nanoTime() / 1000;
                        mGetFrame.setStartPushTime(startPushTime);
                    }
                    rtmpPushHandler.writeAudioConfig(audioSpecificConfig, length);
                }

                @Override
                public void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp, int flag) {
                    addLock.lock();
                    try {
                        if (isRtmpConnected) {
                            mGetFrame.addAudioFrame(data, offset, length, timeStamp, flag); // 储存数据
                        }
                    } finally {
                        addLock.unlock();
                    }
                    rtmpPushHandler.frameAvailableSoon();
                }


                @Override
                public void onRecordResult(String videoPath) {
                    // An empty path shows nothing; otherwise the toast is posted to the main
                    // looper because this callback comes from the encoder side.
                    if (TextUtils.isEmpty(videoPath))
                        return;
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoMoreLiveActivity.this, "视频保存路径:" + videoPath, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // Stop order: the RTMP push first so no new frames are queued, then the encoder, then
            // the button label.
            showShortMsg("正在停止推流...");
            handleStopRtmpPush();
            if (mediaHandler != null)
                mediaHandler.handleStopPush();
            changeControlStateToStop();
        }
    }

    /**
     * The flag makes a second call do nothing; after stopRtmpPush it signals frameAvailableSoon,
     * the same call made after each queued frame.
     */
    public void handleStopRtmpPush() {
        if (rtmpPushHandler != null && isRtmpConnected) {
            isRtmpConnected = false;
            rtmpPushHandler.stopRtmpPush();
            rtmpPushHandler.frameAvailableSoon();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky full-screen is reapplied on every focus gain because the system can
        // clear these flags when focus is lost.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    /**
     * Teardown releases the phone camera, stops the push and the encoder, resets the button, then
     * releases the USB camera helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭相机2
        if (mCamera2 != null)
            mCamera2.release();
        handleStopRtmpPush();
        if (mediaHandler != null)
            mediaHandler.handleStopPush();
        changeControlStateToStop();
        if (mCameraHelper != null) {
            mCameraHelper.release();
        }
    }

    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showLongMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Delegates to the helper, so it needs onCreate to have set mCameraHelper.
        return mCameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {
        if (canceled) {
            showShortMsg("取消操作");
        }
    }

    public boolean isCameraOpened() {
        return mCameraHelper.isCameraOpened();
    }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        // Starts the UVC preview only when it is not already running and the camera is open, using
        // the same view choice as onCreate.
        if (!isPreview && mCameraHelper.isCameraOpened()) {
            if (mTextureView != null)
                mCameraHelper.startPreview(mUVCCameraView);
            else
                mCameraHelper.startPreview(null);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        // Mirrors onSurfaceCreated: the preview stops only if it was running and the camera is
        // open, and isPreview is cleared so the next surface can restart it.
        if (isPreview && mCameraHelper.isCameraOpened()) {
            mCameraHelper.stopPreview();
            isPreview = false;
        }
    }

}

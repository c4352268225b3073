/*
 * Streams a chosen local file to an RTMP address. The settings arrive as a SettingMessageDto extra
 * and fix the screen orientation. The push button toggles between starting a worker thread and
 * stopping the current push. The volatile rtmpPushHandler field is the shared state: it holds the
 * active push, stopping clears it, and the worker compares its own handler against it before
 * posting a result. Results reach the main-thread handler, which clears the field and resets the
 * button.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.mirarex.usbcamlive.utils.RtmpPushHandler;

import java.util.regex.Pattern;

/**
 * Pushes the local FLV file chosen in VideoFolderSettingActivity to its RTMP address. Each push
 * runs on a thread of its own with its own RtmpPushHandler; failures and the end of the file come
 * back through handler.
 */
public class VideoFolderPlayActivity extends AppCompatActivity {

    private static final String TAG = "VideoFolderPlayActivity";

    private static final boolean DEBUG = false;

    private static final int CHANGE_CONTROL_STATE_TO_STOP = 1;

    private TextView pushVideo;
    private ImageView exitHome;
    private TextView videoFile;

    private SettingMessageDto settingMessageDto;
    // 当前推流，未推流时为null
    private volatile RtmpPushHandler rtmpPushHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_folder_play);

        // The caller must supply the settings under the key "settingMessageDto". An orientation of
        // 1 means landscape and any other value means portrait.
        settingMessageDto = (SettingMessageDto) getIntent().getExtras().get("settingMessageDto");
        if (settingMessageDto.getVideoOrientation() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initView();
    }

    private void initView() {
        pushVideo = findViewById(R.id.pushVideo);
        exitHome = findViewById(R.id.exit_home);
        videoFile = findViewById(R.id.videoFile);

        videoFile.setText(settingMessageDto.getVideoFile());

        exitHome.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(VideoFolderPlayActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // 控制推流
        pushVideo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (Pattern.matches("^((rtmp|rtmps)?:\\/\\/)[^\\s]+", settingMessageDto.getRtmpUrl())) {
                    handlePushFile();
                } else {
                    Toast.makeText(VideoFolderPlayActivity.this, "请输入正确的rtmp推流地址", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 开始或停止推送本地文件
     */
    private void handlePushFile() {
        // A null field means nothing is pushing, so a tap starts a push; otherwise the tap stops
        // the current one.
        if (rtmpPushHandler == null) {
            RtmpPushHandler pushHandler = new RtmpPushHandler();
            // The field is set before the thread starts, so a second tap immediately sees a
            // running push.
            rtmpPushHandler = pushHandler;
            changeControlStateToStart();
            new Thread() {
                @Override
                public void run() {
                    String rtmpUrl = settingMessageDto.getRtmpUrl();
                    // A negative return from either call is an error code. The file push starts
                    // only when the muxer set-up returned zero or more, and the last result
                    // decides which message is sent below.
                    int result = pushHandler.initRtmpMuxer(handler, rtmpUrl, settingMessageDto.getResolution().getWidth(),
                            settingMessageDto.getResolution().getHeight(), System.currentTimeMillis(), false, settingMessageDto.getSaveFlv());
                    if (result >= 0) {
                        result = pushHandler.startPushLocalFlv(settingMessageDto.getVideoFile(), rtmpUrl);
                    }
                    // A push stopped by the user reports nothing: its button is already reset.
                    if (pushHandler == rtmpPushHandler) {
                        // The comparison uses the local pushHandler. A push that was stopped and
                        // replaced by a newer one therefore stays silent too, instead of resetting
                        // the newer push's button.
                        Message message = new Message();
                        if (result < 0) {
                            message.what = RtmpPushHandler.NetWorkError;
                            message.obj = result;
                        } else {
                            message.what = CHANGE_CONTROL_STATE_TO_STOP;
                        }
                        handler.sendMessage(message);
                    }
                }
            }.start();
        } else {
            showShortMsg("正在停止推流...");
            // The order matters: the field is cleared before stopPushLocalFlv, so the worker's
            // comparison fails and it posts nothing. The button is reset here instead.
            handleStopPush();
            changeControlStateToStop();
        }
    }

    public void handleStopPush() {
        // The field is copied to a local and nulled before stopping, so the worker's check already
        // fails when the stop runs. With no push running, this does nothing.
        RtmpPushHandler pushHandler = rtmpPushHandler;
        rtmpPushHandler = null;
        if (pushHandler != null)
            pushHandler.stopPushLocalFlv();
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, which is
     * the main thread. handleMessage therefore runs where the button can safely be changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case CHANGE_CONTROL_STATE_TO_STOP: // 文件推送完毕
                    // The file reached its end, so the field returns to idle.
                    rtmpPushHandler = null;
                    changeControlStateToStop();
                    break;
                case RtmpPushHandler.NetWorkError: // 推流出错
                    int error = (int) message.obj;
                    // Error codes map to toasts. Connect and open-stream failures share the
                    // network message, and any code not listed gets the generic message.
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
                    rtmpPushHandler = null;
                    changeControlStateToStop();
                    break;
                default:
                    if (DEBUG) Log.e(TAG, "Unknown msg");
                    break;
            }
        }
    };

    // 改变推流控件为停止状态
    public void changeControlStateToStop() {
        pushVideo.setText(getString(R.string.startLive));
        // setCompoundDrawables does not size the icon, so its bounds are set to its own minimum
        // width and height.
        Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_play, null);
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        pushVideo.setCompoundDrawables(null, drawableTop, null, null);
    }

    // 改变推流控件为正在推流状态
    public void changeControlStateToStart() {
        pushVideo.setText(getString(R.string.stopLive));
        Drawable drawableTop = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_pause, null);
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        pushVideo.setCompoundDrawables(null, drawableTop, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running push when the screen goes away. With none running, nothing happens.
        handleStopPush();
    }

    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

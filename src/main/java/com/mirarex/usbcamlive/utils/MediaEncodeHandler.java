/*
 * Drives a video encoder thread and an optional audio encoder thread for camera frames, and routes
 * their output to a listener for streaming and, while recording, to an MP4 muxer. startEncode
 * stores the frame size and record settings, creates the muxer first when recording, then starts
 * the consumers, each of which is attached to the muxer if one exists. startVideoRecord and
 * stopVideoRecord later add or remove the muxer on the running consumers. Raw frames enter through
 * setRawYuv, and encoded config and data come back through OnEncodeResultListener, with audio
 * tagged 0 and video 1. The muxer and consumers share startRecordTime as their time base, and
 * isAudioClose gates every audio step.
 */
package com.mirarex.usbcamlive.utils;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.os.Environment;
import android.util.Log;

import com.torlaren.usbcamera.encoder.AACEncodeConsumer;
import com.torlaren.usbcamera.encoder.H264EncodeConsumer;
import com.torlaren.usbcamera.encoder.Mp4MediaMuxer;
import com.torlaren.usbcamera.encoder.RecordParams;
import com.torlaren.usbcamera.manager.UVCCameraHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class MediaEncodeHandler {
    private static final String TAG = "MediaHandler";
    private static final boolean DEBUG = true;

    public static final int SUCCESS = 0;
    public static final int ALREADY_START = 1;
    public static final int WRONG_FILE_PATH = -1;

    //需要外部设置的参数
    private int width;
    private int height;
    /**
     * Record length in milliseconds, converted from the minutes in RecordParams and passed to the
     * muxer.
     */
    private int recordDuration;

    /**
     * Audio settings handed to the AAC consumer when it is created; changing them afterwards only
     * affects the next startAudioEncode.
     */
    private int bitRate = 128000;
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;//双声道
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private Activity activity;
    private OnEncodeResultListener mListener;
    /**
     * Set from RecordParams; when true no audio consumer is created or stopped, and the flag is
     * also passed to the muxer.
     */
    private boolean isAudioClose;
    private boolean isEncoding;
    private boolean isRecording;
    private boolean isPushing;
    private boolean isSupportOverlay;
    private String videoPath;
    /**
     * Microsecond timestamp from System.nanoTime, shared by the muxer and both consumers; it stays
     * 0 until a startEncode call supplies RecordParams.
     */
    private long startRecordTime;
    private int fps;

    // 音视频混合器
    private Mp4MediaMuxer mp4MediaMuxer;
    // 视频编码
    private H264EncodeConsumer h264EncodeConsumer;


    // 音频编码
    private AACEncodeConsumer aacEncodeConsumer;

    public MediaEncodeHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置录制视频的宽
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 设置录制视频的高
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    /**
     * 启动编码：不录制时视频只编码成H264数据；
     * @param recordParams 录制视频的相关参数
     * @param needToPush  是否需要推流
     * @param needToRecord  是否需要录制
     * @param width  图像的宽
     * @param height  图像的高
     * @param fps     设备基础帧率
     * @param mListener   编码结果的回调接口
     */
    public void startEncode(RecordParams recordParams,boolean needToPush,boolean needToRecord,
                            int width, int height, int fps, OnEncodeResultListener mListener) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.mListener = mListener;
        if (recordParams != null){
            isAudioClose = recordParams.isVoiceClose();
            // Minutes to milliseconds, e.g. a duration of 5 gives 5 * 60 * 1000 = 300000.
            recordDuration = recordParams.getRecordDuration()*60*1000;
            isSupportOverlay = recordParams.isSupportOverlay();
            videoPath = recordParams.getRecordPath();
            startRecordTime = System.nanoTime()/1000;
        }
        // Recording starts before the consumers so that a newly created consumer finds the muxer
        // and is attached to it in startVideoEncode or startAudioEncode.
        if (needToRecord){
            startVideoRecord();
        }
        // An existing consumer is reused as is, so the new needToPush, size or fps does not reach
        // it; stopEncode must run first to apply them.
        if (h264EncodeConsumer == null){
            startVideoEncode(startRecordTime,needToPush);
        }
        if (aacEncodeConsumer == null && !isAudioClose){
            startAudioEncode(startRecordTime,needToPush);
        }
        isEncoding = true;
        // isPushing is only raised here; a call with needToPush false leaves an earlier true value
        // in place.
        if (needToPush){
            isPushing = true;
        }
    }

    public boolean getEncodeState() {
        return isEncoding;
    }

    /**
     * Recording is not stopped here, so the muxer stays open until stopVideoRecord.
     */
    public void stopEncode(){
        if (!isAudioClose){
            stopAudioEncode();
        }
        stopVideoEncode();
        isEncoding = false;
    }

    public void startVideoRecord() {
        // Calling again while a muxer exists does nothing, so a new recording needs
        // stopVideoRecord first.
        if (mp4MediaMuxer == null){
            // Without a path from RecordParams, or after stopVideoRecord cleared it, the file goes
            // to DCIM/CamLive and is named by the current time in milliseconds with a .mp4 suffix.
            if (videoPath == null){
                long createTime = System.currentTimeMillis();
                videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .getAbsolutePath() + File.separator + "CamLive" + File.separator + createTime + ".mp4";
            }
            File videoFile= new File(videoPath);
            // requireNonNull throws if the path has no parent directory; a failed mkdirs is only
            // logged and the muxer is still created.
            if (!Objects.requireNonNull(videoFile.getParentFile()).exists()) {
                if (videoFile.getParentFile().mkdirs()) {
                    Log.i(TAG, "Create storage directory success");
                } else {
                    Log.i(TAG, "Create storage directory failure");
                }
            }
            // The muxer gets the same startRecordTime as the consumers so its timestamps share
            // their base.
            mp4MediaMuxer = new Mp4MediaMuxer(videoPath,recordDuration,isAudioClose,startRecordTime);
            // 将Muxer实例添加到H264编码器中。
            if (h264EncodeConsumer != null){
                h264EncodeConsumer.setMuxer(mp4MediaMuxer);
                Log.i(TAG,"MediaHandler----->将Video数据添加到Mp4混合器");
            }

            if (!isAudioClose && aacEncodeConsumer != null){
                aacEncodeConsumer.setMuxer(mp4MediaMuxer);
                Log.i(TAG,"MediaHandler----->将Audio数据添加到Mp4混合器");
            }
            isRecording = true;
        }
    }

    public void stopVideoRecord() {
        if (mp4MediaMuxer != null){
            mp4MediaMuxer.release();
            // Resets a static flag shared by all H264EncodeConsumer instances before the next
            // muxer is made.
            H264EncodeConsumer.haveWriteKeyFrame = false;
            mp4MediaMuxer = null;
        }

        // Consumers are detached even when no muxer existed, so later output goes only to the
        // listener.
        if (h264EncodeConsumer != null){
            h264EncodeConsumer.setMuxer(null);
        }

        if (!isAudioClose && aacEncodeConsumer != null){
            aacEncodeConsumer.setMuxer(null);
        }

        if (mListener != null){
            mListener.onRecordResult(videoPath);
            // The path is cleared only when a listener took it; with no listener the next
            // recording reuses the same file path.
            videoPath = null;
        }
        isRecording = false;
    }

    public boolean getRecordState() {
        return isRecording;
    }

    // 启动推流：发送音视频配置并开启推流
    public void handleStartPush() {
        // Config is sent before pushing is enabled on each consumer; audio is only enabled when a
        // video consumer exists, while isPushing is set regardless.
        if (h264EncodeConsumer != null){
            h264EncodeConsumer.sendVideoConfig();
            if (aacEncodeConsumer != null){
                aacEncodeConsumer.sendAudioConfig();
                aacEncodeConsumer.setNeedToPush(true);
            }
            h264EncodeConsumer.setNeedToPush(true);
        }
        isPushing = true;
    }

    public void handleStopPush() {
        if (h264EncodeConsumer != null){
            h264EncodeConsumer.setNeedToPush(false);
        }
        if (aacEncodeConsumer != null){
            aacEncodeConsumer.setNeedToPush(false);
        }
        isPushing = false;
    }

    public boolean isPushing(){
        return isPushing;
    }

    // 启动H264视频编码线程
    public void startVideoEncode(long startTime,boolean needToPush) {
        // Uses the width and height stored by startEncode or the setters, so they must be set
        // before this call.
        h264EncodeConsumer = new H264EncodeConsumer(startTime,getWidth(), getHeight());
        h264EncodeConsumer.setNeedToPush(needToPush);
        h264EncodeConsumer.setFrameRate(fps);
        // Each callback checks mListener, which may be null, before forwarding.
        h264EncodeConsumer.setOnH264EncodeResultListener(new H264EncodeConsumer.OnH264EncodeResultListener() {
            @Override
            public void onEncodeResultVideoConfig(byte[] spsPpsBuffer, int spsPpsLength,
                                                  byte[] vpsBuffer, int vpsLength,
                                                  byte[] spsBuffer, int spsLength) {
                if (mListener != null){
                    mListener.onEncodeResultVideoConfig(spsPpsBuffer,spsPpsLength,
                            vpsBuffer,vpsLength,spsBuffer,spsLength);
                }
            }
            @Override
            public void onEncodeResultVideo(byte[] buffer, int offset, int length, long timestamp, boolean isKeyFrame) {
                if (mListener != null){
                    // 1 表示视频数据
                    mListener.onEncodeResultVideo(buffer,offset,length,timestamp,isKeyFrame,1);
                }
            }
        });
        if (DEBUG) Log.i(TAG,"----->启动Video线程");
        h264EncodeConsumer.start();
        // When recording began before encoding, the muxer made in startVideoRecord is attached
        // here.
        if (mp4MediaMuxer != null && h264EncodeConsumer != null){
            Log.i(TAG,"MediaHandler----->将Video数据添加到Mp4混合器");
            h264EncodeConsumer.setMuxer(mp4MediaMuxer);
        }
    }

    public void stopVideoEncode() {
        if (h264EncodeConsumer != null){
            h264EncodeConsumer.exit();
            h264EncodeConsumer.setMuxer(null);
            try {
                // The field is cleared before join so that setRawYuv and other calls see no
                // consumer while the thread finishes; join blocks the caller until it ends.
                H264EncodeConsumer consumer = h264EncodeConsumer;
                h264EncodeConsumer = null;
                if (consumer != null) {
                    consumer.interrupt();
                    consumer.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Settings are applied before start so the thread sees them from its first run.
     */
    public void startAudioEncode(long startTime,boolean needToPush) {
        aacEncodeConsumer = new AACEncodeConsumer(startTime);
        aacEncodeConsumer.setNeedToPush(needToPush);
        aacEncodeConsumer.setBitRate(bitRate);
        aacEncodeConsumer.setSampleRate(sampleRate);
        aacEncodeConsumer.setChannelConfig(channelConfig);
        aacEncodeConsumer.setAudioFormat(audioFormat);
        aacEncodeConsumer.setOnAACEncodeResultListener(new AACEncodeConsumer.OnAACEncodeResultListener() {
            @Override
            public void onEncodeResultAudioConfig(byte[] buffer, int length) {
                if (mListener != null){
                    mListener.onEncodeResultAudioConfig(buffer,length);
                }
            }

            @Override
            public void onEncodeResultAudio(byte[] buffer, int offset, int length, long timestamp) {
                if (mListener != null){
                    // 0 表示音频数据
                    mListener.onEncodeResultAudio(buffer,offset ,length,timestamp,0);
                }
            }
        });
        if (DEBUG) Log.i(TAG,"MediaHandler----->启动Audio线程");
        aacEncodeConsumer.start();
        if (mp4MediaMuxer !=null && aacEncodeConsumer != null){
            aacEncodeConsumer.setMuxer(mp4MediaMuxer);
            Log.i(TAG,"MediaHandler----->将Audio数据添加到Mp4混合器");
        }
    }

    public void stopAudioEncode() {
        if (aacEncodeConsumer != null){
            aacEncodeConsumer.exit();
            aacEncodeConsumer.setMuxer(null);
            try {
                AACEncodeConsumer consumer = aacEncodeConsumer;
                // Same order as stopVideoEncode: request exit, detach the muxer, clear the field,
                // then interrupt and wait.
                aacEncodeConsumer = null;
                if (consumer != null) {
                    consumer.interrupt();
                    consumer.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 传入YUV数据进行编码
    public void setRawYuv(byte[] rawYuv) {
        // Frames that arrive while no video consumer exists are dropped.
        if (h264EncodeConsumer != null){
            h264EncodeConsumer.setRawYuv(rawYuv,getWidth(),getHeight());
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * data must be NV21 of mWidth by mHeight; the whole frame is compressed at quality 100 and
     * written under UVCCameraHelper.ROOT_PATH in CamLive/Images with a millisecond file name. It
     * uses no instance state.
     */
    public static void saveYuv2Jpeg(byte[] data, int mWidth, int mHeight) {
        String path = UVCCameraHelper.ROOT_PATH + "CamLive/Images/" + System.currentTimeMillis() + ".jpg";
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, mWidth, mHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        // When compression fails nothing is written, but the buffer is still closed below.
        if (yuvImage.compressToJpeg(new Rect(0, 0, mWidth, mHeight), 100, baos)) {
            byte[] jdata = baos.toByteArray();
            File file = new File(path);
            // The mkdirs result is ignored; a missing directory then shows up as a
            // FileNotFoundException that is only printed.
            file.getParentFile().mkdirs();
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                try {
                    fos.write(jdata);
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives encoder output; naluType is 1 for video and 0 for audio as set by this handler, and
     * onRecordResult gets the path of each finished recording.
     */
    public interface OnEncodeResultListener {

        void onEncodeResultVideoConfig(byte[] spsPpsBuffer, int spsPpsLength,
                                       byte[] vpsBuffer, int vpsLength,
                                       byte[] spsBuffer, int spsLength);

        void onEncodeResultVideo(byte[] buffer, int offset, int length, long timestamp, boolean isKeyFrame,int naluType);

        void onEncodeResultAudioConfig(byte[] configBuffer, int configLen);

        void onEncodeResultAudio(byte[] datas, int offset, int size, long pts, int naluType);

        void onRecordResult(String videoPath);
    }
}

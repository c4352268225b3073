/*
 * Sets up an H.264 encoder thread and, unless audio is turned off, an AAC encoder thread for a
 * push session. It forwards their encoded output to one OnEncodeResultListener, tagged with flag 1
 * for video and 0 for audio. An Mp4MediaMuxer can be attached to record the same stream to a local
 * file. handleStartPush must run first: it fixes the size, frame rate, listener and shared start
 * time, and creates the encoders. startRecordVideo and stopRecordVideo then attach and release the
 * muxer, setRawYuv feeds camera frames, and handleStopPush releases the muxer, stops both encoder
 * threads and clears the listener.
 */
package com.mirarex.usbcamlive.utils;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;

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

public class MediaHandler {
    private static final String TAG = "MediaHandler";
    private static final boolean DEBUG = false;

    /**
     * Return codes of startRecordVideo: ALREADY_START when a muxer already exists, WRONG_FILE_PATH
     * for a null path.
     */
    public static final int SUCCESS = 0;
    public static final int ALREADY_START = 1;
    public static final int WRONG_FILE_PATH = -1;

    // 视频和录音编解码器
    private H264EncodeConsumer h264EncodeConsumer;
    private AACEncodeConsumer aacEncodeConsumer;
    // Mp4封装器
    private Mp4MediaMuxer mp4MediaMuxer;

    // YUV数据需要的宽高
    private int width;
    private int height;
    // AAC编码需要的参数
    private int bitRate = 128000;
    /**
     * These AAC defaults are copied onto the encoder only in startAudioRecord, so setter calls
     * made after that do not reach a running encoder.
     */
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    // 录制时候的参数
    private boolean isAudioClose;
    /**
     * Milliseconds, set in handleStartPush from minutes, and passed to the muxer together with
     * isAudioClose.
     */
    private int recordDuration;
    private String videoPath;

    // 是否正在录制
    private boolean isRecording;
    // 是否在推流
    private boolean isPushing;
    // 编码的帧率
    private int fps;
    /**
     * Microseconds (nanoTime / 1000) taken once per push and given to both encoders and the muxer,
     * so all of their timestamps count from the same origin.
     */
    private long startRecordTime;

    private boolean isSupportOverlay;

    private Activity activity;

    // 编码信息结果返回
    private OnEncodeResultListener mListener;


    public MediaHandler(Activity activity) {
        this.activity = activity;
        isPushing = false;
        isRecording = false;
    }

    public void setWidth(int width) {
        this.width = width;
    }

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
     * The muxer check comes first, so a second call returns ALREADY_START and leaves videoPath
     * unchanged.
     */
    public int startRecordVideo(String path) {
        if (mp4MediaMuxer != null)
            return ALREADY_START;
        this.videoPath = path;
        if (videoPath == null)
            return WRONG_FILE_PATH;
        isRecording = true;

        File file = new File(videoPath);
        // requireNonNull throws NullPointerException for a bare file name with no parent, such as
        // "a.mp4".
        if (!Objects.requireNonNull(file.getParentFile()).exists()) {
            file.getParentFile().mkdirs();
        }
        // 录制封装器
        mp4MediaMuxer = new Mp4MediaMuxer(videoPath, recordDuration, isAudioClose, startRecordTime);

        // 开始录制，把TmpMuxer给编解码器，处理编码后的数据
        if(h264EncodeConsumer != null) {
            // Encoders created later pick up the muxer in startVideoRecord and startAudioRecord
            // instead.
            h264EncodeConsumer.setMuxer(mp4MediaMuxer);
        }
        if(!isAudioClose && aacEncodeConsumer != null) {
            aacEncodeConsumer.setMuxer(mp4MediaMuxer);
        }
        return SUCCESS;
    }

    public void stopRecordVideo() {
        if(mp4MediaMuxer != null) {
            // 停止录制服务器
            mp4MediaMuxer.release();
            mp4MediaMuxer = null;
        }

        // onRecordResult fires even when no muxer was active. videoPath is cleared only when a
        // listener exists.
        if(mListener != null) {
            mListener.onRecordResult(videoPath);
            videoPath = null;
        }

        isRecording = false;
    }

    public boolean getRecordState() {
        return isRecording;
    }

    /**
     * 推流开始
     */
    public void handleStartPush(RecordParams recordParams, int width, int height, int fps, OnEncodeResultListener listener) {
        // These are stored even when recordParams is null; in that case no encoder starts and
        // isPushing stays false.
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.mListener = listener;

        if (recordParams == null) {
            return;
        }

        isPushing = true;

        // 设置是否录制音频
        this.isAudioClose = recordParams.isVoiceClose();
        // Minutes to milliseconds, for example 5 gives 5 × 60 × 1000 = 300000.
        this.recordDuration = recordParams.getRecordDuration() * 60 * 1000;
        this.isSupportOverlay = recordParams.isSupportOverlay();

        this.videoPath = recordParams.getRecordPath();

        startRecordTime = System.nanoTime() / 1000;

        // 视频录制
        startVideoRecord(startRecordTime);
        // 音频录制
        if(!isAudioClose) {
            startAudioRecord(startRecordTime);
        }
    }

    /**
     * 推流停止
     */
    public void handleStopPush() {
        // Recording ends together with the push: the muxer is released and reported before the
        // encoder threads are stopped.
        if (mp4MediaMuxer != null) {
            // 停止录制服务器，录制随推流一起结束
            mp4MediaMuxer.release();
            mp4MediaMuxer = null;
            if (mListener != null) {
                mListener.onRecordResult(videoPath);
            }
            isRecording = false;
        }

        if (!isAudioClose) {
            stopAudioRecord();
        }
        stopVideoRecord();

        // Clearing the listener drops any encoder callbacks that arrive after this point.
        if (mListener != null) {
            mListener = null;
            videoPath = null;
        }
        isPushing = false;
    }

    public boolean isPushing() {
        return isPushing;
    }

    /**
     * 开始视频录制
     */
    public void startVideoRecord(long startTime) {
        // Width, height and fps are read now, so handleStartPush or setWidth and setHeight must
        // already have run.
        h264EncodeConsumer = new H264EncodeConsumer(startTime, getWidth(), getHeight());
        h264EncodeConsumer.setFrameRate(fps);
        h264EncodeConsumer.setOnH264EncodeResultListener(new H264EncodeConsumer.OnH264EncodeResultListener() {
            //编码器的信息回调
            @Override
            public void onEncodeResultVideoConfig(byte[] sps, int sps_len, byte[] pps, int pps_len, byte[] sei, int sei_len) {
                if (mListener != null) {
                    mListener.onEncodeResultVideoConfig(sps, sps_len, pps, pps_len, sei, sei_len);
                }
            }
            //编码后的数据回调 flag = 1 视频帧
            @Override
            public void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame) {
                if (mListener != null) {
                    // Flag 1 marks video, matching the frame type 1 that RtmpPushHandler writes
                    // with writeVideo.
                    mListener.onEncodeResultVideo(data, offset, length, timeStamp, isKeyFrame, 1);
                }
            }
        });
        h264EncodeConsumer.start();

        // Covers a recording that started before this encoder existed.
        if(mp4MediaMuxer != null) {
            if(h264EncodeConsumer != null) {
                h264EncodeConsumer.setMuxer(mp4MediaMuxer);
            }
        }
    }


    /**
     * 销毁H264编码器
     */
    public void stopVideoRecord() {
        // exit is requested and the muxer is detached first. The field is then nulled before
        // interrupt and join, so setRawYuv stops feeding frames while the thread is finishing.
        // join blocks until the thread ends; if the waiting thread is interrupted, the stack trace
        // is printed and the encoder may still be running.
        if(h264EncodeConsumer != null) {
            h264EncodeConsumer.exit();
            h264EncodeConsumer.setMuxer(null);
            try {
                Thread h264EncodeConsumerTmp = h264EncodeConsumer;
                h264EncodeConsumer = null;
                if(h264EncodeConsumerTmp != null) {
                    h264EncodeConsumerTmp.interrupt();
                    h264EncodeConsumerTmp.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 开始音频录制
     */
    public void startAudioRecord(long startTime) {
        // bitRate, sampleRate, channelConfig and audioFormat are copied here, at creation time.
        aacEncodeConsumer = new AACEncodeConsumer(startTime);
        aacEncodeConsumer.setBitRate(bitRate);
        aacEncodeConsumer.setSampleRate(sampleRate);
        aacEncodeConsumer.setChannelConfig(channelConfig);
        aacEncodeConsumer.setAudioFormat(audioFormat);
        //编码器的信息回调
        aacEncodeConsumer.setOnAACEncodeResultListener(new AACEncodeConsumer.OnAACEncodeResultListener() {
            @Override
            public void onEncodeResultAudioConfig(byte[] data, int length) {
                if (mListener != null) {
                    mListener.onEncodeResultAudioConfig(data, length);
                }
            }
            //编码后的数据回调 flag = 0 音频帧
            @Override
            public void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp) {
                if (mListener != null) {
                    // Flag 0 marks audio, matching frame type 0 in RtmpPushHandler.
                    mListener.onEncodeResultAudio(data, offset, length, timeStamp, 0);
                }
            }
        });
        aacEncodeConsumer.start();
        if(mp4MediaMuxer != null) {
            if(aacEncodeConsumer != null) {
                aacEncodeConsumer.setMuxer(mp4MediaMuxer);
            }
        }
    }
    /**
     * 销毁AAC编码器
     */
    public void stopAudioRecord() {
        // Same shutdown order as stopVideoRecord: exit, detach the muxer, null the field, then
        // interrupt and join.
        if(aacEncodeConsumer != null) {
            aacEncodeConsumer.exit();
            aacEncodeConsumer.setMuxer(null);
            try {
                Thread aacEncodeConsumerTmp = aacEncodeConsumer;
                aacEncodeConsumer = null;
                if(aacEncodeConsumerTmp != null) {
                    aacEncodeConsumerTmp.interrupt();
                    aacEncodeConsumerTmp.join();
                }
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * 把数据传送给视频编码器
     * @param rawYuv nv21
     */
    public void setRawYuv(byte[] rawYuv) {
        // Frames arriving while no encoder exists are dropped. An NV21 frame holds 1.5 bytes per
        // pixel, so 1280×720 is 1382400 bytes.
        if (h264EncodeConsumer != null) {
            h264EncodeConsumer.setRawYuv(rawYuv, getWidth(), getHeight());
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // 录制回调的方法
    public interface OnEncodeResultListener {
        void onEncodeResultVideoConfig(byte[] sps, int sps_len, byte[] pps, int pps_len, byte[] sei, int sei_len);
        void onEncodeResultAudioConfig(byte[] data, int length);
        /**
         * isKeyFrame is passed through from the H.264 encoder; flag is 1 for video and 0 for audio.
         */
        void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame, int flag);
        void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp, int flag);

        void onRecordResult(String path);
    }

    /**
     * Writes a full-quality JPEG named by the current millisecond time, creating the Images
     * directory when it is missing.
     */
    public static void saveYuv2Jpeg(byte[] data, int width, int height) {

        // The name is the current time in milliseconds, so two saves within the same millisecond
        // write to the same file.
        String filePath = UVCCameraHelper.ROOT_PATH + "CamLive/Images/" + System.currentTimeMillis() + ".jpg";

        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

        // Quality 100 over the whole frame. If compression fails, nothing is written, but the
        // stream is still closed below.
        if (yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos)) {
            byte[] tmp = baos.toByteArray();
            File file = new File(filePath);
            // The result of mkdirs is ignored; if the directory is still missing, FileOutputStream
            // throws FileNotFoundException, which is printed.
            file.getParentFile().mkdirs();
            try{
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(tmp);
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
}

package com.mirarex.usbcamlive.opengl.fborecorder.video.process;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.mirarex.usbcamlive.opengl.fborecorder.render.egl.EngineEglWrap;
import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.TextureNode;
import com.mirarex.usbcamlive.utils.MediaHandler;
import com.torlaren.usbcamera.encoder.AACEncodeConsumer;
import com.torlaren.usbcamera.encoder.H264EncodeConsumer;
import com.torlaren.usbcamera.encoder.Mp4MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 把合成后的Fbo纹理编码为H264(编码器的输入Surface与画面共享EGL上下文)，并按需编码音频；
 * 编码结果在推流时交给OnEncodeResultListener，录制时写入MP4
 */
public class MediaVideoManager {
    private static final String TAG = "MediaVideoManager";
    private static final boolean DEBUG = false;

    private static final String SCENE_NAME = "ENCODER_SCENE";
    // 结束编码时等待剩余数据的次数(每次10ms)
    private static final int EOS_TRIES = 100;

    private Config mConfig;
    private volatile MediaHandler.OnEncodeResultListener mListener;
    // 与RtmpPushHandler的haveAudio相同：true为纯视频
    private boolean isPureVideo = false;
    private volatile boolean isPush = false;
    private boolean isCoding = false;
    private boolean isRecording = false;
    private long startTimeUs;

    // 视频编码器及其输入Surface上的EGL场景
    private MediaCodec mVideoEncoder;
    private Surface mInputSurface;
    private EngineEglWrap mEncoderEgl;
    private TextureNode mTextureNode;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat mVideoFormat;
    private byte[] mSps;
    private byte[] mPps;

    private AACEncodeConsumer mAacEncodeConsumer;
    private Mp4MediaMuxer mMp4MediaMuxer;
    private String mVideoPath;

    // 视频编码结果，推流时转给mListener
    private final H264EncodeConsumer.OnH264EncodeResultListener mVideoResultListener = new H264EncodeConsumer.OnH264EncodeResultListener() {
        @Override
        public void onEncodeResultVideoConfig(byte[] sps, int spsLen, byte[] pps, int ppsLen, byte[] sei, int seiLen) {
            MediaHandler.OnEncodeResultListener listener = mListener;
            if (isPush && listener != null) {
                listener.onEncodeResultVideoConfig(sps, spsLen, pps, ppsLen, sei, seiLen);
            }
        }

        @Override
        public void onEncodeResultVideo(byte[] data, int offset, int length, long timeStamp, boolean isKeyFrame) {
            MediaHandler.OnEncodeResultListener listener = mListener;
            if (isPush && listener != null) {
                listener.onEncodeResultVideo(data, offset, length, timeStamp, isKeyFrame, 1);
            }
        }
    };

    private final AACEncodeConsumer.OnAACEncodeResultListener mAudioResultListener = new AACEncodeConsumer.OnAACEncodeResultListener() {
        @Override
        public void onEncodeResultAudioConfig(byte[] data, int length) {
            MediaHandler.OnEncodeResultListener listener = mListener;
            if (isPush && listener != null) {
                listener.onEncodeResultAudioConfig(data, length);
            }
        }

        @Override
        public void onEncodeResultAudio(byte[] data, int offset, int length, long timeStamp) {
            MediaHandler.OnEncodeResultListener listener = mListener;
            if (isPush && listener != null) {
                listener.onEncodeResultAudio(data, offset, length, timeStamp, 0);
            }
        }
    };

    public void init(Config config) {
        mConfig = config;
    }

    public void setEncodeResultListener(MediaHandler.OnEncodeResultListener listener) {
        mListener = listener;
    }

    public synchronized void setHaveAudio(boolean haveAudio) {
        isPureVideo = haveAudio;
    }

    public synchronized void setPushState(boolean push) {
        isPush = push;
    }

    /**
     * @param record 是否同时录制MP4
     */
    public synchronized void start(boolean record) {
        startTimeUs = System.nanoTime() / 1000;
        try {
            startVideoEncoder();
        } catch (IOException e) {
            Log.e(TAG, "start:", e);
            return;
        }
        if (!isPureVideo) {
            mAacEncodeConsumer = new AACEncodeConsumer(startTimeUs);
            mAacEncodeConsumer.setBitRate(128000);
            mAacEncodeConsumer.setSampleRate(44100);
            mAacEncodeConsumer.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
            mAacEncodeConsumer.setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);
            mAacEncodeConsumer.setOnAACEncodeResultListener(mAudioResultListener);
            mAacEncodeConsumer.setNeedToPush(isPush);
            mAacEncodeConsumer.start();
        }
        isCoding = true;
        if (record) {
            startRecordVideo();
        }
    }

    private void startVideoEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mConfig.videoWidth, mConfig.videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.videoWidth * mConfig.videoHeight * 3);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mConfig.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mVideoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();
        // 与画面的上下文共享纹理，updateFrame时把Fbo纹理画到编码器的Surface上
        mEncoderEgl = new EngineEglWrap(mConfig.eglContext);
        mEncoderEgl.createScene(SCENE_NAME, mInputSurface);
    }

    /**
     * 在画面的GL线程调用：把Fbo纹理送入编码器，并取出已编码的数据
     */
    public synchronized void updateFrame() {
        if (mEncoderEgl == null) {
            return;
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        if (mEncoderEgl.activeScene(SCENE_NAME)) {
            if (mTextureNode == null) {
                mTextureNode = TextureNode.create(mConfig.videoWidth, mConfig.videoHeight);
                mTextureNode.setTextureId(mConfig.inputTexId);
            }
            mTextureNode.draw();
            mEncoderEgl.setPresentationTime(SCENE_NAME, System.nanoTime());
            mEncoderEgl.swapScene(SCENE_NAME);
            // 恢复调用者的EGL环境
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        }
        drainVideo(false);
    }

    private void drainVideo(boolean endOfStream) {
        if (endOfStream) {
            mVideoEncoder.signalEndOfInputStream();
        }
        int tries = 0;
        while (true) {
            int index = mVideoEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries > EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mVideoEncoder.getOutputFormat();
                // MP4的视频轨带上画面旋转角度
                format.setInteger(MediaFormat.KEY_ROTATION, mConfig.videoRotate);
                mVideoFormat = format;
                if (mMp4MediaMuxer != null) {
                    mMp4MediaMuxer.addTrack(format, true);
                }
                ByteBuffer sps = format.getByteBuffer("csd-0");
                ByteBuffer pps = format.getByteBuffer("csd-1");
                if (sps != null && pps != null) {
                    mSps = toBytes(sps);
                    mPps = toBytes(pps);
                    sendVideoConfig();
                }
            } else if (index >= 0) {
                ByteBuffer buffer = mVideoEncoder.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    buffer.position(mBufferInfo.offset).limit(mBufferInfo.offset + mBufferInfo.size);
                    byte[] data = toBytes(buffer);
                    boolean isKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    mVideoResultListener.onEncodeResultVideo(data, 0, data.length, mBufferInfo.presentationTimeUs, isKeyFrame);
                    if (mMp4MediaMuxer != null) {
                        mMp4MediaMuxer.pumpStream(buffer, mBufferInfo, true);
                    }
                }
                mVideoEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void sendVideoConfig() {
        if (mSps != null) {
            // sps在前，与MediaHandler.OnEncodeResultListener的参数顺序一致
            mVideoResultListener.onEncodeResultVideoConfig(mSps, mSps.length, mPps, mPps.length, new byte[0], 0);
        }
    }

    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /**
     * 正在编码时开始推流：重发音视频配置并请求关键帧
     */
    public synchronized void startRtmpPush() {
        isPush = true;
        if (!isCoding) {
            return;
        }
        sendVideoConfig();
        requestKeyFrame();
        if (mAacEncodeConsumer != null) {
            mAacEncodeConsumer.setNeedToPush(true);
            mAacEncodeConsumer.sendAudioConfig();
        }
    }

    private void requestKeyFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mVideoEncoder.setParameters(params);
    }

    public synchronized void stopRtmpPush() {
        isPush = false;
        if (mAacEncodeConsumer != null) {
            mAacEncodeConsumer.setNeedToPush(false);
        }
    }

    /**
     * 在videoFileDir下以当前时间命名的MP4中录制
     */
    public synchronized void startRecordVideo() {
        File dir = new File(mConfig.videoFileDir);
        dir.mkdirs();
        mVideoPath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        if (DEBUG) Log.v(TAG, "startRecordVideo:" + mVideoPath);
        mMp4MediaMuxer = new Mp4MediaMuxer(mVideoPath, 0, isPureVideo, startTimeUs);
        if (mVideoFormat != null) {
            mMp4MediaMuxer.addTrack(mVideoFormat, true);
        }
        if (mAacEncodeConsumer != null) {
            mAacEncodeConsumer.setMuxer(mMp4MediaMuxer);
        }
        requestKeyFrame();
        isRecording = true;
    }

    /**
     * 结束录制并通过onRecordResult报告文件路径
     */
    public synchronized void stopRecordVideo() {
        if (mAacEncodeConsumer != null) {
            mAacEncodeConsumer.setMuxer(null);
        }
        if (mMp4MediaMuxer != null) {
            mMp4MediaMuxer.release();
            mMp4MediaMuxer = null;
        }
        isRecording = false;
        MediaHandler.OnEncodeResultListener listener = mListener;
        if (listener != null) {
            listener.onRecordResult(mVideoPath);
        }
    }

    /**
     * 停止编码，正在录制时结束录制
     */
    public synchronized void stop() {
        if (!isCoding) {
            return;
        }
        isCoding = false;
        drainVideo(true);
        mVideoEncoder.stop();
        mVideoEncoder.release();
        mVideoEncoder = null;
        if (mTextureNode != null && mEncoderEgl.activeScene(SCENE_NAME)) {
            mTextureNode.destroy();
        }
        mTextureNode = null;
        mEncoderEgl.destroy();
        mEncoderEgl = null;
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        mVideoFormat = null;
        mSps = null;
        mPps = null;
        if (mAacEncodeConsumer != null) {
            Thread consumer = mAacEncodeConsumer;
            mAacEncodeConsumer.exit();
            mAacEncodeConsumer.setMuxer(null);
            mAacEncodeConsumer = null;
            consumer.interrupt();
            try {
                consumer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (isRecording) {
            stopRecordVideo();
        }
    }

    public synchronized boolean isCoding() {
        return isCoding;
    }

    public boolean isPushing() {
        return isPush;
    }

    public synchronized boolean getRecordVideoState() {
        return isRecording;
    }

    public void destroy() {
        stop();
        mListener = null;
    }

    public static class Config {
        private EGLContext eglContext;
        private int inputTexId;
        private int videoWidth;
        private int videoHeight;
        private int fps;
        private int videoRotate;
        private String videoFileDir;

        public void setEglContext(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public void setInputTexId(int inputTexId) {
            this.inputTexId = inputTexId;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setVideoRotate(int videoRotate) {
            this.videoRotate = videoRotate;
        }

        public void setVideoFileDir(String videoFileDir) {
            this.videoFileDir = videoFileDir;
        }
    }
}

/*
 * Wraps one RTMPMuxer to push encoded frames to an RTMP URL and, optionally, write them to a local
 * FLV file. initRtmpMuxer opens the file and the connection, then the config frames are written,
 * and startRtmpPush runs a blocking loop on the caller's thread. That loop drains a shared frame
 * list under the caller's Lock and waits on pushThreadSync while the list is empty.
 * frameAvailableSoon wakes it, and stopRtmpPush clears the connected flag so the loop ends. A
 * negative write result is posted to the main-thread Handler as NetWorkError, and on exit the loop
 * closes the file and the connection and clears the list.
 */
package com.mirarex.usbcamlive.utils;

import android.os.Handler;
import android.os.Message;

import com.mirarex.usbcamlive.frame.Frame;
import com.torlaren.RtmpPusher.RTMPMuxer;
import com.torlaren.usbcamera.manager.UVCCameraHelper;

import java.util.List;
import java.util.concurrent.locks.Lock;

public class RtmpPushHandler {

    private static final String TAG = "RtmpPushHandler";
    private static final boolean DEBUG = false;

    // 写入网络异常时发给handler的消息类型（obj为写入结果，rtmp error code）
    public static final int NetWorkError = 3;

    // 静态变量
    public static int RTMP_READ_DONE = -1;                  // rtmp失败
    /**
     * Result codes from RTMP_READ_DONE down to -34. startRtmpPush treats any negative write result
     * as fatal.
     */
    public static int RTMP_SUCCESS = 0;                     // rtmp成功
    public static int RTMP_ERROR_OPEN_ALLOC = -2;           // 打开,连接流分配rtmp错误
    public static int RTMP_ERROR_OPEN_CONNECT_STREAM = -3;  // 打开，连接流，rtmp错误
    public static int RTMP_ERROR_UNKNOWN_RTMP_OPTION = -4;  // 打开，连接流，rtmp未知选项
    public static int RTMP_ERROR_UNKNOWN_RTMP_AMF_TYPE = -5;// 打开，连接流，rtmp未知AMF类型
    public static int RTMP_ERROR_DNS_NOT_REACHABLE = -6;    // 打开，连接， DNS找不到主机
    public static int RTMP_ERROR_SOCKET_CONNECT_FAIL = -7;  // 打开，连接，连接创建失败
    public static int RTMP_ERROR_SOCKS_NEGOTIATION_FAIL = -8;//打开，socks协商失败，当前未使用的socks也只能使用socket5
    public static int RTMP_ERROR_SOCKET_CREATE_FAIL = -9;   // 打开，连接，间接流,套接字创建失败
    public static int RTMP_ERROR_NO_SSL_TLS_SUPP = -10;     // 打开，连接，间接流,套接字创建失败， ssl/tls不支持
    public static int RTMP_ERROR_HANDSHAKE_CONNECT_FAIL = -11;// 打开，连接rtmp流握手连接失败
    public static int RTMP_ERROR_HANDSHAKE_FAIL = -12;      // 打开，连接rtmp流握手失败
    public static int RTMP_ERROR_CONNECT_FAIL = -13;        // 打开，连接成功rtmp连接已丢失

    public static int RTMP_ERROR_CONNECTION_LOST = -14;     // 连接丢失
    public static int RTMP_ERROR_KEYFRAME_TS_MISMATCH = -15;// 时间戳关键帧不匹配
    public static int RTMP_ERROR_READ_CORRUPT_STREAM = -16;
    public static int RTMP_ERROR_MEM_ALLOC_FAIL = -17;      // 内存分配失败
    public static int RTMP_ERROR_STREAM_BAD_DATA_SIZE = -18;// 流错误，数据包大小
    public static int RTMP_ERROR_PACKET_TOO_SMALL = -19;    // 包过小
    public static int RTMP_ERROR_SEND_PACKET_FAIL = -20;    // 发送包失败
    public static int RTMP_ERROR_AMF_ENCODE_FAIL = -21;     // amf编码失败
    public static int RTMP_ERROR_URL_MISSING_PROTOCOL = -22;// 网址缺少协议
    public static int RTMP_ERROR_URL_MISSING_HOSTNAME = -23;// 网址缺少hostname
    public static int RTMP_ERROR_URL_INCORRECT_PORT = -24;  // 网址端口错误
    public static int RTMP_ERROR_IGNORED = -25;             // hasAudio 为true,音频流流没有配RTMP头
    public static int RTMP_ERROR_GENERIC = -26;             // 一般出错
    public static int RTMP_ERROR_SANITY_FAIL = -27;
    public static int RTMP_ERROR_SETUP_URL_FAIL = -28;      // 添加流播放路径失败
    public static int RTMP_ERROR_MALLOC_RTMP_PACKET_FAIL = -29;// rtmp_packet包malloc失败
    public static int RTMP_ERROR_MISSING_URL = -30;         // 传入rtmpUrl为空
    public static int RTMP_ERROR_MISSING_FILE_PATH = -31;   // 创建本地文件传入file_path为空

    public static int RTMP_ERROR_OPEN_FILE_FAIL = -32;      // 创建本地文件失败

    public static int RTMP_ERROR_SOCKET_INIT_FAIL = -33;

    public static int RTMP_ERROR_INTERRUPT_CONNECTION = -34;
    // 音视频推流同步构造参数
    private final Object pushThreadSync = new Object();

    // 是否已推送第一个关键帧
    private boolean isKeyFramePush;
    // rtmp推流对象
    private RTMPMuxer rtmpMuxer;

    /**
     * When false, both audio and video frames are written, starting at the first video key frame.
     * When true, every frame goes to writeVideo with no key-frame gate.
     */
    private boolean haveAudio;
    // rtmp是否连接
    private boolean isRtmpConnected;
    // 推流结果返回
    private int writeResult;
    // 回调主线程handler
    private Handler handler;

    /**
     * Set only when writeFlv is true, so getFlvPath returns the last path written or null.
     */
    private String flvPath;

    /**
     * One muxer per handler, reused across sessions; startRtmpPush closes it on exit.
     */
    public RtmpPushHandler() {
        this.rtmpMuxer = new RTMPMuxer();
    }

    /**
     * 数据加入矩阵通知推流线程
     */
    public void frameAvailableSoon() {
        // notify wakes a push loop waiting in startRtmpPush; it is meant to be called after a
        // frame is added to the list.
        synchronized (pushThreadSync) {
            pushThreadSync.notify();
        }
    }
    /**
     * 初始化rtmp推流，返回初始化推流的结果码
     * @param handler 回调主线程handler
     * @param url 推流地址
     * @param width 视频宽
     * @param height 视频高
     * @param timeStamp 本地flv文件名使用的时间戳
     * @param haveAudio 是否为纯视频（true时无音频流）
     * @param writeFlv 是否同时写入本地flv文件
     */
    public int initRtmpMuxer(Handler handler, String url, int width, int height, long timeStamp, boolean haveAudio, boolean writeFlv) {
        this.handler = handler;
        this.haveAudio = haveAudio;
        // The file and its header are written before connecting, with the first header flag set to
        // !haveAudio.
        if (writeFlv) {
            flvPath = UVCCameraHelper.ROOT_PATH + "CamLive/Videos/" + timeStamp + ".flv";

            rtmpMuxer.file_open(flvPath);
            rtmpMuxer.write_flv_header(!haveAudio, true);
        }
        int flag = rtmpMuxer.open(url, width, height);
        // The connected state is cached here; writeVideoConfig and the push loop read this cached
        // value until stopRtmpPush clears it.
        isRtmpConnected = rtmpMuxer.isConnected();
        return flag;
    }

    /**
     * 获取Rtmp连接
     * @return isConnected
     */
    public boolean getConnectedState() {
        return rtmpMuxer.isConnected();
    }
    /**
     * 发送PCM音频配置帧
     * @param pcm_arr pcm配置帧
     * @param len pcm配置帧长度
     */
    public void writeAudioConfig(byte[] pcm_arr, int len) {
        // Written without the connected check that writeVideoConfig applies.
        writeResult = rtmpMuxer.writeAudioConfig(pcm_arr, len);
    }

    /**
     * 发送YUV视频配置帧
     * @param sps h264的sps
     * @param sps_len sps的长度
     * @param pps h264的pps
     * @param pps_len pps的长度
     * @param vps h264的vps
     * @param vps_len vps的长度
     */
    public void writeVideoConfig(byte[] sps, int sps_len, byte[] pps, int pps_len, byte[] vps, int vps_len) {
        // Skipped silently when open did not report a connection.
        if(!isRtmpConnected) {
            return;
        }
        writeResult = rtmpMuxer.writeVideoConfig(sps, sps_len, pps, pps_len, vps, vps_len);
    }

    /**
     * 开始推送音视频数据帧
     * @param videoFrameList 传入帧数据集合
     */
    public void startRtmpPush(List<Frame> videoFrameList, Lock mSynchronized) {
        // Reset so a value left by a config write is not read as a failure. In the first branch, a
        // frame whose type is neither 0 nor 1 leaves writeResult unchanged.
        writeResult = 0;
        if(videoFrameList == null) {
            return;
        }
        if(!haveAudio) {
            // Starting at -1 accepts any first timestamp of -1 or more. Frames older than the last
            // one written are dropped, and equal timestamps are still written.
            long lastTimeStamp = -1l;
            Frame frame;
            do {
                // 判断帧集合是否有数据，有则开始推
                if (videoFrameList.isEmpty() == false) {
                    // 从集合取第一帧数据
                    mSynchronized.lock();
                    try {
                        frame = videoFrameList.remove(0);
                        if (frame == null) {
                            // Inside a do-while, continue unlocks via finally, skips the
                            // writeResult check and goes straight to the loop condition.
                            continue;
                        }
                        if (frame.timestamp < lastTimeStamp) {
                            continue;
                        }
                        // Everything before the first video key frame is discarded: for the
                        // sequence audio, video, video key, the first two frames are dropped.
                        if (!isKeyFramePush) {
                            if (frame.type == 1 && frame.isKeyFrame == true) {
                                isKeyFramePush = true;
                            } else
                                continue;
                        }

                        if (frame.type == 0) {
                            //音频帧写入直播
                            writeResult = rtmpMuxer.writeAudio(frame.data, frame.offset, frame.length, frame.timestamp);
                        } else if (frame.type == 1) {
                            //视频帧写入直播
                            writeResult = rtmpMuxer.writeVideo(frame.data, frame.offset, frame.length, frame.timestamp, frame.isKeyFrame);
                        }
                        lastTimeStamp = frame.timestamp;
                    } finally {
                        mSynchronized.unlock();
                    }
                    // 写入结束（推出循环）
                    if (writeResult < 0) {
                        // 中断连接
                        Message message = new Message();
                        message.what = NetWorkError;
                        message.obj = writeResult;
                        handler.sendMessage(message);
                        break;
                    }
                    // 否则休眠线程，等待唤醒（矩阵数据有数据）
                } else {
                    // 集合没有数据通知线程休眠
                    if(pushThreadSync != null) {
                        // wait releases the monitor until frameAvailableSoon notifies or the
                        // thread is interrupted; an interrupt ends the loop. stopRtmpPush only
                        // clears the flag, so a waiting loop sees it after the next wake-up.
                        synchronized (pushThreadSync) {
                            try {
                                // Checked again under the lock, so a frame or stop notified since
                                // the isEmpty check is not missed.
                                if (isRtmpConnected && videoFrameList.isEmpty()) {
                                    pushThreadSync.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            } while (isRtmpConnected);
        } else {
            // Here every frame goes to writeVideo whatever its type, with no key-frame gate.
            long lastTimeStamp = -1L;
            Frame frame;
            do {
                // 判断帧集合是否有数据，有则开始推
                if (videoFrameList.isEmpty() == false) {
                    // 从集合取第一帧数据
                    mSynchronized.lock();
                    try {
                        frame = videoFrameList.remove(0);
                        if(frame == null) {
                            continue;
                        }
                        if (frame.timestamp < lastTimeStamp) {
                            continue;
                        }

                        writeResult = rtmpMuxer.writeVideo(frame.data, frame.offset, frame.length, frame.timestamp, frame.isKeyFrame);

                        lastTimeStamp = frame.timestamp;
                    } finally {
                        mSynchronized.unlock();
                    }
                    // 写入结束（推出循环）
                    if (writeResult < 0) {
                        // 中断连接
                        Message message = new Message();
                        message.what = RtmpPushHandler.NetWorkError;
                        message.obj = writeResult;
                        handler.sendMessage(message);
                        break;
                    }
                    // 否则休眠线程，等待唤醒（矩阵数据有数据）
                } else {
                    // 集合没有数据通知线程休眠
                    if(pushThreadSync != null) {
                        synchronized (pushThreadSync) {
                            try {
                                if (isRtmpConnected && videoFrameList.isEmpty()) {
                                    pushThreadSync.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            } while (isRtmpConnected);
        }
        // Resetting the key-frame gate makes the next session wait for a key frame again; frames
        // left in the list are discarded.
        isKeyFramePush = false;
        rtmpMuxer.file_close();
        rtmpMuxer.close();
        videoFrameList.clear();
    }

    public void stopRtmpPush() {
        // Only clears the flag that ends the push loop; closing is left to startRtmpPush's
        // cleanup.
        isRtmpConnected = false;
    }

    /**
     * 推送本地录制的flv文件
     */
    public int startPushLocalFlv(String flvPath, String url) {
        // Sends an existing FLV file to the URL and returns the muxer's result code.
        return rtmpMuxer.startWriteFlvFile(flvPath, url);
    }

    public void stopPushLocalFlv() {
        rtmpMuxer.stopWriteFlvFile();
    }

    public String getFlvPath() {
        return flvPath;
    }
}

/*
 * Wraps the native 'uac' library. The static interface, endpoint and alternate-setting fields must
 * be set before init(), which passes them to native setup(). startRecord() then runs native
 * getData() on a new thread, and stopRecord() calls native stop() and then closes the interface.
 */
package com.torlaren.usbaudio;

import android.util.Log;

public class UsbAudio {
    private static final String TAG = "UsbAudio";
    private static final boolean DEBUG = false;

    public static int IN_FACE_NUM;
    public static int EP_ISO_IN;
    public static int MAX_PACKET_SIZE;
    public static int alternateSetting;

    private boolean isRecord; //是否录音
    /**
     * Holds the result code of native setup(); a negative value blocks startRecord().
     */
    private int isSetup; //是否注册成功
    public static boolean haveAudio = false;

    public void init() {
        isSetup = this.setup(IN_FACE_NUM, EP_ISO_IN, alternateSetting);
    }

    public int startRecord() {
        // Does nothing while already recording or after a failed setup; the setup code is returned
        // in every case.
        if (!isRecord && isSetup >= 0) {
            isRecord = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getData(EP_ISO_IN);
                }
            }).start();
        }
        return isSetup;
    }

    public void stopRecord() {
        if (isRecord) {
            isRecord = false;
            // 先停止底层读取，再关闭接口
            this.stop();
            if (this.close(IN_FACE_NUM)) {
                Log.e(TAG, "subaudio close()");
            }
        }
    }

    public boolean isRecording() {
        return isRecord;
    }

    public native int setFilePath(String path);

    /**
     * 初始化UAC
     */
    public native int setup(int audioinfcount, int inaudioendpoint, int alternateSetting);

    public native int setCallBackFrame();

    public native String getUbs();

    public native int stop();

    public native int getData(int endpoint);

    public native int measure();

    public native boolean close(int inAudioInterface);


    // Loads the native 'uac' library.
    static {
        System.loadLibrary("uac");
    }
}

/*
 * Encoder callbacks feed frames in here. Each payload is copied, so the encoder can reuse its
 * buffer. setStartPushTime should be called before frames arrive, because it defaults to zero.
 */
package com.mirarex.usbcamlive.frame;

import java.util.Arrays;
import java.util.List;

/**
 * 把编码器回调的数据复制成Frame加入推流集合，时间戳换算为推流开始后的毫秒数
 */
public class GetFrame {

    private final List<Frame> frameList;
    // 推流开始时间（微秒）
    private long startPushTime;

    public GetFrame(List<Frame> frameList) {
        this.frameList = frameList;
    }

    public void setStartPushTime(long startPushTime) {
        this.startPushTime = startPushTime;
    }

    public void addVideoFrame(byte[] data, int offset, int length, long ptsUs, boolean isKeyFrame, int type) {
        // Example: a ptsUs of 2,500,000 with a start of 1,000,000 gives 1500 ms. A pts earlier
        // than the start gives a negative time.
        frameList.add(new Frame(Arrays.copyOfRange(data, offset, offset + length), 0, length,
                (ptsUs - startPushTime) / 1000, type, isKeyFrame));
    }

    public void addAudioFrame(byte[] data, int offset, int length, long ptsUs, int type) {
        frameList.add(new Frame(Arrays.copyOfRange(data, offset, offset + length), 0, length,
                (ptsUs - startPushTime) / 1000, type, false));
    }
}

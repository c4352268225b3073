package com.mirarex.usbcamlive.opengl.fborecorder.utils;

/**
 * 缩放后的系统相机帧（NV21）及其宽高，作为叠加小画面交给渲染。
 */
public class ScalesFrame {

    public int scalesWidth;
    public int scalesHeight;
    public byte[] scalesFrame;

    public void setScalesWidth(int scalesWidth) {
        this.scalesWidth = scalesWidth;
    }

    public void setScalesHeight(int scalesHeight) {
        this.scalesHeight = scalesHeight;
    }

    public void setScalesFrame(byte[] scalesFrame) {
        this.scalesFrame = scalesFrame;
    }
}

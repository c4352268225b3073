/*
 * Serializable so it can travel in an Intent extra, which CaptureActivity reads as "zxingConfig";
 * both options default to true, so the phone vibrates and the whole frame is scanned.
 */
package com.torlaren.zxing.bean;

import java.io.Serializable;

/**
 * 扫码界面的配置：扫码成功是否震动，是否全屏扫描（false时只扫描中间的扫描框）。
 */
public class ZxingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean shake = true;
    private boolean fullScreenScan = true;

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}

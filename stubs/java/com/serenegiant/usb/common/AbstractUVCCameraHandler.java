// Stands in for the UVC camera library's com.serenegiant.usb.common.AbstractUVCCameraHandler; only its listener interfaces are used.
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {

    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] data);
    }

    public interface OnCaptureListener {
        void onCaptureResult(String picPath);
    }
}

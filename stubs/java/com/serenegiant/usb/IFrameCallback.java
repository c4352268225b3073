// Stands in for the UVC camera library's com.serenegiant.usb.IFrameCallback: receives each preview frame.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * frame is a direct buffer the camera reuses; copy what is needed before returning.
     */
    void onFrame(ByteBuffer frame);
}

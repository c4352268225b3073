// Stands in for the UVC camera library's com.serenegiant.usb.CameraDialog (its device picker); only the parent interface is used.
package com.serenegiant.usb;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}

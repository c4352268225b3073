// Stands in for the UVC camera library's com.serenegiant.usb.Size: one capture size a UVC device reports.
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

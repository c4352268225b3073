package com.mirarex.usbcamlive.camera;

import android.media.Image;

// TODO(#6)
public class MTools {
    public static byte[] imageYUV420ToNV21(Image image, byte[] out) { return out; }
    public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) { return data; }
    public static byte[] rotateYUV420Degree270(byte[] data, int width, int height) { return data; }
}

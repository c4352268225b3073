package com.mirarex.usbcamlive.opengl.fborecorder.render.gl;

// TODO(#7)
public class YuvNode {
    public static YuvNode create(int width, int height, int flags) { return new YuvNode(); }
    public void setPreviewSize(int width, int height) {}
    public void setScalesState(boolean scales) {}
    public void setYuvSize(int width, int height) {}
    public void setOriginatePosition(int x, int y) {}
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
    public void draw(byte[] nv21) {}
}

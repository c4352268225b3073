package com.mirarex.usbcamlive.opengl.fborecorder.render.gl;

// TODO(#7)
public class Fbo {
    public static Fbo create(int width, int height, int flags) { return new Fbo(); }
    public void bind() {}
    public void unbind() {}
    public int getTextureId() { return 0; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void destroy() {}
}

package com.mirarex.usbcamlive.opengl.fborecorder.render.gl;

// TODO(#7)
public class TextureNode {
    public static TextureNode create(int width, int height) { return new TextureNode(); }
    public void setTextureId(int textureId) {}
    public void draw() {}
    public void destroy() {}
}

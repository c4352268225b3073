package com.mirarex.usbcamlive.camera;

import android.opengl.GLSurfaceView;

import com.mirarex.usbcamlive.dto.SettingMessageDto;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// TODO(#6)
public class MGLRenderer implements GLSurfaceView.Renderer {
    public MGLRenderer(GLSurfaceView view) {}
    public void setSettingMessageDto(SettingMessageDto dto) {}
    public void setCameraId(int cameraId) {}
    public void setWidthAndHeight(int width, int height) {}
    public void updateImage(byte[] nv21) {}
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}
    @Override
    public void onDrawFrame(GL10 gl) {}
}

/*
 * ButterKnife binder for VideoSuperpositionActivity. The constructor looks up four views by id
 * under the given root and assigns them to the activity's fields; it fails if any view is missing
 * or has another type. unbind nulls the fields, and it can run only once.
 */
package com.mirarex.usbcamlive.opengl.fborecorder;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirarex.usbcamlive.R;

/**
 * Binds VideoSuperpositionActivity's view fields by id and clears them on unbind.
 */
public class VideoSuperpositionActivity_ViewBinding implements Unbinder {
  private VideoSuperpositionActivity target;

  public VideoSuperpositionActivity_ViewBinding(VideoSuperpositionActivity target) {
    // The decor view is the window's root, so ids anywhere in the content are found.
    this(target, target.getWindow().getDecorView());
  }

  public VideoSuperpositionActivity_ViewBinding(VideoSuperpositionActivity target, View source) {
    this.target = target;

    target.pushVideo = Utils.findRequiredViewAsType(source, R.id.pushVideo, "field 'pushVideo'", TextView.class);
    target.mSwitchVoice = Utils.findRequiredViewAsType(source, R.id.switch_rec_voice, "field 'mSwitchVoice'", TextView.class);
    target.mSeekBrightness = Utils.findRequiredViewAsType(source, R.id.seekBar_brightness, "field 'mSeekBrightness'", SeekBar.class);
    target.mSeekContrast = Utils.findRequiredViewAsType(source, R.id.seekBar_contrast, "field 'mSeekContrast'", SeekBar.class);
  }

  @Override
  public void unbind() {
    VideoSuperpositionActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first marks this binding as used up.
    this.target = null;

    target.pushVideo = null;
    target.mSwitchVoice = null;
    target.mSeekBrightness = null;
    target.mSeekContrast = null;
  }
}

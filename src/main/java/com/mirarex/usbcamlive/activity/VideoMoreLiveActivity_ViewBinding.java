/*
 * Binds four views of VideoMoreLiveActivity's layout to its fields by id, and clears those fields
 * again on unbind, in the ButterKnife binding pattern.
 */
package com.mirarex.usbcamlive.activity;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirarex.usbcamlive.R;

public class VideoMoreLiveActivity_ViewBinding implements Unbinder {
  private VideoMoreLiveActivity target;

  public VideoMoreLiveActivity_ViewBinding(VideoMoreLiveActivity target) {
    // Without an explicit root, the activity's decor view is searched, which covers its whole
    // window content.
    this(target, target.getWindow().getDecorView());
  }

  public VideoMoreLiveActivity_ViewBinding(VideoMoreLiveActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, and names
    // the field in the message.
    target.pushVideo = Utils.findRequiredViewAsType(source, R.id.pushVideo, "field 'pushVideo'", TextView.class);
    target.mSeekBrightness = Utils.findRequiredViewAsType(source, R.id.seekBar_brightness, "field 'mSeekBrightness'", SeekBar.class);
    target.mSeekContrast = Utils.findRequiredViewAsType(source, R.id.seekBar_contrast, "field 'mSeekContrast'", SeekBar.class);
    target.mSwitchVoice = Utils.findRequiredViewAsType(source, R.id.switch_rec_voice, "field 'mSwitchVoice'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoMoreLiveActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pushVideo = null;
    target.mSeekBrightness = null;
    target.mSeekContrast = null;
    target.mSwitchVoice = null;
  }
}

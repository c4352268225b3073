package com.torlaren.zxing.android;

import android.app.Activity;

// TODO(#4)
public class CaptureActivity extends Activity {
}

package com.torlaren.filepicker;

import android.app.Activity;

// TODO(#4)
public class FileBrowserActivity extends Activity {
    public static void setBackContext(Activity activity) {}
}

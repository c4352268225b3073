/*
 * Holds a weak reference to the activity passed to setBackContext, so storing it never keeps that
 * activity alive.
 */
package com.torlaren.filepicker;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 文件浏览界面；调用方只用到 setBackContext，记下选完文件后要回到的界面。
 */
public class FileBrowserActivity extends Activity {
    private static WeakReference<Activity> backContext;

    public static void setBackContext(Activity activity) {
        backContext = new WeakReference<>(activity);
    }
}

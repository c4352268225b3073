/*
 * Sets up the app process: it installs MultiDex, keeps a static reference to itself for code that
 * has no Context, and registers the crash handler at startup. Static helpers change an activity's
 * title bar and fullscreen window flags.
 */
package com.mirarex.usbcamlive.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.mirarex.usbcamlive.utils.CrashHandler;

public class MyApplication extends Application {

    //应用的根目录
    public static final String DIRECTORY_NAME = "CamLive";
    /**
     * Set in onCreate, so getContext returns null until the application has been created.
     */
    private static Context context;//全局上下文
    private CrashHandler mCrashHandler;


    /**
     *
     * 得到全局Context
     *
     * @return
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 无标题
     *
     * @param activity
     */
    public static void setNoTitleBar(Activity activity) {
        // requestWindowFeature must be called before the activity sets its content view.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 全屏
     *
     * @param activity
     */
    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 取消全屏
     *
     * @param activity
     */
    public static void cancelFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        context = this;
        //初始化崩溃日志
        mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.init(getApplicationContext(), getClass());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are loaded before any
        // code in them is reached.
        MultiDex.install(this);
    }


}

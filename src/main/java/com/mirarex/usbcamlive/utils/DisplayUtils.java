/*
 * Reads screen metrics from the default display through the WindowManager and checks for
 * navigation keys or a navigation bar. The two metrics methods differ only in getMetrics versus
 * getRealMetrics, so the first leaves out the area taken by system decorations. Both return null
 * when the window service is unavailable. The two navigation checks are independent: one asks
 * about hardware keys, the other combines a framework resource with a system property override.
 */
package com.mirarex.usbcamlive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {
    private static final boolean DEBUG = false;
    private static final String  TAG   = "DisplayUtils";

    /**
     * @param context 上下文
     * @return 屏幕的基本信息, 注意: 不包括虚拟按键
     */
    public static DisplayMetrics getScreenRelatedInformation(Context context) {
        // 获取窗口管理器
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Without a window manager no metrics can be read, so callers must handle the null
        // returned below.
        if (wm != null) {
            // 定义矩阵对象
            DisplayMetrics metrics = new DisplayMetrics();

            // 从默认显示器中获取显示参数保存到metrics对象中
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics;
        }
        return null;
    }

    /**
     * @param context 上下文
     * @return 屏幕的基本信息, 注意: 包括虚拟按键
     */
    public static DisplayMetrics getRealScreenRelatedInformation(Context context) {
        // 获取窗口管理器
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Same null contract as getScreenRelatedInformation; only the metrics call differs.
        if (wm != null) {
            // 定义矩阵对象
            DisplayMetrics metrics = new DisplayMetrics();

            // 从默认显示器中获取显示参数保存到metrics对象中
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return metrics;
        }
        return null;
    }

    /**
     * @param activity
     * @return 设备是否有实体菜单键或返回键
     */
    public static boolean checkDeviceHasNavigationBar_first(Activity activity) {
        boolean hasMenuKey                = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey                = KeyCharacterMap.deviceHasKey(KeyEvent
                .KEYCODE_BACK);
        // True if either key exists, e.g. a device with a hardware back key but no menu key still
        // returns true.
        return hasMenuKey || hasBackKey;
    }

    /**
     * @param context
     * @return 该设备是否有虚拟按键
     */
    public static boolean checkDeviceHasNavigationBar_second(Context context) {
        boolean     hasNavigationBar = false;
        Resources   rs               = context.getResources();
        // getIdentifier returns 0 when the framework has no such resource, and the result then
        // stays false unless the property below changes it.
        int         id               = rs.getIdentifier("config_showNavigationBar", "bool",
                "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is reached by reflection; any failure is printed and the resource
            // value is returned unchanged.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass,
                    "qemu.hw.mainkeys");
            // The property overrides the resource: "1" forces false, "0" forces true, and any
            // other value, including null, keeps the resource result.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }

}

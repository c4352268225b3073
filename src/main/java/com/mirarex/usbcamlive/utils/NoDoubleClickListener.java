/*
 * Forwards a click to onNoDoubleClick only if more than MIN_CLICK_DELAY_TIME ms have passed since
 * the last forwarded one. For example, clicks at t, t+500 and t+1200 forward the first and third.
 */
package com.mirarex.usbcamlive.utils;

import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;// 上次点击的时间

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}

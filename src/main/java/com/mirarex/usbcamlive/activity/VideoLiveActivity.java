package com.mirarex.usbcamlive.activity;

/**
 * 直播界面：即VideoMoreLiveActivity，以此类名让ButterKnife找到VideoLiveActivity_ViewBinding。
 */
public class VideoLiveActivity extends VideoMoreLiveActivity {
}

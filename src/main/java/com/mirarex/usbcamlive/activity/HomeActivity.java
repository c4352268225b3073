/*
 * Connects the home screen's entries to their activities. Four tiles each open a fixed screen
 * through open. The user tile chooses CenterActivity or LoginActivity depending on whether a user
 * is stored in the "userShare" preferences. Every click goes through NoDoubleClickListener.
 */
package com.mirarex.usbcamlive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;

/**
 * 首页：直播推流、双摄像头推流、本地文件推流、设置和用户中心的入口。
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        open(R.id.home_live, VideoSettingActivity.class);
        open(R.id.home_more, VideoMoreSettingActivity.class);
        open(R.id.home_folder, VideoFolderSettingActivity.class);
        open(R.id.home_settings, SettingsActivity.class);
        findViewById(R.id.home_user).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // 已登录进入用户中心，否则进入登录
                boolean logged = getSharedPreferences("userShare", MODE_PRIVATE).contains("user");
                // Only the presence of the "user" key is tested, not its content. The test runs
                // again on each click, so a login made since the screen opened is picked up.
                startActivity(new Intent(HomeActivity.this, logged ? CenterActivity.class : LoginActivity.class));
            }
        });
    }

    private void open(int id, final Class<? extends Activity> target) {
        findViewById(id).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivity(new Intent(HomeActivity.this, target));
            }
        });
    }
}

/*
 * Shows the signed-in user's phone number, parsed back from the JSON stored under "user" in the
 * "userShare" preferences. The change-password link opens PasswordActivity. The window leaves
 * fullscreen and asks for a translucent status bar before the views are set up.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.User;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;

public class CenterActivity extends AppCompatActivity {
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //获取设置透明状态栏标志位
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Mode 0 is a private preferences file. LoginActivity writes this same file and key, and
        // HomeActivity checks it.
        preference = getSharedPreferences("userShare",0);
        initView();
    }

    private void initView(){
        TextView tvPhone = findViewById(R.id.tv_phone);
        // When no user is stored, the parsed result is null and the phone field keeps whatever
        // text the layout gives it.
        User u0 = JSONObject.parseObject(preference.getString("user",null),User.class);
        if(u0 != null){
            tvPhone.setText(u0.getPhone());
        }

        TextView tvChangePassword = findViewById(R.id.tv_change_password);
        tvChangePassword.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(CenterActivity.this, PasswordActivity.class);
                startActivity(intent);
            }
        });
    }
}

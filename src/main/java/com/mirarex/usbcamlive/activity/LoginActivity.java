/*
 * Signs a user in by posting the phone and password through HttpRequestUtil on a background
 * thread, then handling the parsed reply back on the UI thread. On code "0" the reply's data
 * object is stored as JSON under "user", with "wxUser" set to false, and CenterActivity opens. Any
 * other code shows the server's msg, and a null reply shows a network toast. A link leads to
 * RegisterActivity.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.utils.HttpRequestUtil;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;

public class LoginActivity extends AppCompatActivity {
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //获取设置透明状态栏标志位
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        preference = getSharedPreferences("userShare",0);
        initView();
    }

    private void initView(){
        Button button0 = findViewById(R.id.bt_login);
        final EditText phone = findViewById(R.id.et_phone);
        final EditText password = findViewById(R.id.et_password);
        TextView toRegister = findViewById(R.id.tv_register);

        toRegister.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        button0.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The body is built by joining the fields as typed. It is read from the views
                // here, before the thread starts, so the background thread never touches the
                // views.
                final String postData = "phone="+phone.getText().toString()+"&password="+password.getText().toString();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The request runs off the main thread. A null result is treated
                                // below as a network failure.
                                final JSONObject res = HttpRequestUtil.sendPostHttp(HttpRequestUtil.login,postData);
                                // Toasts, preference writes and startActivity all happen back on
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(res == null){
                                            shortToast("请检查网络是否正常！");
                                        }else if(res.getString("code").equals("0")){
                                            // The data object is saved as JSON text so
                                            // CenterActivity can parse it into User. apply updates
                                            // the in-memory preferences at once, so the next
                                            // screen already sees the new user.
                                            preference.edit().putString("user",res.getJSONObject("data").toJSONString())
                                                    .putBoolean("wxUser",false).apply();
                                            // CLEAR_TOP removes any activities above an existing
                                            // CenterActivity in the task.
                                            Intent intent = new Intent(LoginActivity.this, CenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }else {
                                            shortToast(res.getString("msg"));
                                        }
                                    }
                                });
                            }
                        }
                ).start();
            }
        });
    }

    private void shortToast(String msg){
        Toast.makeText(LoginActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
}

/*
 * Lets a signed-in user change their password: onCreate loads the "userShare" preferences, then
 * initView reads the stored user JSON to show the phone number and wires every control. Save
 * checks the old, new and confirm fields against one shared pattern, then posts them from a worker
 * thread and hops back with runOnUiThread to either toast an error or open CenterActivity. Cancel
 * simulates a Back press, and the forgot-password link opens ResetPwActivity. The focus listeners
 * on both new-password fields recolor one shared format hint.
 */
package com.mirarex.usbcamlive.activity;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.User;
import com.mirarex.usbcamlive.utils.HttpRequestUtil;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;

import java.util.regex.Pattern;

public class PasswordActivity extends AppCompatActivity {
    /**
     * Opened in onCreate before initView runs, because initView reads the stored user from it.
     */
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Full screen is cleared so that the status bar, made translucent by the next flag, is
        // drawn at all.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //获取设置透明状态栏标志位
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Mode 0 is Context.MODE_PRIVATE. This must be assigned before initView, which reads the
        // "user" entry.
        preference = getSharedPreferences("userShare",0);
        initView();
    }

    private void initView(){
        final TextView tvPhone = findViewById(R.id.tv_pwPhone);
        final EditText oldPw = findViewById(R.id.et_oldPw);
        final EditText password = findViewById(R.id.et_newPw);
        final EditText confirmPw = findViewById(R.id.et_confirm);
        // The stored value is a User serialized as JSON under "user". The phone is filled in only
        // when parsing yields a User; otherwise the label keeps its layout text.
        User u0 = JSONObject.parseObject(preference.getString("user",null),User.class);
        if(u0 != null){
            // The save handler later reads the phone sent to the server from this label, so this
            // text decides which account is updated.
            tvPhone.setText(String.valueOf(u0.getPhone()));
        }

        TextView cancelView = findViewById(R.id.tv_cancel);
        TextView saveView = findViewById(R.id.tv_save);

        cancelView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Instrumentation.sendKeyDownUpSync may not be called from the main thread, so the
                // synthetic Back press is injected from a worker thread. Any failure is only
                // printed.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        TextView tvForgetPassword = findViewById(R.id.tv_forget_password);
        tvForgetPassword.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(PasswordActivity.this,ResetPwActivity.class);
                startActivity(intent);
            }
        });
        saveView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Hides the soft keyboard before validating. A null manager simply skips this
                // step.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                final String phone = tvPhone.getText().toString();
                final String oldPwStr = oldPw.getText().toString();
                final String passwordStr = password.getText().toString();
                String confirmStr = confirmPw.getText().toString();

                // The pattern accepts 8 to 15 ASCII letters or digits that are neither all letters
                // nor all digits. For example, "abc12345" passes, "abcdefgh" and "12345678" fail
                // the lookahead, and "abc1234" is too short. The old password is held to the same
                // rule, so one that fails it never reaches the server.
                boolean p1 = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",oldPwStr);
                boolean p2 = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",passwordStr);
                boolean p3 = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",confirmStr);
                if(!p1){
                    shortToast("原密码错误，请重新填写");
                }else if(!p2 | !p3){
                    shortToast("请按正确的密码格式重新填写");
                }else {
                    // Equality is checked only once both fields pass the format, so a mismatch
                    // message never hides a format error.
                    if(!passwordStr.equals(confirmStr)){
                        shortToast("两次密码不一致");
                    }else {
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The form body is built by plain concatenation, in the
                                        // field order phone, oldPw, password.
                                        String postData = "phone="+phone+"&oldPw="+oldPwStr+"&password="+passwordStr;
                                        String url = HttpRequestUtil.updatePassword;
                                        // The request blocks this worker thread. A null result is
                                        // treated below as a network failure.
                                        final JSONObject res = HttpRequestUtil.sendPostHttp(url,postData);
                                        // Toasts and activity starts must run on the UI thread,
                                        // hence the hop back.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(res == null){
                                                    shortToast("请检查网络是否正常！");
                                                }else if(res.getString("code").equals("0")){
                                                    // CLEAR_TOP returns to an existing CenterActivity
                                                    // instance and drops the activities above it,
                                                    // including this one.
                                                    Intent intent = new Intent(PasswordActivity.this, CenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }else {
                                                    shortToast(res.getString("msg"));
                                                }
                                            }
                                        });
                                    }
                                }
                        ).start(); }
                }
            }
        });

        final TextView pwFormat = findViewById(R.id.tv_Format);
        // The check runs only when focus leaves the field, so the hint color does not change while
        // the user is typing.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String pw = password.getText().toString();
                    boolean isPassword = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",pw);
                    if(!isPassword){
                        pwFormat.setTextColor(Color.RED);
                    }else{
                        pwFormat.setTextColor(Color.parseColor("#8a8a8a"));
                    }
                }
            }
        });
        // This listener shares the pwFormat hint with the new-password field, so whichever field
        // lost focus last sets its color. A valid confirmation can turn the hint grey while the
        // new password is still invalid.
        confirmPw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String pw2 = confirmPw.getText().toString();
                    String format = "^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$";
                    boolean isPassword = Pattern.matches(format,pw2);
                    if(!isPassword){
                        pwFormat.setTextColor(Color.RED);
                    }else{
                        pwFormat.setTextColor(Color.parseColor("#8a8a8a"));
                    }
                }
            }
        });
    }

    /**
     * Short toast tied to this activity, used for every validation and server message.
     */
    private void shortToast(String msg){
        Toast.makeText(PasswordActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
}

/*
 * Creates an account from a phone number, password, confirmation and SMS code. initView wires
 * focus listeners that show or hide a format warning under each password field, and the register
 * button later uses those warnings' visibility as the password validity state. The get-code link
 * checks the phone pattern, requests a code on a worker thread and, on success, starts a 60-second
 * timer that disables the link while it counts down. Register validates phone, password, match and
 * a six-digit code in that order, posts them, and on success returns to LoginActivity.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        // Full screen is cleared so the status bar, made translucent by the next flag, is visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //获取设置透明状态栏标志位
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        initView();
    }

    private void initView(){
        Button button0 = findViewById(R.id.bt_register);
        final EditText phone = findViewById(R.id.et_phone);
        final EditText password = findViewById(R.id.et_password);
        final EditText confirmPw = findViewById(R.id.et_confirmPw);
        final EditText code = findViewById(R.id.et_code);
        final TextView getCode = findViewById(R.id.tv_code);
        final TextView pwFormat = findViewById(R.id.tv_pwFormat);
        final TextView pwFormat2 = findViewById(R.id.tv_pwFormat2);

        // On blur, shows pwFormat when the password breaks the rule of 8 to 15 letters and digits
        // mixing both kinds, and hides it otherwise. For example, "pass1234" hides it and
        // "password" shows it.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String pw = password.getText().toString();
                    String format = "^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$";
                    boolean isPassword = Pattern.matches(format,pw);
                    if(!isPassword){
                        pwFormat.setVisibility(View.VISIBLE);
                    }else{
                        pwFormat.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Applies the same rule to the confirmation, driving its own warning, pwFormat2.
        confirmPw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String pw = confirmPw.getText().toString();
                    String format = "^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$";
                    boolean isPassword = Pattern.matches(format,pw);
                    if(!isPassword){
                        pwFormat2.setVisibility(View.VISIBLE);
                    }else{
                        pwFormat2.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Runs 60000 ms in total with a tick every 1000 ms. It is created once here, so each
        // successful request restarts the same timer.
        final CountDownTimer timer = new CountDownTimer(1000*60,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode.setTextColor(Color.parseColor("#515151"));
                // Shows whole seconds left using integer division; for example, 45800 ms shows 45.
                getCode.setText(millisUntilFinished/1000+"秒后可重发");
                // Keeps the link unclickable during the countdown so no new code can be requested.
                // onFinish restores it.
                getCode.setClickable(false);
            }

            @Override
            public void onFinish() {
                getCode.setTextColor(Color.parseColor("#2196F3"));
                // Restores the blue color and the original label once the minute is up.
                getCode.setText(getString(R.string.getVerificationCode));
                getCode.setClickable(true);
            }
        };

        getCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                final String phoneStr = phone.getText().toString();
                // Accepts 11 characters: a leading 1, a two-character prefix from the listed
                // groups, then eight digits. For example, "13812345678" passes, while
                // "12812345678" fails because 2 is not an allowed second digit.
                String format = "^[1](([3][0-9])|([4][5,7,9])|([5][^4,6])|([6][6])|([7][3,5,6,7,8])|([8][0-9])|([9][8,9]))[0-9]{8}$";

                boolean isPhone = Pattern.matches(format,phoneStr);
                if(!isPhone){
                    shortToast("请输入正确的手机号格式");
                }else{
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The phone is appended to the query string as typed, after it
                                    // has matched the pattern above.
                                    String url = HttpRequestUtil.getVerificationCode + "?phone=" + phoneStr;
                                    final JSONObject res = HttpRequestUtil.sendGetHttp(url);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(res == null){
                                                shortToast("请检查网络是否正常！");
                                            }else if(res.getString("code").equals("0")){
                                                // The countdown starts only after the server accepts
                                                // the request, so a failed send leaves the link
                                                // clickable.
                                                timer.start();
                                            }else {
                                                shortToast(res.getString("msg"));
                                            }
                                        }
                                    });
                                }
                            }
                    ).start();
                }
            }
        });
        button0.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                final String phoneStr = phone.getText().toString();
                final String passwordStr = password.getText().toString();
                String confirmStr = confirmPw.getText().toString();
                final String codeStr = code.getText().toString();
                String format1 = "^[1](([3][0-9])|([4][5,7,9])|([5][^4,6])|([6][6])|([7][3,5,6,7,8])|([8][0-9])|([9][8,9]))[0-9]{8}$";
                // Verification codes must be exactly six digits.
                String format2 = "^\\d{6}$";
                boolean isPhone = Pattern.matches(format1,phoneStr);
                boolean p3 = Pattern.matches(format2,codeStr);
                if(!isPhone){
                    shortToast("请输入正确的手机号格式");
                }else if("".equals(passwordStr) || pwFormat.getVisibility()==View.VISIBLE ||pwFormat2.getVisibility()==View.VISIBLE){
                    shortToast("请输入正确的密码格式");
                }else {
                    // confirmStr must equal passwordStr exactly, and the code check runs only
                    // after this.
                    if(!passwordStr.equals(confirmStr)){
                        shortToast("两次密码不一致");
                    }else {
                        if(!p3){
                            shortToast("请输入正确的验证码");
                        }else {
                            // The body is built before the thread starts, with fields in the order
                            // phone, password, code.
                            final String postData = "phone="+phoneStr+"&password="+passwordStr+"&code="+codeStr;
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // ResetPwActivity posts its reset to this same
                                            // endpoint.
                                            String url = HttpRequestUtil.registerOrResetPw;
                                            final JSONObject res = HttpRequestUtil.sendPostHttp(url,postData);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A null result from sendPostHttp is treated as a
                                                    // network failure.
                                                    if(res == null){
                                                        shortToast("请检查网络是否正常！");
                                                    }else if(res.getString("code").equals("0")){
                                                        // On success, CLEAR_TOP brings back an existing
                                                        // LoginActivity and removes this screen above it.
                                                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
                    }
                }
            }
        });
    }
    /**
     * Short toast used for validation and server messages.
     */
    private void shortToast(String msg){
        Toast.makeText(RegisterActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
}

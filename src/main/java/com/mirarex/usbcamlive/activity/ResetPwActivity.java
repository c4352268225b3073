/*
 * Resets a password by SMS code for the phone stored in the "userShare" preferences. initView
 * first decides whether the screen can be used: a user flagged "wxUser" with no phone is sent to
 * CenterActivity and this activity finishes. Otherwise the stored phone fills a label, which both
 * network calls read. The get-code link requests a code for that phone and starts a 60-second
 * lockout timer on success. Save checks the new and confirm passwords before posting phone,
 * password and code, and returns to CenterActivity when the server replies with code "0". Cancel
 * injects a Back key press.
 */
package com.mirarex.usbcamlive.activity;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.mirarex.usbcamlive.utils.HttpRequestUtil;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;

import java.util.regex.Pattern;

public class ResetPwActivity extends AppCompatActivity {
    /**
     * Loaded in onCreate before initView, which reads the "user" JSON and the "wxUser" flag from
     * it.
     */
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // Full screen is cleared so the translucent status bar set next can show.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //获取设置透明状态栏标志位
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Mode 0 is Context.MODE_PRIVATE.
        preference = getSharedPreferences("userShare",0);

        initView();
    }

    private void initView(){
        final TextView tvPhone = findViewById(R.id.tv_pwPhone);
        final EditText password = findViewById(R.id.et_newPw);
        final EditText code = findViewById(R.id.et_code);
        final EditText confirmPw = findViewById(R.id.et_confirm);

        // Parsed as a plain JSONObject; only its "phone" key is read here.
        JSONObject u0 = JSONObject.parseObject(preference.getString("user",null));
        // "wxUser" defaults to false, so a missing flag takes the else branch and shows the phone
        // directly.
        if(preference.getBoolean("wxUser",false)){
            // Either an empty string or a missing phone counts as no phone, and such a user is
            // sent away from this screen.
            if("".equals(u0.getString("phone"))|| u0.getString("phone")==null){
                Intent intent = new Intent(ResetPwActivity.this, CenterActivity.class);
                startActivity(intent);
                // finish() only schedules closing; initView keeps running and still wires the
                // listeners below.
                finish();
            }else {
                tvPhone.setText(u0.getString("phone"));
            }
        }else{
            tvPhone.setText(u0.getString("phone"));
        }

        TextView cancelView = findViewById(R.id.tv_cancel);
        TextView saveView = findViewById(R.id.tv_save);

        cancelView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // sendKeyDownUpSync may not run on the main thread, so the Back press is sent from
                // a worker thread. Exceptions are only printed.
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

        final TextView getCode = findViewById(R.id.tv_code);
        // A 60-second countdown ticking each second, built once and restarted on each successful
        // code request.
        final CountDownTimer timer = new CountDownTimer(1000*60,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode.setTextColor(Color.parseColor("#515151"));
                // Shows seconds left using integer division; for example, 30400 ms shows 30.
                getCode.setText(millisUntilFinished/1000+"秒后可重发");
                // The link stays unclickable until onFinish restores its color, text and
                // clickability.
                getCode.setClickable(false);
            }

            @Override
            public void onFinish() {
                getCode.setTextColor(Color.parseColor("#2196F3"));
                getCode.setText(getString(R.string.getVerificationCode));
                getCode.setClickable(true);
            }
        };

        getCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The URL is built on the UI thread from the phone label before the worker starts.
                // Unlike registration, the phone is not pattern-checked here; it is the label text
                // set in initView.
                final String urlStr = HttpRequestUtil.getCodeForPassword + "?phone=" + tvPhone.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject res = HttpRequestUtil.sendGetHttp(urlStr);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(res == null){
                                    shortToast("请检查网络是否正常！");
                                }else if(res.getString("code").equals("0")){
                                    // The lockout starts only once the server accepts, so a failed
                                    // request leaves the link usable.
                                    timer.start();
                                }else {
                                    shortToast(res.getString("msg"));
                                }
                            }
                        });
                    }
                }).start();

            }
        });

        saveView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Hides the keyboard first; a null manager skips this step.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                final String phone = tvPhone.getText().toString();
                final String codeStr = code.getText().toString();
                final String passwordStr = password.getText().toString();
                String confirmStr = confirmPw.getText().toString();
                // Uses the same rule as the other screens: 8 to 15 ASCII letters or digits, mixing
                // both kinds. For example, "reset123" passes and "resetpass" fails.
                boolean p2 = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",passwordStr);
                boolean p3 = Pattern.matches("^(?!([a-zA-Z]+|\\d+)$)[a-zA-Z\\d]{8,15}$",confirmStr);
                // The code field is not validated here; the server decides whether it is correct.
                if(!p2 | !p3){
                    shortToast("请按正确的密码格式重新填写");
                }else {
                    // The passwords are compared only after both pass the format check.
                    if(!passwordStr.equals(confirmStr)){
                        shortToast("两次密码不一致");
                    }else {
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fields go in the order phone, password, code, the same
                                        // shape registration posts to this endpoint.
                                        String postData = "phone="+phone+"&password="+passwordStr+"&code="+codeStr;
                                        String url = HttpRequestUtil.registerOrResetPw;
                                        final JSONObject res = HttpRequestUtil.sendPostHttp(url,postData);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null result means the request failed.
                                                if(res == null){
                                                    shortToast("请检查网络是否正常！");
                                                }else if(res.getString("code").equals("0")){
                                                    // CLEAR_TOP returns to an existing CenterActivity
                                                    // and drops the screens above it.
                                                    Intent intent = new Intent(ResetPwActivity.this, CenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
        // On blur, recolors the shared hint red for an invalid new password and grey otherwise.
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
        // Writes the same hint as the new-password field, so the last field to lose focus sets its
        // color.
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
     * Short toast used for every message on this screen.
     */
    private void shortToast(String msg){
        Toast.makeText(ResetPwActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
}

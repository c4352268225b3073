/*
 * Settings screen with a toolbar Up button, a save-file switch, a path field and a button. A
 * TextWatcher mirrors the path typed into the field into the static filePath, and other code reads
 * it through getFilePath without holding this activity. The watcher is attached only when the
 * switch is already on as initView runs; toggling the switch later only changes whether the field
 * and button are clickable.
 */
package com.mirarex.usbcamlive.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.application.MyApplication;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity{

    public SwitchCompat switchCompat;
    public Toolbar mToolbar;
    public EditText mEditText;
    /**
     * Copies the full field text into filePath after every edit; the other two callbacks do
     * nothing.
     */
    private TextWatcher mFilePathTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            filePath = mEditText.getText().toString();
        }
    };

    public Button mButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.cancelFullScreen(this);
        setContentView(R.layout.activity_settings);

        initView();

    }

    public void initView(){
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.settings);
        setSupportActionBar(mToolbar);
        // requireNonNull throws if no action bar is installed; setSupportActionBar above supplies
        // one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        switchCompat = findViewById(R.id.switch_save_file);
        mEditText = findViewById(R.id.chose_save_file_path_edit);
        mButton = findViewById(R.id.chose_save_file_path_btn);

        // The switch's starting state comes from the layout, so this branch follows its default.
        if (switchCompat.isChecked()){
            mEditText.setClickable(true);
            mEditText.addTextChangedListener(mFilePathTextWatcher);
            // Seeds filePath with the current text, because the watcher only fires on later edits.
            filePath = mEditText.getText().toString();

            mButton.setClickable(true);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        else {
            mEditText.setClickable(false);
            mButton.setClickable(false);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the clickability of both controls in step with the switch.
                mEditText.setClickable(isChecked);
                mButton.setClickable(isChecked);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Makes the Up arrow behave like the Back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so the path outlives this activity. It stays null until it is seeded or edited.
     */
    public static String filePath;

    public static String getFilePath() {
        return filePath;
    }
}

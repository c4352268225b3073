package com.mirarex.usbcamlive.activity;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#3)
public class LoginActivity extends AppCompatActivity {
}

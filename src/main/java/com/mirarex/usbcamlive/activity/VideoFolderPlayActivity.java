package com.mirarex.usbcamlive.activity;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#5)
public class VideoFolderPlayActivity extends AppCompatActivity {
}

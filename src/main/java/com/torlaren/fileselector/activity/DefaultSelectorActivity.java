package com.torlaren.fileselector.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

// TODO(#4)
public class DefaultSelectorActivity extends Activity {
    public static void startActivityForResult(Activity activity, boolean a, boolean b, int max) {}
    public static ArrayList<String> getDataFromIntent(Intent intent) { return new ArrayList<>(); }
}

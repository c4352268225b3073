package com.torlaren.systemfilemanager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

// TODO(#4)
public class FileManager {
    public FileManager(Activity activity) {}
    public boolean startForResult() { return false; }
    public String getPath(Context context, Uri uri) { return null; }
    public String getRealPathFromURI(Uri uri) { return null; }
}

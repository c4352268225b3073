/*
 * Launches a picker for any openable content type and turns the Uri it returns into a filesystem
 * path. startForResult must run first. The caller then receives the Uri in onActivityResult under
 * request code 10086 and passes it to getRealPathFromURI or getPath. getPath first tries document
 * Uris from the external storage and media providers, then generic content Uris through the DATA
 * column, then file Uris, and returns null when none of these fit.
 */
package com.torlaren.systemfilemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 调用系统文件管理器选择文件（请求码10086），并把返回的Uri转成文件路径。
 */
public class FileManager {
    private static final int REQUEST_CODE = 10086;

    private final Activity activity;

    public FileManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 没有应用能处理选择文件的请求时返回false。
     */
    public boolean startForResult() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The handler check runs first so startActivityForResult is never called with no handler,
        // which would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }

    public String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like type:rest; the limit of 2 keeps any later colons in the
            // second part, e.g. primary:Download/a:b.txt splits into primary and Download/a:b.txt.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path: primary:Download/a.txt becomes the
                // external storage directory plus /Download/a.txt, and other volumes give null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                // The type prefix chooses which media table to query, and the second part is the
                // row id matched against _id.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        // Document Uris from other providers also reach this point and fall through to a direct
        // DATA lookup.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public String getRealPathFromURI(Uri uri) {
        return getPath(activity, uri);
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no cursor, no row
     * or no such column, or when the query throws a RuntimeException; try-with-resources closes
     * the cursor on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}

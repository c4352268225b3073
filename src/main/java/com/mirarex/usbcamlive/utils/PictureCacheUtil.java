/*
 * Returns a bitmap for an image URL, cropped to a circle, from a shared in-memory LRU cache; on a
 * cache miss it downloads the image on a new thread and polls the cache for up to three seconds.
 */
package com.mirarex.usbcamlive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PictureCacheUtil {
    // 定义内存缓存LruCache
    private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(((int)Runtime.getRuntime().maxMemory() / 32)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static Bitmap getHeadShotBitmap(String path) {
        // 通过图片地址确定有没有缓存对象
        Bitmap bitmap = mMemoryCache.get(path);
        if(bitmap != null) {
            return bitmap;
        }
        // Only an HTTP 200 response is decoded and cached; any exception is printed and leaves the
        // cache empty for this path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");

                    if(200 == conn.getResponseCode()) {
                        InputStream is = conn.getInputStream();
                        Bitmap headshot = BitmapFactory.decodeStream(is);
                        is.close();
                        int width = headshot.getWidth();
                        int height = headshot.getHeight();
                        // The circle's diameter is the shorter side, for example 300 for a 400×300
                        // image. The result keeps the full 400×300 size, with pixels outside the
                        // circle left transparent.
                        int rectWidth = width > height ? height : width;
                        Bitmap conBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(conBitmap);

                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        RectF rectF = new RectF(0, 0, rectWidth, rectWidth);
                        canvas.drawRoundRect(rectF, rectWidth / 2, rectWidth / 2, paint);

                        // SRC_IN keeps the image only where the circle was drawn; the whole image
                        // is scaled into the square, not cropped.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(headshot, null, rectF, paint);

                        mMemoryCache.put(path, conBitmap);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        long getBitmapStartTime = System.currentTimeMillis();
        // Polls the cache for up to 3000 ms, then returns null if the download has not finished. A
        // later call may still find the bitmap in the cache.
        while(mMemoryCache.get(path) == null) {
            if(System.currentTimeMillis() - getBitmapStartTime > 3 * 1000) {
                break;
            }
        }
        return mMemoryCache.get(path);
    }
}

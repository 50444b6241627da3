package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * 图片压缩: loads a photo scaled down to fit a view.
 */
public class PhotoUtils {

    private static PhotoUtils sInstance;

    private PhotoUtils() {
    }

    public static synchronized PhotoUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhotoUtils();
        }
        return sInstance;
    }

    /**
     * Decodes the photo and scales it to fit inside the view, keeping its proportions. Returns
     * null when the path is empty or the file is no image.
     */
    public Bitmap compressionFiller(String path, View view) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int width = Math.max(view.getWidth(), 1);
        int height = view.getHeight() > 0 ? view.getHeight() : width;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}

// Stand-in for the bither native JPEG compressor (not served): writes a bitmap as a JPEG file with Android's own encoder.
package net.bither.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JPEG compression of bitmaps into files.
 */
public class NativeUtil {

    /**
     * Writes bitmap to fileName as a JPEG at quality, which is held to the encoder's 0..100.
     */
    public static void compressBitmap(Bitmap bitmap, String fileName, int quality) {
        int q = Math.max(0, Math.min(100, quality));
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

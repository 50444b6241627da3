/*
 * Builds the photo filters in two ways. The colour filters build a ColorMatrix and draw the source
 * through it into a fresh ARGB_8888 bitmap of the same size. Blur, Carving and Neon run a 3x3
 * convolution over the pixel array, and Carving first makes the picture grey through the matrix
 * route.
 */
package com.elmeto.ipdvhero.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * 图片滤镜: each filter returns a new bitmap and leaves the source as it is.
 */
public class FilterUtils {

    /** 毛玻璃: a 3x3 box blur. */
    public static Bitmap Blur(Bitmap src) {
        return convolve(src, new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1}, 9, 0);
    }

    /** 浮雕: each pixel against its upper-left neighbour, around mid grey. */
    public static Bitmap Carving(Bitmap src) {
        return convolve(toGray(src), new int[]{-1, 0, 0, 0, 1, 0, 0, 0, 0}, 1, 128);
    }

    /** 霓虹: the edges of the picture, bright on dark. */
    public static Bitmap Neon(Bitmap src) {
        return convolve(src, new int[]{-1, -1, -1, -1, 8, -1, -1, -1, -1}, 1, 0);
    }

    /** LOMO: stronger contrast and saturation. */
    public static Bitmap Lomo1(Bitmap src) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 1.5 is applied first; postConcat puts contrast 1.3 with offset -38 after it,
        // so a channel value v becomes 1.3v - 38: 128 stays about 128, 200 becomes 222 and 29
        // drops to 0.
        matrix.setSaturation(1.5f);
        matrix.postConcat(new ColorMatrix(new float[]{
                1.3f, 0, 0, 0, -38, 0, 1.3f, 0, 0, -38, 0, 0, 1.3f, 0, -38, 0, 0, 0, 1, 0}));
        return apply(src, matrix);
    }

    /** 紫色 */
    public static Bitmap Purple(Bitmap src) {
        return tint(src, 1.2f, 0.8f, 1.3f);
    }

    /** 泛黄 */
    public static Bitmap Yellow(Bitmap src) {
        return tint(src, 1.2f, 1.1f, 0.7f);
    }

    /** 宝石蓝 */
    public static Bitmap Blue(Bitmap src) {
        return tint(src, 0.8f, 0.9f, 1.3f);
    }

    /** 宝丽来: warm and faded. */
    public static Bitmap Polaroid(Bitmap src) {
        // Each row's weights sum to about 1.31, 1.13 and 1.45, so a grey of 100 comes out near
        // 131, 113 and 145 for red, green and blue.
        return apply(src, new ColorMatrix(new float[]{
                1.438f, -0.062f, -0.062f, 0, 0, -0.122f, 1.378f, -0.122f, 0, 0,
                -0.016f, -0.016f, 1.483f, 0, 0, 0, 0, 0, 1, 0}));
    }

    /** 泛红 */
    public static Bitmap Red(Bitmap src) {
        return tint(src, 1.4f, 0.9f, 0.9f);
    }

    /** 荧光绿 */
    public static Bitmap Green(Bitmap src) {
        return tint(src, 0.9f, 1.4f, 0.9f);
    }

    private static Bitmap tint(Bitmap src, float r, float g, float b) {
        ColorMatrix matrix = new ColorMatrix();
        // Results above 255 are clipped, e.g. Red turns a red value of 200 into 280 and so into
        // 255.
        matrix.setScale(r, g, b, 1f);
        return apply(src, matrix);
    }

    private static Bitmap toGray(Bitmap src) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes red, green and blue equal, so Carving's output is grey.
        matrix.setSaturation(0);
        return apply(src, matrix);
    }

    private static Bitmap apply(Bitmap src, ColorMatrix matrix) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    /**
     * A 3x3 convolution of each colour channel: sum(kernel * pixel) / divisor + offset.
     */
    private static Bitmap convolve(Bitmap src, int[] kernel, int divisor, int offset) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 9; k++) {
                    // k runs over the kernel row by row, at column k % 3 - 1 and row k / 3 - 1, so
                    // k 0 is upper-left and k 4 the pixel itself; coordinates past the border are
                    // clamped, e.g. x -1 reads column 0.
                    int px = Math.min(w - 1, Math.max(0, x + k % 3 - 1));
                    int py = Math.min(h - 1, Math.max(0, y + k / 3 - 1));
                    int c = in[py * w + px];
                    r += kernel[k] * ((c >> 16) & 0xff);
                    g += kernel[k] * ((c >> 8) & 0xff);
                    b += kernel[k] * (c & 0xff);
                }
                // Alpha is copied from the source pixel; the integer division truncates before the
                // offset is added, e.g. a Blur of eight 100s and one 109 gives 909 / 9 = 101.
                out[y * w + x] = (in[y * w + x] & 0xff000000) | clamp(r / divisor + offset) << 16
                        | clamp(g / divisor + offset) << 8 | clamp(b / divisor + offset);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}

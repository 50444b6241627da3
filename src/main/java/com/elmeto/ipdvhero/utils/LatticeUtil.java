/*
 * write draws the text with draw, encodes the bitmap with toBmp, saves the bytes to a file and
 * then sends the same bytes over a socket, in that order. Any IOException stops the remaining
 * steps and is only logged when debugging. The lettering size follows the video width, so a wider
 * video gets larger text.
 */
package com.elmeto.ipdvhero.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The user name drawn as an image (white on black, sized to the camera's video width), which the
 * camera prints on its videos.
 */
public class LatticeUtil {
    private static final String TAG = "LatticeUtil";
    private String mText;
    private int mVideoWidth;

    public LatticeUtil(String text, int videoWidth) {
        // A null text becomes empty, so draw still yields a bitmap of size by size pixels.
        mText = text == null ? "" : text;
        mVideoWidth = videoWidth;
    }

    /**
     * Saves the image as a BMP in file and sends it to host:port, after the file type and the
     * length (4 bytes each, big-endian); the camera answers Success. handler, when given, gets message 1 when it is sent.
     */
    public void write(File file, String host, int port, int fileType, Handler handler) {
        try {
            byte[] bmp = toBmp(draw());
            // Creates any missing folders so the FileOutputStream can open the file. The file is
            // written before any network step, so it exists even when sending fails.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bmp);
            }
            try (Socket socket = new Socket()) {
                // Both the connect and each later read wait at most 5000 ms.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(5000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // DataOutputStream writes each int as four big-endian bytes, so the receiver sees
                // 8 bytes before the image.
                out.writeInt(fileType);
                out.writeInt(bmp.length);
                out.write(bmp);
                out.flush();
                // readLine returns null when the peer closes without sending a line.
                // String.valueOf turns that into the text "null", which fails the Success test and
                // counts as a refusal.
                if (!String.valueOf(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()).contains("Success")) {
                    throw new IOException("refused");
                }
            }
            // Reached only after the reply contains Success; on any failure the handler gets no
            // message.
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        } catch (IOException e) {
            if (LogUtils.DEBUG) Log.e(TAG, "write: " + e);
        }
    }

    private Bitmap draw() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The font size is a fortieth of the video width with a floor of 16; for example, 1920
        // gives 48 and 400 gives 16.
        int size = Math.max(16, mVideoWidth / 40);
        paint.setTextSize(size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Width and height are at least size, so an empty text still gives a non-empty square
        // bitmap.
        int width = Math.max(size, (int) Math.ceil(paint.measureText(mText)));
        int height = Math.max(size, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // The baseline sits at minus the ascent, so the tallest glyphs reach the top edge without
        // being cut off; size is the fallback when the ascent is not negative.
        canvas.drawText(mText, 0, fm.ascent < 0 ? -fm.ascent : size, paint);
        return bitmap;
    }

    /**
     * A 24-bit uncompressed BMP, rows bottom-up and padded to 4 bytes.
     */
    private static byte[] toBmp(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Each row holds 3 bytes per pixel, rounded up to a multiple of 4; for example, w = 5
        // gives 15 bytes, padded to 16.
        int rowSize = (w * 3 + 3) / 4 * 4;
        int size = 54 + rowSize * h;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        // The array holds pairs of value and byte count. The counts add up to 54, the header
        // length that size relies on, and w, h and the data length are the only entries that vary.
        int[] header = {0x4D42, 2, size, 4, 0, 4, 54, 4, 40, 4, w, 4, h, 4, 1, 2, 24, 2, 0, 4, rowSize * h, 4, 2835, 4, 2835, 4, 0, 4, 0, 4};
        for (int i = 0; i < header.length; i += 2) {
            for (int b = 0; b < header[i + 1]; b++) {
                // Writes each value least significant byte first; OutputStream.write keeps only
                // the low 8 bits of the shifted int.
                out.write(header[i] >> (8 * b));
            }
        }
        int[] row = new int[w];
        // Starting at y = h - 1 gives the bottom-up order, and one row buffer of w ints is reused
        // for every line.
        for (int y = h - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Each ARGB int is written as its blue, green and red bytes, in that order; alpha
                // is dropped.
                out.write(row[x]);
                out.write(row[x] >> 8);
                out.write(row[x] >> 16);
            }
            // Pads each row with zeros from w * 3 up to rowSize; for example, one byte for w = 5.
            for (int p = w * 3; p < rowSize; p++) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }
}

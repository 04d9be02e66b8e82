/*
 * Turns a text into a square QR code bitmap for display. The constructor fixes the side length
 * once from the display size, and encodeAsBitmap encodes the text with ZXing and copies each
 * module of the bit matrix into a pixel array. The array is then loaded into an ARGB bitmap.
 * Errors from the encoder reach the caller as WriterException.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a black-on-white QR code, square, 3/4 of the smaller side of the display.
 */
public class QRCodeEncoder {
    /**
     * Text to encode, kept as given and used on each encodeAsBitmap call.
     */
    private final String contents;
    private final int dimension;

    public QRCodeEncoder(Context context, String contents) {
        this.contents = contents;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies before dividing so the 3/4 is taken exactly, e.g. a 1080 by 1920 display
        // gives 1080 * 3 / 4 = 810 pixels.
        dimension = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // Keeps the quiet zone around the code at one module instead of the writer's wider
        // default.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE,
                dimension, dimension, hints);
        // Width and height are read back from the matrix rather than assumed to equal dimension,
        // so the pixel array always matches what the writer returned.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index, matching the stride of width passed to setPixels below.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

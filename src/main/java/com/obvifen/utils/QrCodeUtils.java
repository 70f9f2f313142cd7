/*
 * Turns text into a black-and-white QR code Bitmap. getCharsetHint picks a character-set hint,
 * MultiFormatWriter encodes the text, cropMatrix cuts away the surrounding margin, and the
 * remaining modules are painted pixel by pixel.
 */
package com.obvifen.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码QRCode
 */
public class QrCodeUtils {

    /**
     * @param contents 文字
     * @param width    宽度
     * @param height   高度
     * @return 二维码图片，内容为null或无法编码时返回null
     */
    public static Bitmap createQrCode(String contents, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }
        // A null hint means no hints map is passed, so the encoder uses its default character set.
        String encoding = getCharsetHint(contents);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        com.google.zxing.common.BitMatrix result = null;
        // Only IllegalArgumentException is turned into null here; a WriterException from encode
        // goes to the caller.
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            result = multiFormatWriter.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The bitmap takes the cropped matrix's size, not the requested width and height.
        BitMatrix matrix = cropMatrix(result);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row: with w = 200, module (3, 2) lands at index 403.
                // Set bits become opaque black and clear bits opaque white.
                pixels[offset + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Copies a region from the source matrix. Its top-left corner is given by the first two
     * entries of the enclosing rectangle. Its size is the last two entries, each plus one.
     */
    private static BitMatrix cropMatrix(BitMatrix matrix) {
        int[] enclosingRectangle = matrix.getEnclosingRectangle();
        int width = enclosingRectangle[2];
        width++;
        int height = enclosingRectangle[3];
        height++;
        BitMatrix newMatrix = new BitMatrix(width, height);
        newMatrix.clear();
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (matrix.get(enclosingRectangle[0] + i, enclosingRectangle[1] + j)) {
                    newMatrix.set(i, j);
                }
            }
        }
        return newMatrix;
    }

    /**
     * 含有超出0xFF的字符时使用UTF-8编码，否则返回null
     */
    private static String getCharsetHint(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // Characters above 0xFF fall outside ISO-8859-1, so text such as "abc" or "é" gets no
            // hint, while any CJK character gets UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

}

package com.obvifen.utils;

import android.util.Log;

public class ByteUtils {

    private static final String TAG = "ByteUtils";

    /**
     * High byte first: buildUint16(0x01, 0x02) gives 258.
     */
    public static int buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static long buildUint32(byte b3, byte b2, byte b1, byte b0) {
        return ((long) (b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    /**
     * Byte i of value counted from the lowest: getByte(0x0102, 0) gives 0x02.
     */
    public static byte getByte(long value, int i) {
        return (byte) (value >> (i * 8));
    }

    /**
     * Reads the bytes as an unsigned big-endian number: 00 00 01 02 gives 258.
     */
    public static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] bytes) {
        return toLong(bytes);
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }

    /**
     * Device id bytes joined by ':' in hex, e.g. 01:02:0A:FF.
     */
    public static String toIdString(byte[] bytes) {
        return toHex(bytes).replace(' ', ':');
    }

    public static void logBytes(byte[] bytes) {
        Log.d(TAG, toHex(bytes));
    }
}

package com.obvifen.utils;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes in order. Numbers are written big-endian, like the rest of the device framing.
 */
public class ByteBuilder {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ByteBuilder() {
    }

    public void appendByte(byte b) {
        buffer.write(b);
    }

    public void appendBytes(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes) {
        appendBytes(bytes);
    }

    /**
     * 8 bytes, highest first: 258 gives 00 00 00 00 00 00 01 02.
     */
    public void appendLong(long value) {
        for (int i = 7; i >= 0; i--) {
            buffer.write((byte) (value >> (i * 8)));
        }
    }

    public byte[] toBytes() {
        return buffer.toByteArray();
    }

    public byte[] build() {
        return toBytes();
    }
}

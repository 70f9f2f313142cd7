package com.obvifen.utils;

/**
 * Read-only view of a byte array.
 */
public class ByteSequence {

    private byte[] data;

    public ByteSequence(byte[] data) {
        this.data = data;
    }

    public int length() {
        return data.length;
    }

    /**
     * Copies the bytes from start up to, but not including, end.
     */
    public byte[] slice(int start, int end) {
        byte[] part = new byte[end - start];
        System.arraycopy(data, start, part, 0, part.length);
        return part;
    }
}

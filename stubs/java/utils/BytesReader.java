package utils;

/**
 * Stand-in for the vendor's ECG library (utils.BytesReader): reads a byte array from the start,
 * multi-byte values big-endian, as BytesWriter writes them.
 */
public class BytesReader {
    private final byte[] data;
    private int index = 0;

    public BytesReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[index++];
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[index++] & 0xFF);
        }
        return value;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[index++] & 0xFF);
        }
        return value;
    }

    /**
     * Copies length bytes from the absolute offset; reading goes on after them.
     */
    public byte[] readBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        index = offset + length;
        return bytes;
    }

    public int getIndex() {
        return index;
    }

    public int getBytesLenght() {
        return data.length;
    }
}

package utils;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor's ECG library (utils.BytesWriter): appends bytes in call order,
 * multi-byte values big-endian, as BytesReader reads them back.
 */
public class BytesWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(byte value) {
        out.write(value);
    }

    public void writeBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(value >>> shift);
        }
    }

    public void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}

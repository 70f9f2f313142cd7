package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: reads the patch's ECG stream (and the files saved from
 * it), one signed 16-bit big-endian sample per channel and point. Three codes are no sample:
 * 0x8000 no data (the empty pack that fills a lost one), 0x8001 leads off, 0x8002 a pacemaker
 * pulse, which keeps the previous value.
 */
public class EcgBytesReader {
    static final short NO_DATA = (short) 0x8000, LEAD_OFF = (short) 0x8001, PACE = (short) 0x8002;

    private final byte[] data;
    private final int channels;
    private final float[] last;
    private int index = 0;

    public EcgBytesReader(byte[] data, int channels) {
        this.data = data;
        this.channels = channels;
        this.last = new float[channels];
    }

    public boolean readAvailable(Class<?> type) {
        return type == OutPointsInfo.class && data.length - index >= 2 * channels;
    }

    public OutPointsInfo readEcgPoint() {
        float[] values = new float[channels];
        int sqa = 0;
        boolean pace = false;
        for (int c = 0; c < channels; c++, index += 2) {
            short v = sample(data, index);
            if (v == NO_DATA || v == LEAD_OFF) {
                sqa = 1;
                values[c] = v == LEAD_OFF ? 1 : 0;
            } else if (v == PACE) {
                pace = true;
                values[c] = last[c];
            } else {
                values[c] = v;
                last[c] = v;
            }
        }
        return new OutPointsInfo(values, sqa, pace);
    }

    static short sample(byte[] data, int i) {
        return (short) ((data[i] << 8) | (data[i + 1] & 0xFF));
    }
}

package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: one detected beat (offset in ms from the first sample,
 * RR interval in ms, 0 for the first beat).
 */
public class QrsInfo {
    public long offset;
    public int nRR;

    QrsInfo(long offset, int nRR) {
        this.offset = offset;
        this.nRR = nRR;
    }
}

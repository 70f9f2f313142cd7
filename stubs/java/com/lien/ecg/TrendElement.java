package com.lien.ecg;

import com.google.gson.Gson;

/**
 * Stand-in for the vendor's ECG library: the mean heart rate of one minute, starting at offset ms.
 */
public class TrendElement {
    public long offset;
    public int nHR;

    /** Beats counted per 10 bpm band: nHist[i] holds heart rates from i*10 to i*10+9. */
    public static class StrHRhist {
        public int[] nHist = new int[30];
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

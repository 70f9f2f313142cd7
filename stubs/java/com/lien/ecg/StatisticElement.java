package com.lien.ecg;

import com.google.gson.Gson;

/**
 * Stand-in for the vendor's ECG library: heart rate statistics of a stretch of recording. Also
 * read back from the server's JSON, so the field names are that JSON's.
 */
public class StatisticElement {
    public StrHR ListHR = new StrHR();

    public static class StrHR {
        public int nMeanHR, nMaxHR, nMinHR;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

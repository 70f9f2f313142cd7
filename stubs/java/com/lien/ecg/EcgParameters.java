package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: the algorithm settings the app fills in.
 */
public class EcgParameters {

    /** 1 enables a group of detectors, 0 disables it. */
    public static class StrArrhythmiaEnable {
        public int bAF, bST, bPACE, bAsys, bSinus, bVentricular, bSupraVentricular, bAll;
    }

    /** Sinus tachycardia: nMinNum beats in a row at nMinHR or faster. */
    public static class StrTH_TAC {
        public int nMinHR, nMinNum;
    }

    /** Sinus bradycardia: nMinNum beats in a row at nMaxHR or slower. */
    public static class StrTH_BRD {
        public int nMaxHR, nMinNum;
    }

    /** Sinus irregularity: nMinNum beats in a row whose RR differs from the last by nMinDRR ms or more. */
    public static class StrTH_IREG {
        public int nMinDRR, nMinNum;
    }

    public static class StrSinusEventSetting {
        public StrTH_TAC TH_TAC;
        public StrTH_BRD TH_BRD;
        public StrTH_IREG TH_IREG;
        public int nFs;
    }
}

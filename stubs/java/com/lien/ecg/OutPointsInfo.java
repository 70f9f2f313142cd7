package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: one sample point, a value per channel. pnSQA[0] is 1
 * when the point carries no signal; its value is then 0 for a gap and 1 for leads off.
 */
public class OutPointsInfo {
    public float[] ecgPoint;
    public int[] pnSQA;
    public boolean nIsPACE;

    OutPointsInfo(float[] ecgPoint, int sqa, boolean isPace) {
        this.ecgPoint = ecgPoint;
        this.pnSQA = new int[]{sqa};
        this.nIsPACE = isPace;
    }
}

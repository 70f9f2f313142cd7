/*
 * Holds one set of HRV figures for an ECG record: three integer identifiers, a pressure index and
 * a series of float metrics. All fields are boxed, so any of them may be null. Every field has a
 * setter, but ecgId, recordCount, number and pressureIndex have no getter, so outside code sees
 * them only through toString.
 */
package com.obvifen.model;

/**
 * 心率变异性（HRV）分析结果，来自 HRV 文件。
 */
public class HRVModel {
    /**
     * The three leading Integers identify the data set. Because they are boxed, they read as null
     * until a setter fills them, rather than 0.
     */
    private Integer ecgId;
    private Integer recordCount;
    private Integer number;
    private Float pressureIndex;
    private Float NN_RR;
    private Float AVNN;
    private Float SDNN;
    private Float SDANN;
    private Float SDNNIDX;
    private Float rMSSD;
    private Float pNN20;
    private Float pNN50;
    private Float TOT_PWR;
    private Float ULF_PWR;
    private Float VLF_PWR;
    private Float LF_PWR;
    private Float HF_PWR;
    private Float LF_HF;

    /**
     * Each setter stores its argument unchanged, null included, and returns void, so setters
     * cannot be chained.
     */
    public void setEcgId(Integer ecgId) {
        this.ecgId = ecgId;
    }

    public void setRecordCount(Integer recordCount) {
        this.recordCount = recordCount;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setPressureIndex(Float pressureIndex) {
        this.pressureIndex = pressureIndex;
    }

    /**
     * The metric getters return the stored boxed value as is, null included. Nothing here converts
     * units, rounds, or substitutes a default.
     */
    public Float getNN_RR() {
        return NN_RR;
    }

    public void setNN_RR(Float NN_RR) {
        this.NN_RR = NN_RR;
    }

    public Float getAVNN() {
        return AVNN;
    }

    public void setAVNN(Float AVNN) {
        this.AVNN = AVNN;
    }

    public Float getSDNN() {
        return SDNN;
    }

    public void setSDNN(Float SDNN) {
        this.SDNN = SDNN;
    }

    public Float getSDANN() {
        return SDANN;
    }

    public void setSDANN(Float SDANN) {
        this.SDANN = SDANN;
    }

    public Float getSDNNIDX() {
        return SDNNIDX;
    }

    public void setSDNNIDX(Float SDNNIDX) {
        this.SDNNIDX = SDNNIDX;
    }

    /**
     * The accessor names keep the field's lower-case first letter, giving getrMSSD, setrMSSD,
     * getpNN20 and getpNN50 rather than capitalised forms. Use that exact spelling when calling
     * them.
     */
    public Float getrMSSD() {
        return rMSSD;
    }

    public void setrMSSD(Float rMSSD) {
        this.rMSSD = rMSSD;
    }

    public Float getpNN20() {
        return pNN20;
    }

    public void setpNN20(Float pNN20) {
        this.pNN20 = pNN20;
    }

    public Float getpNN50() {
        return pNN50;
    }

    public void setpNN50(Float pNN50) {
        this.pNN50 = pNN50;
    }

    public Float getTOT_PWR() {
        return TOT_PWR;
    }

    public void setTOT_PWR(Float TOT_PWR) {
        this.TOT_PWR = TOT_PWR;
    }

    public Float getULF_PWR() {
        return ULF_PWR;
    }

    public void setULF_PWR(Float ULF_PWR) {
        this.ULF_PWR = ULF_PWR;
    }

    public Float getVLF_PWR() {
        return VLF_PWR;
    }

    public void setVLF_PWR(Float VLF_PWR) {
        this.VLF_PWR = VLF_PWR;
    }

    public Float getLF_PWR() {
        return LF_PWR;
    }

    public void setLF_PWR(Float LF_PWR) {
        this.LF_PWR = LF_PWR;
    }

    public Float getHF_PWR() {
        return HF_PWR;
    }

    public void setHF_PWR(Float HF_PWR) {
        this.HF_PWR = HF_PWR;
    }

    /**
     * LF_HF is stored as given. Nothing here computes it from LF_PWR and HF_PWR, so the three
     * values can disagree if they are set separately.
     */
    public Float getLF_HF() {
        return LF_HF;
    }

    public void setLF_HF(Float LF_HF) {
        this.LF_HF = LF_HF;
    }

    /**
     * Prints every field, including the four without getters, in declaration order. A null value
     * appears as the text null rather than throwing.
     */
    @Override
    public String toString() {
        return "HRVModel{" +
                "ecgId=" + ecgId +
                ", recordCount=" + recordCount +
                ", number=" + number +
                ", pressureIndex=" + pressureIndex +
                ", NN_RR=" + NN_RR +
                ", AVNN=" + AVNN +
                ", SDNN=" + SDNN +
                ", SDANN=" + SDANN +
                ", SDNNIDX=" + SDNNIDX +
                ", rMSSD=" + rMSSD +
                ", pNN20=" + pNN20 +
                ", pNN50=" + pNN50 +
                ", TOT_PWR=" + TOT_PWR +
                ", ULF_PWR=" + ULF_PWR +
                ", VLF_PWR=" + VLF_PWR +
                ", LF_PWR=" + LF_PWR +
                ", HF_PWR=" + HF_PWR +
                ", LF_HF=" + LF_HF +
                '}';
    }
}

/*
 * Holds one bound patch's device identity and ECG settings as public fields. DBFitPatchDao reads
 * and writes these fields directly, and most of them also have a getter and setter.
 */
package com.obvifen.localdb.model;

/**
 * 已绑定心贴的本地信息，每个 deviceAdress 一行。
 */
public class DBFitPatch {

    /**
     * Null until DBFitPatchDao inserts the row and writes back the assigned id; while it is null,
     * the DAO treats the entity as unsaved.
     */
    public Long id;
    public String deviceName;//蓝牙名称
    public String deviceAdress;//mac 地址
    public String serialNumber;//序列号
    public String model;//型号
    public String firmwareVersion;//固件版本
    /**
     * Byte wrapper, so it can be left unset and stored as NULL; the int fields below cannot be
     * null and default to 0.
     */
    public Byte ecgFilterStrength;//高通滤波
    public int ecgPACEState;//起搏检测状态
    public int ecgResolution;//分辨率
    public int ecgSampeRate;//采样率
    public int ledSwitch;//指示灯开关
    /**
     * Set through setUsedTime or directly; its column is NOT NULL, so a patch whose usedTime was
     * never set stores 0.
     */
    public long usedTime;//最近使用时间

    /**
     * No-arg constructor that DBFitPatchDao.readEntity uses before filling the fields.
     */
    public DBFitPatch() {
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAdress() {
        return this.deviceAdress;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Byte getEcgFilterStrength() {
        return this.ecgFilterStrength;
    }

    public void setEcgFilterStrength(Byte ecgFilterStrength) {
        this.ecgFilterStrength = ecgFilterStrength;
    }

    public int getEcgPACEState() {
        return this.ecgPACEState;
    }

    public void setEcgPACEState(int ecgPACEState) {
        this.ecgPACEState = ecgPACEState;
    }

    public int getEcgResolution() {
        return this.ecgResolution;
    }

    public void setEcgResolution(int ecgResolution) {
        this.ecgResolution = ecgResolution;
    }

    public int getEcgSampeRate() {
        return this.ecgSampeRate;
    }

    public void setEcgSampeRate(int ecgSampeRate) {
        this.ecgSampeRate = ecgSampeRate;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }

    /**
     * Prints every field, with null ones shown as the text null.
     */
    @Override
    public String toString() {
        return "DBFitPatch{" +
                "id=" + id +
                ", deviceName='" + deviceName + '\'' +
                ", deviceAdress='" + deviceAdress + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", model='" + model + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", ecgFilterStrength=" + ecgFilterStrength +
                ", ecgPACEState=" + ecgPACEState +
                ", ecgResolution=" + ecgResolution +
                ", ecgSampeRate=" + ecgSampeRate +
                ", ledSwitch=" + ledSwitch +
                ", usedTime=" + usedTime +
                '}';
    }
}

/*
 * Collects a patch device's identity and filter settings. Every field has a setter except
 * accountId, which callers assign directly because the field is public.
 */
package com.obvifen.model;

/**
 * 上报到服务器的心贴信息。
 */
public class FitpatchModel {
    /**
     * A primitive long, so an unassigned account id is 0, not null.
     */
    public long accountId;
    public String name;//蓝牙名称
    public String mac;
    public String serialNumber;
    public String model;
    public String firmwareVersion;
    /**
     * The two filter values are boxed Bytes and stay null when not set. A non-null value is
     * limited to the range -128 to 127.
     */
    public Byte highPassFilterValue;//高通滤波
    public Byte powerFrequencyFilter;//工频滤波

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHighPassFilterValue(Byte highPassFilterValue) {
        this.highPassFilterValue = highPassFilterValue;
    }

    public void setPowerFrequencyFilter(Byte powerFrequencyFilter) {
        this.powerFrequencyFilter = powerFrequencyFilter;
    }
}

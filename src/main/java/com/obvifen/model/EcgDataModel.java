/*
 * Serializable data model for one ECG acquisition, carrying patient, device, app, filter, analysis
 * and review fields. Identity and ordering use different fields: equals and hashCode use only id,
 * while compareTo orders records newest first by the acquisition start time parsed through
 * DateUtils.parseMillis. Two records with the same start but different ids therefore compare as 0
 * yet are unequal, so a sorted set would keep only one of them, while a hash set keeps both.
 */
package com.obvifen.model;

import com.obvifen.utils.DateUtils;

import java.io.Serializable;

/**
 * The raw Comparable type makes compareTo take Object, so passing any other type fails with
 * ClassCastException at the cast.
 */
public class EcgDataModel implements Serializable, Comparable {
    /**
     * Sole identity key for equals and hashCode; it must be set before either is called, because
     * both dereference it and a null id throws NullPointerException.
     */
    public Integer id;//id

    public String funcCode;

    public long userid;//用户id

    /**
     * Primitive byte, so it defaults to 0 when unset, whereas the boxed Byte fields below can be
     * null to mean absent.
     */
    public byte signalquality;//分析信号质量

    public Byte autoanalysisquality;//算法分析信号质量

    public Byte auditstatus;//审核状态

    public Long auditdoctorid;//审核医生 id
    public String audittime;//审核完成时间


    public String timebegin;//begin of acquisition
    public String timeend;//end of acquisition
    public String timeuploadbegin;//begin of data upload
    public String timeuploadend;//end of data upload

    // newest first, by acquisition start time
    @Override
    public int compareTo(Object o) {
        // The cast comes before any parsing, so a foreign type is rejected before any time strings
        // are read.
        EcgDataModel r = (EcgDataModel) o;
        long mine = DateUtils.parseMillis(this.timebegin);
        long other = DateUtils.parseMillis(r.timebegin);

        // Subtracting this from other gives descending order; for example, if this starts at 1000
        // ms and r at 2000 ms, the result is 1000, so the method returns 1 and this sorts after
        // the newer r.
        long result = other - mine;
        // Only the sign is returned rather than casting the long difference to int, because a
        // large difference could overflow int and flip the sign.
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Subclasses pass the instanceof test, so a subclass instance with the same id is equal to
        // this one.
        if (o == null || !(o instanceof EcgDataModel)) {
            return false;
        }
        EcgDataModel ecgDataModel = (EcgDataModel) o;
        return this.id.equals(ecgDataModel.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public short dataversion;//数据版本

    public Short type;//类型

    public short samplingrate;//采样率

    public float resolution;//分辨率

    public short channelcount;//通道数

    public String channelname;//通道名

    public String birthday;//出生日期

    public Integer gender;//性别

    public short race;//种族

    public byte ispregnancy;//是否孕期

    public String aiResult;//算法分析结果

    public String conclusiony;//结论

    public Long conclusionydoctorid;//结论医生 id

    public String conclusionytime;//结论完成时间

    public Long monitordoctorid;//监护医生 id

    public Byte readstatus;//阅读状态

    public String readtime;//阅读时间

    public String remark;//备注

    public String appversion;//appversion

    public short appostype;//ostype

    public String apposversion;//OS version

    public String apposnetwork;

    public String fpserialnumber;//设备序列号

    public String fpfirmwareversion;

    public String fpbluetoothname;

    public String fpmodel;

    public Double lat;

    public Double lng;

    public String phoneModel;//phone model

    public String network;


    public String code;

    public Integer minheartrate;

    public Integer maxheartrate;

    public Short status;

    public String agentCode;

    //high pass filter
    public Short fphighpassfiltervalue;

    //notch filter
    public Short fpnotchfilter;

    public Short avgheartrate;

    //监测时长
    public int timeanalysis;

    public Boolean vip;

    public Float score;

    public String scoreDesc;

    public Integer closeType;

    public Integer offlineType;

    public String level;

    /**
     * Null fields print as "null" through string concatenation, so this is usable on partially
     * filled models; the field order here does not follow declaration order.
     */
    @Override
    public String toString() {
        return "EcgDataModel{" +
                "id=" + id +
                ", funcCode=" + funcCode +
                ", userid=" + userid +
                ", dataversion=" + dataversion +
                ", timebegin='" + timebegin + '\'' +
                ", timeend='" + timeend + '\'' +
                ", timeuploadbegin='" + timeuploadbegin + '\'' +
                ", timeuploadend='" + timeuploadend + '\'' +
                ", timeanalysis=" + timeanalysis +
                ", type=" + type +
                ", samplingrate=" + samplingrate +
                ", resolution=" + resolution +
                ", channelcount=" + channelcount +
                ", channelname='" + channelname + '\'' +
                ", birthday='" + birthday + '\'' +
                ", gender=" + gender +
                ", race=" + race +
                ", ispregnancy=" + ispregnancy +
                ", signalquality=" + signalquality +
                ", autoanalysisquality=" + autoanalysisquality +
                ", auditstatus=" + auditstatus +
                ", readstatus=" + readstatus +
                ", readtime='" + readtime + '\'' +
                ", conclusiony='" + conclusiony + '\'' +
                ", conclusionydoctorid=" + conclusionydoctorid +
                ", conclusionytime='" + conclusionytime + '\'' +
                ", auditdoctorid=" + auditdoctorid +
                ", audittime='" + audittime + '\'' +
                ", monitordoctorid=" + monitordoctorid +
                ", status=" + status +
                ", appversion='" + appversion + '\'' +
                ", appostype=" + appostype +
                ", apposversion='" + apposversion + '\'' +
                ", apposnetwork='" + apposnetwork + '\'' +
                ", fpserialnumber='" + fpserialnumber + '\'' +
                ", fpfirmwareversion='" + fpfirmwareversion + '\'' +
                ", fpbluetoothname='" + fpbluetoothname + '\'' +
                ", fpmodel='" + fpmodel + '\'' +
                ", fphighpassfiltervalue=" + fphighpassfiltervalue +
                ", fpnotchfilter=" + fpnotchfilter +
                ", avgheartrate=" + avgheartrate +
                ", remark='" + remark + '\'' +
                ", agentCode='" + agentCode + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", code='" + code + '\'' +
                ", maxheartrate=" + maxheartrate +
                ", minheartrate=" + minheartrate +
                ", score=" + score +
                ", vip=" + vip +
                ", scoreDesc='" + scoreDesc + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", network='" + network + '\'' +
                ", closeType=" + closeType +
                ", offlineType=" + offlineType +
                ", level=" + level +
                '}';
    }
}

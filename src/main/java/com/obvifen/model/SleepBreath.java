/*
 * Holds one pause for display, with its begin time, end time and duration as ready-made strings,
 * plus the owning record id.
 */
package com.obvifen.model;

/**
 * 一次睡眠呼吸暂停：开始、结束时间和持续时长（已格式化）。
 */
public class SleepBreath {
    public int ecgId;
    public String beginTime;
    public String endTime;
    public String duration;

    /**
     * Both constructors leave ecgId at 0; the no-argument one also leaves the three strings null.
     * After using either, call setEcgId whenever the owning record matters.
     */
    public SleepBreath() {
    }

    public SleepBreath(String beginTime, String endTime, String duration) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    public void setEcgId(int ecgId) {
        this.ecgId = ecgId;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "SleepBreath{" +
                "ecgId=" + ecgId +
                ", beginTime='" + beginTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }
}

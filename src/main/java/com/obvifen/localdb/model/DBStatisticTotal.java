/*
 * Plain holder for one measurement's summary report. It carries record and user ids, a statistics
 * string, start and total times, a work model, a signature, an isDoctorReport value and two text
 * fields. It offers an empty constructor, a full constructor and a getter and setter for every
 * field.
 */
package com.obvifen.localdb.model;

/**
 * 一次测量结束时的统计报表，每个 recordId 一行。
 */
public class DBStatisticTotal {

    /**
     * Nullable Long, so an unsaved report can have no id; recordId below is a primitive and is 0
     * when unset.
     */
    public Long id;
    public long recordId;
    public Long userId;
    /**
     * Kept as a single String; nothing here parses it.
     */
    public String totalStatistic;//统计结果 json
    public long startTime;
    public long totalTime;
    public int workModel;
    public String userSign;
    public int isDoctorReport;
    public String reportContent;//报告结论
    public String abnormal;//异常事件

    public DBStatisticTotal() {
    }

    /**
     * Assigns all eleven arguments to the fields of the same names. startTime and totalTime are
     * adjacent longs, and workModel and isDoctorReport are both ints, so swapping either pair at a
     * call site compiles but fills the wrong field.
     */
    public DBStatisticTotal(Long id, long recordId, Long userId, String totalStatistic, long startTime,
                            long totalTime, int workModel, String userSign, int isDoctorReport,
                            String reportContent, String abnormal) {
        this.id = id;
        this.recordId = recordId;
        this.userId = userId;
        this.totalStatistic = totalStatistic;
        this.startTime = startTime;
        this.totalTime = totalTime;
        this.workModel = workModel;
        this.userSign = userSign;
        this.isDoctorReport = isDoctorReport;
        this.reportContent = reportContent;
        this.abnormal = abnormal;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTotalStatistic() {
        return this.totalStatistic;
    }

    public void setTotalStatistic(String totalStatistic) {
        this.totalStatistic = totalStatistic;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public int getWorkModel() {
        return this.workModel;
    }

    public void setWorkModel(int workModel) {
        this.workModel = workModel;
    }

    public String getUserSign() {
        return this.userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public int getIsDoctorReport() {
        return this.isDoctorReport;
    }

    public void setIsDoctorReport(int isDoctorReport) {
        this.isDoctorReport = isDoctorReport;
    }

    public String getReportContent() {
        return this.reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public String getAbnormal() {
        return this.abnormal;
    }

    public void setAbnormal(String abnormal) {
        this.abnormal = abnormal;
    }

    /**
     * Leaves out totalStatistic, userSign and isDoctorReport; the other eight fields appear, with
     * the two String ones in single quotes.
     */
    @Override
    public String toString() {
        return "DBStatisticTotal{" +
                "id=" + id +
                ", recordId=" + recordId +
                ", userId=" + userId +
                ", startTime=" + startTime +
                ", totalTime=" + totalTime +
                ", workModel=" + workModel +
                ", reportContent='" + reportContent + '\'' +
                ", abnormal='" + abnormal + '\'' +
                '}';
    }
}

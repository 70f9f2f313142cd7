/*
 * Holds one OSA result for an ECG record: overall figures, lists of pause start and end positions,
 * and per-hour time labels with values. Every field has a setter. Only beginPos and endPos have
 * getters, so the other fields are visible from outside only through toString.
 */
package com.obvifen.model;

import java.util.List;

/**
 * 睡眠呼吸暂停（OSA）分析结果，来自 OSA 文件。
 */
public class OSAModel {
    private Integer ecgId;
    /**
     * AHI is boxed and stays null until set. recordCount and countByHour are primitive ints that
     * default to 0, so an unfilled object shows null for one and 0 for the others.
     */
    private Integer AHI;//整晚 AHI
    private int recordCount;//暂停次数
    private int countByHour;//小时数
    /**
     * The list setters keep the caller's list reference rather than a copy, so later changes to
     * that list show up here too.
     */
    private List<Integer> beginPos;//每次暂停的开始位置（秒）
    private List<Integer> endPos;//每次暂停的结束位置（秒）
    private List<String> date;//每小时的时间
    private List<Integer> ahi;//每小时的 AHI

    public void setEcgId(Integer ecgId) {
        this.ecgId = ecgId;
    }

    public void setAHI(Integer AHI) {
        this.AHI = AHI;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setCountByHour(int countByHour) {
        this.countByHour = countByHour;
    }

    public List<Integer> getBeginPos() {
        return beginPos;
    }

    public void setBeginPos(List<Integer> beginPos) {
        this.beginPos = beginPos;
    }

    public List<Integer> getEndPos() {
        return endPos;
    }

    public void setEndPos(List<Integer> endPos) {
        this.endPos = endPos;
    }

    public void setDate(List<String> date) {
        this.date = date;
    }

    public void setAhi(List<Integer> ahi) {
        this.ahi = ahi;
    }

    @Override
    public String toString() {
        return "OSAModel{" +
                "ecgId=" + ecgId +
                ", AHI=" + AHI +
                ", recordCount=" + recordCount +
                ", countByHour=" + countByHour +
                ", beginPos=" + beginPos +
                ", endPos=" + endPos +
                ", date=" + date +
                ", ahi=" + ahi +
                '}';
    }
}

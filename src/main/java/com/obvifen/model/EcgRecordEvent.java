/*
 * Holds the same twelve value fields, with the same names and types, as the locally stored ECG
 * event, but without id and recordid. Values can therefore be copied field by field between the
 * two classes.
 */
package com.obvifen.model;

/**
 * 服务器或事件文件中的一条心电事件。
 */
public class EcgRecordEvent {
    /**
     * Every field is boxed, so each getter can return null, and a caller that unboxes the result
     * must check for null first.
     */
    private Short eventtype;//事件类型
    private Integer initoffset;//起始位置
    private Integer termoffset;//结束位置
    private Short editflag;
    private Short avgheartrate;
    private Short channeltype;
    private String comment;
    private Integer count;
    private Long doctorid;
    private Short reservedbyte;
    private Float stslope;
    private Float value;

    /**
     * Only the first four fields have both a getter and a setter. From avgheartrate onward there
     * are only getters, so within this code those fields stay null unless something writes the
     * private fields directly.
     */
    public Short getEventtype() {
        return eventtype;
    }

    public void setEventtype(Short eventtype) {
        this.eventtype = eventtype;
    }

    public Integer getInitoffset() {
        return initoffset;
    }

    public void setInitoffset(Integer initoffset) {
        this.initoffset = initoffset;
    }

    public Integer getTermoffset() {
        return termoffset;
    }

    public void setTermoffset(Integer termoffset) {
        this.termoffset = termoffset;
    }

    public Short getEditflag() {
        return editflag;
    }

    public void setEditflag(Short editflag) {
        this.editflag = editflag;
    }

    public Short getAvgheartrate() {
        return avgheartrate;
    }

    public Short getChanneltype() {
        return channeltype;
    }

    public String getComment() {
        return comment;
    }

    public Integer getCount() {
        return count;
    }

    public Long getDoctorid() {
        return doctorid;
    }

    public Short getReservedbyte() {
        return reservedbyte;
    }

    public Float getStslope() {
        return stslope;
    }

    public Float getValue() {
        return value;
    }
}

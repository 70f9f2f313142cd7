/*
 * Holds one ECG event as saved locally, tied to its measurement record through recordid. The
 * fields are public and are also written through setters. Only the event type and the start offset
 * have getters.
 */
package com.obvifen.localdb.model;

/**
 * 本地保存的心电事件，recordid 为所属测量记录。
 */
public class EcgEvent {

    public Long id;
    /**
     * A primitive long, so an event never assigned a record holds 0 rather than null.
     */
    public long recordid;//测量记录id
    /**
     * Every field after recordid is boxed, so null means the value was never set. Unboxing such a
     * null into a primitive throws NullPointerException.
     */
    public Short eventtype;//事件类型
    public Integer initoffset;//起始位置
    public Integer termoffset;//结束位置
    public Short editflag;
    public Short avgheartrate;
    public Short channeltype;
    public String comment;
    public Integer count;
    public Long doctorid;
    public Short reservedbyte;
    public Float stslope;
    public Float value;

    /**
     * Leaves id null, recordid 0 and every boxed field null until the setters or direct
     * assignments fill them.
     */
    public EcgEvent() {
    }

    public void setRecordid(long recordid) {
        this.recordid = recordid;
    }

    public Short getEventtype() {
        return this.eventtype;
    }

    public void setEventtype(Short eventtype) {
        this.eventtype = eventtype;
    }

    public Integer getInitoffset() {
        return this.initoffset;
    }

    public void setInitoffset(Integer initoffset) {
        this.initoffset = initoffset;
    }

    public void setTermoffset(Integer termoffset) {
        this.termoffset = termoffset;
    }

    public void setEditflag(Short editflag) {
        this.editflag = editflag;
    }

    public void setAvgheartrate(Short avgheartrate) {
        this.avgheartrate = avgheartrate;
    }

    public void setChanneltype(Short channeltype) {
        this.channeltype = channeltype;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDoctorid(Long doctorid) {
        this.doctorid = doctorid;
    }

    public void setReservedbyte(Short reservedbyte) {
        this.reservedbyte = reservedbyte;
    }

    public void setStslope(Float stslope) {
        this.stslope = stslope;
    }

    public void setValue(Float value) {
        this.value = value;
    }
}

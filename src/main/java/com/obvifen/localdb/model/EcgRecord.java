/*
 * Plain data holder for a locally stored record that pairs a sampling id with a numeric position,
 * a closed flag and a creation timestamp. Fields are public and also reachable through getters and
 * setters, so callers may use either route. The five-argument constructor fills every field, and
 * toString prints all of them for logging.
 */
package com.obvifen.localdb.model;

public class EcgRecord {

    public Long id;
    public long position;
    public String ecgId;//采样id
    public boolean isClose;
    public long createTime;//创建时间

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public EcgRecord() {
    }

    /**
     * Argument order differs from field order: ecgId comes second and position third, so
     * positional callers must pass the string before the long.
     */
    public EcgRecord(Long id, String ecgId, long position, boolean isClose, long createTime) {
        this.id = id;
        this.ecgId = ecgId;
        this.position = position;
        this.isClose = isClose;
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "EcgRecord{" +
                "id=" + id +
                ", ecgId='" + ecgId + '\'' +
                ", position=" + position +
                ", isClose=" + isClose +
                ", createTime=" + createTime +
                '}';
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEcgId() {
        return this.ecgId;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean getIsClose() {
        return this.isClose;
    }

    public void setIsClose(boolean isClose) {
        this.isClose = isClose;
    }


}

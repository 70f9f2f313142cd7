package com.obvifen.localdb.model;

/**
 * 补传数据包记录：一次测量（ecgId）中按 initOffset 编号的数据包及其上传状态。
 */
public class DBRecord {

    public Long id;
    public Long ecgId;//采样id
    public Integer initOffset;//数据包序号
    public Long userId;
    public boolean uploaded;//是否已上传

    public DBRecord() {
    }
}

/*
 * One account's coordinates as doubles, with the account id kept as a string.
 */
package com.obvifen.model;

/**
 * 上传到服务器的定位信息。
 */
public class LocationModel {
    public String accountId;
    public double latitude;
    public double longitude;
}

package com.obvifen.model;

/**
 * 应用信息：商城地址和分享内容。
 */
public class AppInfoModel {
    public String storeUrl;//商城地址
    public String[] share;//分享内容
}

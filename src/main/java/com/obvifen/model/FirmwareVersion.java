package com.obvifen.model;

/**
 * 服务器上最新的心贴固件。
 */
public class FirmwareVersion {
    public String versionDisplay;//版本号
    public String appPath;//固件下载地址
}

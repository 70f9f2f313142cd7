/*
 * Reports whether a firmware check found the latest version or an update.
 */
package com.obvifen.ble2;

/**
 * @usage 固件版本监听通知
 */

public interface FirmwareVersionListener {

    void alreadyLatestVersion();

    void needUpdateVersion();
}

/*
 * Delivers scan results as a list of devices, or a scan error code.
 */
package com.obvifen.ble2;

import java.util.List;

public interface ScanCallback2 {
    void onScanFailed(int errorCode);
    void onScanResult(List<BleDevice> bleDevices);
}

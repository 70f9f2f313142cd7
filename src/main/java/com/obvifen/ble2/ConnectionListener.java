/*
 * Callbacks for a device connecting, discovering services, and disconnecting.
 */
package com.obvifen.ble2;

public interface ConnectionListener {
    void onConnected();
    void onServicesDiscovered();
    void onDisconnected();
}

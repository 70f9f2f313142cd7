/*
 * Receives decoded packets with the UUID they came from, or a failure.
 */
package com.obvifen.ble2;

public interface PacketListener<T> {
    void onPacket(String uuid, T packet);
    void onFailure(Throwable error);
}

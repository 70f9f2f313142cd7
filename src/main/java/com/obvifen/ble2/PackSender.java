/*
 * Receives paced packs, and a notice after a long gap without input.
 */
package com.obvifen.ble2;

/**
 * @usage 包发送队列
 */

public interface PackSender {
    // 发送包
    public void sendPack(BleResponse pack);
    public void onQueueEmpty();
}

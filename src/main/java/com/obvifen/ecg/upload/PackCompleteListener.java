/*
 * Receives each finished pack with its session ids and pack index.
 */
package com.obvifen.ecg.upload;

public interface PackCompleteListener {
    void onPackComplete(String ecgId, long uid, long recordId, int packIndex, byte[] data);
}

package com.obvifen.frame;

/**
 * BLE进行交互的时候回调数据体和交互的状态回调
 */
public interface BleCallback {
    /**
     * callback Data when Success
     *
     * @param result
     */
    void success(BleResult result);

    /**
     * failure
     *
     * @param result
     */
    void fail(BleResult result);
}

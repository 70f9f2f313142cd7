/*
 * Two-method callback for success or failure, each given a Status wrapping one public int code.
 */
package com.obvifen.ble.ecg;

/**
 * 测量开始/结束结果回调
 */
public interface EcgCallback {

    void onSuccess(Status status);

    void onFailure(Status status);

    /**
     * 结果状态码
     */
    class Status {
        public int code;

        public Status(int code) {
            this.code = code;
        }
    }
}

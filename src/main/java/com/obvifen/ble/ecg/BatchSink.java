/*
 * Receives each batch array a BatchBuffer releases, on that buffer's timer thread.
 */
package com.obvifen.ble.ecg;

/**
 * 批量数据接收接口
 * 具体的功能类实现该接口，用于处理批量数据的后续操作
 * 即事件的观察者，通过注册观察者来响应事件的发生
 */
public interface BatchSink<T> {
    void onBatchReady(T[] data);
}

package com.obvifen.ble.ecg;

/**
 * 数据流监听器接口
 * 用于接收数据回调和连接丢失通知的接口
 */
public interface StreamListener<T> {
    
    /**
     * 当接收到数据时的回调方法
     * @param data 接收到的数据数组
     */
    void onStreamData(T[] data);

    /**
     * 当连接丢失时的回调方法
     */
    void connectionLoss();
}

/*
 * Collects items from producers and releases them to a BatchSink in groups of flushCount, about 30
 * ms of samples at the given rate. add appends under the pending list's lock. A daemon Timer task
 * runs every 8 ms; once at least flushCount items are waiting, it removes exactly that many from
 * the head under the same lock. It then copies them into an array typed by the first non-null
 * item's runtime class and calls the sink on the timer thread.
 */
package com.obvifen.ble.ecg;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 批量数据缓冲区
 * 用于将实时数据按批次收集后处理，提高数据处理效率
 * 通过定时器定期检查并处理收集到的数据批次
 */
public class BatchBuffer<T>{
    /** 存储待处理数据的列表 */
    private final List<T> pending = new ArrayList<T>(100);
    /** 定时器，用于定期检查是否有待处理的数据批次 */
    private final java.util.Timer timer = new java.util.Timer(true);
    /** 每批数据的最小数量 */
    private int batchSize = 2;
    /** 数据批次处理完成后的回调接口 */
    private BatchSink<T> sink;
    /** 触发处理的数据量阈值 */
    private int flushCount;

    /**
     * 构造函数
     * @param rate 采样率
     * @param sink 批量数据处理器
     */
    public BatchBuffer(int rate, BatchSink<T> sink) {
        this(rate, sink, 2);
    }

    /**
     * 构造函数
     * @param rate 采样率
     * @param sink 批量数据处理器
     * @param batchSize 每批数据的最小数量
     */
    public BatchBuffer(int rate, BatchSink<T> sink, int batchSize) {
        this.sink = sink;
        // flushCount = max(1, 30 / (1000 / rate)) with integer division: rate 125 gives 1000/125 =
        // 8 ms per sample and 30/8 = 3 items, while rate 20 gives 30/50 = 0, which is raised to 1.
        this.batchSize = batchSize;
        //计算触发处理的阈值：约30ms的数据量
        this.flushCount = Math.max(1, (30 / (1000 / rate)));

        /**
         * 设置定时任务，每8毫秒检查一次是否有待处理的数据
         * 当数据量达到阈值时，提取数据批次并调用处理器
         */
        this.timer.schedule(new TimerTask(){
            @Override
            public void run(){
                //如果待处理数据量达到或超过阈值
                if(pending.size() >= flushCount){
                    //创建临时列表存储待处理数据
                    List<T> eligible = new ArrayList<T>();
                    // If every taken item is null, cls stays null, Array.newInstance throws, and
                    // the catch below logs it, so those items are dropped.
                    Class cls = null;

                    //同步块：安全地从待处理列表中取出数据
                    synchronized (pending){
                        for(int i=0; i < flushCount; i++){
                            T datum = pending.get(0);
                            //记录数据类型
                            if(cls == null && datum != null){
                                cls = datum.getClass();
                            }
                            eligible.add(datum);
                            pending.remove(0);
                        }
                    }
                    try {
                        // 创建正确类型的数组
                        T[] array = eligible.toArray((T[]) Array.newInstance(cls, eligible.size()));
                        // 调用定义好的数据回调
                        sink.onBatchReady(array);
                    }
                    catch(Throwable t){
                        // Catching here keeps the Timer alive, since an exception escaping a
                        // TimerTask cancels the whole java.util.Timer.
                        t.printStackTrace();
                    }
                }
            }
        }, 0, 8);
    }

    /**
     * 添加数据到待处理列表
     * @param datum 要添加的数据
     */
    public void add(T datum){
        synchronized (pending){
            pending.add(datum);
        }
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}

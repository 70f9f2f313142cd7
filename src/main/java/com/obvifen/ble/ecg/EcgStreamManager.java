/*
 * Turns the device's live ECG notification packets into batches of parsed points for registered
 * StreamListeners. Construction registers emergencyListener on host.deviceClient, and
 * notifications of type 0x01 and command 0x01 are queued into the PackSendQueue while it runs.
 * rawListener, handed to that queue, receives packets through sendPack. There each payload is
 * parsed by host.parseEcgPoints, only while listeners exist, and every point goes into a
 * BatchBuffer whose timer calls batchSink, which passes each batch to a snapshot of the listeners.
 * sendCommand and stopMeasure start and stop the queue.
 */
package com.obvifen.ble.ecg;

import android.util.Log;

import com.lien.ecg.OutPointsInfo;
import com.obvifen.ble2.PacketListener;
import com.obvifen.ble2.PackSender;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.PackSendQueue;
import com.obvifen.ble2.GattUuids;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.utils.ByteSequence;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EcgStreamManager <T>{
    private PackSendQueue sampler;
    /**
     * 批量数据缓冲器
     */
    private BatchBuffer batcher;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * 数据流事件监听器列表
     * 用于注册数据接收相关的回调
     * 即事件的被观察者，当收集到批量数据后，会触发该列表中的所有监听器
     */
    protected final List<StreamListener<T>> listeners = new LinkedList<StreamListener<T>>();
    private EcgMeasureController host;
    private MqService config;
    /**
     * 批量数据接收器实现
     * 当数据缓冲器收集到指定数量的数据后的处理器
     * 用于将批量数据分发给所有注册的监听器
     */
    private BatchSink batchSink = new BatchSink(){
        /**
         * 当接收到一批完整数据时的回调方法
         * @param data 批量数据数组
         */
        @Override
        public void onBatchReady(Object[] data){
            List<StreamListener<T>> snapshot;
            synchronized (listeners) {
                // Copying under the lock lets listeners be added or removed while a batch is
                // dispatched, without holding the lock during the callbacks.
                snapshot = new ArrayList<StreamListener<T>>(listeners);
            }
            for(StreamListener listener : snapshot){
                listener.onStreamData(data);
            }
        }
    };
    /**
     * 添加数据流监听器
     * @param listener 要添加的监听器
     */
    public void addListener(StreamListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    /**
     * 移除数据流监听器
     * @param listener 要移除的监听器
     */
    public void removeListener(StreamListener listener){
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Only this constructor sets config; rawListener's raw-save step needs it, and the other
     * constructor leaves it null.
     */
    public EcgStreamManager(MqService config, EcgMeasureController host){
        this.host = host;
        this.config = config;
        this.init();
    }

    public EcgStreamManager(EcgMeasureController host){
        this.host = host;
        this.init();
    }

    /**
     * 初始化BLE数据流接收器
     * 设置监听器,创建命令管理器和批量数据缓冲区
     * 该方法在构造函数中被调用
     */
    private void init(){
        //创建命令管理器
        this.sampler = new PackSendQueue(this.rawListener, this.getSampleRate(), this.getChannelCount());
        this.host.deviceClient.addPacketListener(this.emergencyListener);
        //创建批量数据缓冲区
        this.batcher = new BatchBuffer(this.getSampleRate(), this.batchSink, 2);
    }

    /**
     * 发送命令到BLE设备
     * @param userPhone 用户手机号
     * @param accountId 账户ID
     * @param recordId 记录ID
     */
    public void sendCommand(String userPhone, Long accountId, long recordId){
        this.sampler.start(userPhone, accountId, recordId);
    }

    /**
     * 停止测量
     */
    public void stopMeasure(){
        this.sampler.stop();
    }

    /**
     * BLE数据流监听器实现
     * 处理接收到的原始数据包并分发给各个监听器
     */
    private PackSender rawListener = new PackSender(){
        /**
         * 当接收到BLE响应数据时的回调方法
         * @param data BLE响应数据
         */
        @Override
        public void sendPack(BleResponse data){
            ByteSequence b = new ByteSequence(data.getPayload());
            byte[] res = b.slice(0, b.length());
            // Parsing is skipped when nobody listens, but the raw-save step below still runs.
            if(listeners.size() > 0){
                //将ECG数据解析为OutPointsInfo列表，用于实时显示
                List<OutPointsInfo> points = host.parseEcgPoints(res);
                //将解析的数据添加到批量缓冲器
                if(points != null){
                    for(OutPointsInfo p : points){
                        batcher.add(p);
                    }
                }
            }
            //工作模式为1时，另存原始数据
            if(EcgMeasureManager.getInstance().activeDevice.getWorkMode() == 1){
                config.batch.append(data.getPayload());
            }
        }
        @Override
        public void onQueueEmpty(){
        }
    };

    /**
     * 紧急事件监听器
     * 处理BLE设备发送的紧急事件通知
     */
    public PacketListener<BleResponse> emergencyListener = new PacketListener<BleResponse>(){

        @Override
        public void onFailure(Throwable t){
        }

        /**
         * 当接收到BLE设备的消息时的回调方法
         * @param uuid 消息的UUID
         * @param msg 消息内容
         */
        @Override
        public void onPacket(String uuid, BleResponse msg){
            //如果是紧急事件UUID
            if(GattUuids.notifyUuid.toString().equals(uuid)){
                // Only type 0x01/command 0x01 packets reach the queue, and only while it runs;
                // packets of type 0x61/command 0x21 are just logged.
                if(msg.getType() == 0x01 && msg.getCommand() == 0x01){
                    //如果命令管理器就绪，则分发该消息
                    if(sampler.isRunning()){
                        sampler.enqueuePack(msg);
                    }
                }else if(msg.getType() == 0x61 && msg.getCommand() == 0x21){
                    Log.e("BgService", "紧急事件标记！");
                }
            }
        }
    };
    /**
     * BLE通道数默认为7
     * 子类可重写此方法以指定不同的通道数
     *
     * @return 通道数
     */
    protected int getChannelCount() {
        // init calls this and getSampleRate from the constructor, so an override runs before the
        // subclass's own fields are initialized and must not rely on them.
        return 7;
    }

    /**
     * BLE采样率默认为125Hz
     * 子类可重写此方法以指定不同的采样率
     *
     * @return 采样率(Hz)
     */
    protected int getSampleRate() {
        return 125;
    }
}

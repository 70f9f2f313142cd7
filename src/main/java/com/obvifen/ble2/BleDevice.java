/*
 * Represents one BLE peripheral: it holds the GATT handle and characteristics, sends command
 * packets through a 20-slot queue that a single writer thread drains, and parses each incoming
 * characteristic value. The writer encrypts the first 16 bytes of each packet and writes it. It
 * then polls for about three seconds until onCharacteristicRead clears currentRequest, and that is
 * how a reply releases the next send. Replies are matched to the pending request by pack index,
 * and their callbacks run on a separate single-thread executor. Valid ECG (command 3) and event
 * (command 6) chunks are put back together using the shared counters in BleConstants, and other
 * valid packets go to the registered packet listeners.
 */
package com.obvifen.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.ble.BleConstants;
import com.obvifen.ble.command.Packet;
import com.obvifen.ble.command.CommonPackets;
import com.obvifen.data.Chunk;
import com.obvifen.utils.AesUtil;
import com.obvifen.utils.ByteUtils;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.EventTypeUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.DataCoder;

public class BleDevice implements Comparable<BleDevice> {
    private final static String TAG = BleDevice.class.getSimpleName();

    private Class deviceClass = this.getClass();

    // device status
    public int status = 0;
    /**
     * Set by the BluetoothGatt constructor or by setGatt; while it is null, the writer thread
     * fails each request with "bluetoothGatt == null" and writes nothing.
     */
    private BluetoothGatt gatt;
    public BluetoothDevice device;
    public String name;

    public String serviceName;

    public String address;

    public int rssi;

    public int txPower;

    public String serialNumber;

    /**
     * processRequestQueue picks one of these three per packet; a null choice fails that request
     * immediately instead of writing it.
     */
    public BluetoothGattCharacteristic defaultCharacteristic;
    public BluetoothGattCharacteristic oadImageIdentifyCharacteristic;
    public BluetoothGattCharacteristic oadImageBlockCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic oadControlCharacteristic;

    // 连接、数据发送相关
    public final List<PacketListener<BleResponse>> packetListeners = new LinkedList<>();
    /**
     * onCharacteristicWrite notifies these, but only for writes to GattUuids.writeUuid; it
     * iterates the list directly, without the lock used for the listener lists.
     */
    public final List<ResultCallback<byte[]>> writeCallbacks = new LinkedList<>();

    // 连接状态监听器列表
    public final List<ConnectionListener> connectionListeners = new LinkedList<>();
    // 发送请求包队列
    public final BlockingQueue<Packet> requestQueue = new ArrayBlockingQueue<>(20);
    /**
     * The request awaiting a reply. The writer sets it before writing a sequenced packet or an OAD
     * identify packet. onCharacteristicRead or the writer's timeout clears it, and that ends the
     * writer's wait; if it is already null for an unsequenced packet, the writer does not wait at
     * all.
     */
    public Packet currentRequest;
    /**
     * Copied from currentRequest when a type-0x31 reply carries command 0; every type-0x31 reply
     * delivers its callback to this packet, not to currentRequest.
     */
    public Packet lastRequest = null;

    // 回调处理
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Collects ECG sample bytes from command-3 chunks until holterUploadIndex reaches
     * holterTotalDots, then is saved and replaced by a fresh stream.
     */
    private ByteArrayOutputStream ecgBuffer =  new ByteArrayOutputStream();
    /**
     * Same role for command-6 event chunks, except that the finished bytes are posted in a
     * Chunk(60) event instead of being saved to a file.
     */
    private ByteArrayOutputStream eventBuffer =  new ByteArrayOutputStream();
    // 请求写入Characteristic的线程
    private ExecutorService writeExecutor;
    /**
     * Set when the counter reaches the total and reset as soon as the buffer is flushed, so it
     * does not carry over between completed transfers.
     */
    boolean finished = false;
    
    /**
     * Decodes in place: the bytes are copied, passed through DataCoder.Decode, and the first
     * resultByte.length bytes of its output are written back, so the caller's array now holds the
     * decoded bytes; a shorter output would make the copy-back throw.
     */
    private void decodeData(byte[] resultByte){
        if(resultByte.length==16){
            byte[] src = new byte[16];
            System.arraycopy(resultByte, 0, src, 0, 16);
            byte[] encodeByte = DataCoder.Decode(src);
            System.arraycopy(encodeByte, 0, resultByte, 0, 16);
        }else{
            byte[] src = new byte[resultByte.length];
            System.arraycopy(resultByte, 0, src, 0, resultByte.length);
            byte[] encodeByte = DataCoder.Decode(src);
            System.arraycopy(encodeByte, 0, resultByte, 0, resultByte.length);
        }
    }

    /**
     * Runs forever on writeExecutor, one request at a time: take, choose a characteristic,
     * encrypt, write, then wait for a reply or time out. Because it waits before taking the next
     * packet, at most one tracked request is ever in flight.
     */
    private void processRequestQueue() {
        while (true) {
            Packet request = null;
            try {
                // Blocked indefinitely until a request is available
                request = requestQueue.take();
            } catch (InterruptedException e) {
                if (request.handlers != null) {
                    request.handlers.onFailure(e);
                }
            }
            // Type 0 with category 0x31 goes to oadImageIdentifyCharacteristic, type 1 with 0x31 to
            // oadImageBlockCharacteristic, and everything else to defaultCharacteristic.
            BluetoothGattCharacteristic writeCharacteristic = null;
            if (request.getType() == 0 && request.getCategory() == 0x31) {
                writeCharacteristic = oadImageIdentifyCharacteristic;
            } else if (request.getType() == 1 && request.getCategory() == 0x31) {
                writeCharacteristic = oadImageBlockCharacteristic;
            } else {
                writeCharacteristic = defaultCharacteristic;
            }

            // A missing gatt or target characteristic skips the write and goes straight to the
            // handler's onFailure.
            if (gatt != null && writeCharacteristic != null) {
                try {
                // An OAD identify packet is tracked as pending even without a sequence, so the
                // writer also waits for its reply.
                if (request.getType() == 0 && request.getCategory() == 0x31) {
                    this.currentRequest = request;
                }
                if (request.hasSequence()) {
                    this.currentRequest = request;
                }
                byte[] reqData = request.encode();
                // Only the first 16 encoded bytes are encrypted and copied back; any bytes after
                // them go out unencrypted. An encoding shorter than 16 bytes throws here, and the
                // catch at the end of this block only prints it.
                byte[] dest = new byte[16];
                System.arraycopy(reqData, 0, dest, 0, 16);
                byte[] encrypt = AesUtil.encrypt(dest);
                System.arraycopy(encrypt, 0, reqData, 0, 16);
                Log.e(TAG, "write to device>>>>  " + EventTypeUtils.bytesToHexString(reqData));
                writeCharacteristic.setValue(reqData);
                // This only starts the write; the reply comes back through onCharacteristicRead,
                // which clears currentRequest and so lets the loop below end early.
                gatt.writeCharacteristic(writeCharacteristic);
                // Up to 1000 checks 3 ms apart, so a request that gets no reply holds the queue
                // for at least about 3 seconds.
                for (int i = 0; i < 1000 && currentRequest != null; i++) {
                    Thread.sleep(3); // Block current thread
                }
                // Still set after the wait. The field is cleared first, so a late reply finds
                // nothing pending and is dropped; the request is then failed with "Timeout".
                if (currentRequest != null) {
                    // Timeout
                    Packet failedReq = currentRequest;
                    currentRequest = null;
                    if (failedReq.handlers != null) {
                        try {
                            failedReq.handlers.onFailure(new Exception("Timeout"));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
                } catch (Throwable t) {
                    // Errors from encoding, encrypting or writing are only printed; the handler is
                    // not notified and the loop takes the next request.
                    t.printStackTrace();
                }
            } else if (request.handlers != null) {
                request.handlers.onFailure(new Exception("bluetoothGatt == null"));
            }
        }
    }

    /**
     * Does not start the writer thread, so only an instance built with a BluetoothGatt sends what
     * is queued.
     */
    public BleDevice() {

    }

    /**
     * Starts the single writer thread that runs processRequestQueue for as long as its executor
     * lives.
     */
    public BleDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (writeExecutor == null) {
            writeExecutor = Executors.newSingleThreadExecutor();
            writeExecutor.execute(new Runnable() {
                public void run() {
                    processRequestQueue();
                }
            });
        }
    }

    /**
     * Stronger signal sorts first: for rssi -50 against another at -70, the result is -70 - (-50)
     * = -20, so this device comes before the other.
     */
    @Override
    public int compareTo(BleDevice another) {
        // Descending order
        return another.rssi - rssi;
    }

    public void addPacketListener(PacketListener<BleResponse> listener) {
        // Add and remove lock the list itself. The read path takes this lock to copy the list.
        synchronized (packetListeners) {
            packetListeners.add(listener);
        }
    }

    public void removePacketListener(PacketListener<BleResponse> listener) {
        synchronized (packetListeners) {
            packetListeners.remove(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Handles every incoming value. Values under 16 bytes skip decoding and go straight to
     * BleManager. Longer ones are decoded in place, parsed, and routed in this order: type-0x31
     * replies, replies whose command equals the pending request's type, valid upload or listener
     * packets, and invalid packets.
     */
    public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        byte[] resultBytes = characteristic.getValue();
        if (resultBytes.length < 16) {
            BleManager.getInstance().onDataReceived(resultBytes, characteristic);
            return;
        }
        
         // 解码
        decodeData(resultBytes);

        Log.e("++read ble data ==>  ", EventTypeUtils.bytesToHexString(resultBytes));
        // A malformed frame parses with isValid() false and type and command 0, so it can still
        // take the second branch and fail the pending request when that request's type is 0.
        final BleResponse pack = new BleResponse(resultBytes);
        // Handle decoded pack
        if (pack.getType() == 0x31) { // 应答
            // Snapshot of the pending request: it decides whether the reply is accepted, and its
            // sequence must match the reply's pack index.
            final Packet current = currentRequest;
            // Command 0 promotes the pending request to lastRequest; other 0x31 replies reuse
            // whatever lastRequest already holds, which may be null.
            if(pack.getCommand()==0)
                lastRequest = currentRequest;
            // Taken now: a later reply may move lastRequest before the executor runs.
            final Packet target = lastRequest;
            if (current == null) {
                // Nothing is pending (timed out, or none sent): the reply is dropped.
            } else if (pack.isValid() && pack.getPackIndex() == current.getSequence()) {
                if(target!=null){
                    // Results go through the single-thread callbackExecutor, so handler code does
                    // not block the reading thread and runs in the order the replies arrived.
                    callbackExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                target.handlers.onSuccess(pack);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                if(target!=null){
                    callbackExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                target.handlers.onFailure(new Exception("Invalid data." + pack.toString()));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
            // Cleared after every 0x31 reply, matched or not, which releases the writer's wait
            // loop.
            currentRequest = null;
        } else if (currentRequest != null && pack.getCommand() == currentRequest.getType()) {
            // A reply whose command equals the pending request's type counts as its answer; the
            // same index check applies, and the result goes to that request's own handlers.
            final Packet current = currentRequest;
            if (pack.isValid() && pack.getPackIndex() == current.getSequence()) {
                if (current.handlers != null) {
                    callbackExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                current.handlers.onSuccess(pack);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                if (current.handlers != null) {
                    callbackExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                current.handlers.onFailure(new Exception("Invalid data." + pack.toString()));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
            // Cleared just as in the 0x31 branch, so the writer can send the next packet.
            currentRequest = null;
        } else if (pack.isValid()) {
            // ECG chunk. The payload is a 4-byte index followed by samples counted at 2 bytes
            // each. For example, a 20-byte payload has 16 data bytes and advances holterUploadIndex
            // by 8.
            if (pack.getCommand() == 3 && pack.getType() == 1) {
                Log.e(TAG,"-----------------------------------1");
                synchronized (pack) {
                    long index = 0;

                    byte[] payload = pack.getPayload();
                    // A payload under 4 bytes, or none at all when the length byte was 0, is
                    // dropped without touching the counter.
                    if (payload == null || payload.length < 4) {
                        return;
                    }
                    byte[] indexByte = new byte[4];
                    byte[] dataByte = new byte[payload.length-4];
                    System.arraycopy(payload, 0, indexByte, 0, 4);
                    System.arraycopy(payload, 4, dataByte, 0, payload.length-4);
                    try {
                        index = ByteUtils.bytesToLong(indexByte);
                        // Chunk 0 resets the buffer only while the shared counter is still 0. A
                        // chunk 0 that arrives mid-transfer keeps the earlier bytes and is then
                        // dropped by the index check.
                        if(index==0){
                            finished = false;
                            if(BleConstants.holterUploadIndex==0)
                                ecgBuffer =  new ByteArrayOutputStream();
                        }
                        Log.e(TAG," device index = " + index + "  local index = " + BleConstants.holterUploadIndex);
                        // 校验下标
                        long lastIndex = BleConstants.holterUploadIndex;
                        // Only the chunk that starts exactly at the local counter is accepted. For
                        // example, with the counter at 100, chunk 100 carrying 16 data bytes moves
                        // it to 108, and a resend of chunk 100 is then ignored.
                        if(index==BleConstants.holterUploadIndex.intValue()){
                            lastIndex += dataByte.length / 2;
                            BleConstants.holterUploadIndex = lastIndex;
                        }else{

                            return;
                        }

                    } catch (Exception e) {
                        // If the index cannot be parsed, the error is logged and the data is still
                        // buffered while the counter stays where it was.
                        Log.e(TAG,e.toString());
                        e.printStackTrace();
                    }
                    // Posted once per accepted chunk, before its bytes are appended.
                    EventBus.getDefault().post(new Chunk(41));
                    Log.e(TAG,"当前是心贴中的心电数据信息 = " + BleConstants.holterUploadIndex+"  " +
                            "total : "+ BleConstants.holterTotalDots + "  ecgid : " + BleConstants.holterEcgId + " " + EventTypeUtils.bytesToHexString(dataByte));
                    // 添加尾部
                    try {
                        ecgBuffer.write(dataByte);
                    } catch (OutOfMemoryError e) {
                        // An OutOfMemoryError deletes any saved file for holterEcgId but keeps the
                        // in-memory buffer and counter as they are.
                        Runtime.getRuntime().freeMemory();
                        e.printStackTrace();
                        // 删除文件
                        EcgFileUtil.deleteHolterEcgData(BleConstants.holterEcgId);
                    } catch (IOException e) {
                        Log.e(TAG,e.toString());
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The transfer is done once the counter in holterUploadIndex reaches the total
                    // held in holterTotalDots.
                    finished = BleConstants.holterTotalDots.intValue() <= BleConstants.holterUploadIndex.intValue();
                    Log.e("----------------", " isFinish = " + (BleConstants.holterTotalDots.intValue()==BleConstants.holterUploadIndex.intValue())+ " total : = " + BleConstants.holterTotalDots + " index = " + BleConstants.holterUploadIndex);
                    // Reaching or passing the total saves the whole buffer under holterEcgId,
                    // posts Chunk(70) and starts a new buffer; holterUploadIndex is not reset
                    // here.
                    if (finished) {
                        // 保存数据
                        byte[] byteData = ecgBuffer.toByteArray();
                        EcgFileUtil.saveHolterEcgData(BleConstants.holterEcgId, byteData);
                        EventBus.getDefault().post(new Chunk(70));
                        finished = false;
                        ecgBuffer = new ByteArrayOutputStream();
                    }
                }
            } else if (pack.getCommand() == 4 && pack.getType() == 1) {
                // Command 4 is answered by sending the local counter back in a StatusReport; the
                // index the device reported is only logged.
                Log.e(TAG,"-----------------------------------2");
                try {
                    long index = ByteUtils.bytesToLong(pack.getPayload());

                    // This queues through submitRequest on the reading thread, so it blocks while
                    // all 20 queue slots are full.
                    sendIndex(BleConstants.holterUploadIndex);

                    Log.e(TAG, " before device index = " + index + "  local index = " + BleConstants.holterUploadIndex);
                    Log.e(TAG, " device index = " + index + "  local index = " + BleConstants.holterUploadIndex);
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                    e.printStackTrace();
                }
            } else if (pack.getCommand() == 6 && pack.getType() == 1) { //读取的事件数据
                // Event chunks use the ECG index scheme and share holterUploadIndex, but they
                // count 4 bytes per step and always reset eventBuffer on chunk 0: 12 data bytes
                // advance the counter by 3.
                Log.e(TAG,"-----------------------------------3");
                long index = 0;
                byte[] payload = pack.getPayload();
                if (payload == null || payload.length < 4) {
                    return;
                }
                byte[] indexByte = new byte[4];
                byte[] dataByte = new byte[payload.length-4];
                System.arraycopy(payload, 0, indexByte, 0, 4);
                System.arraycopy(payload, 4, dataByte, 0, payload.length-4);
                try {
                    index = ByteUtils.bytesToLong(indexByte);
                    if(index==0){
                        finished = false;
                        eventBuffer =  new ByteArrayOutputStream();
                    }
                    Log.e(TAG," device index = " + index + "  local index = " + BleConstants.holterUploadIndex);
                    // 校验下标
                    long lastIndex = BleConstants.holterUploadIndex;
                    if(index==lastIndex){
                        lastIndex += dataByte.length / 4;
                        BleConstants.holterUploadIndex = lastIndex;
                    }else{
                        return;
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new Chunk(41));
                Log.e(TAG,"心贴事件数据上传请求命令 = " + BleConstants.holterUploadIndex+"  " +
                        "total : "+ BleConstants.holterTotalDots + "  ecgid : " + BleConstants.holterEcgId + " " + EventTypeUtils.bytesToHexString(dataByte));
                try {
                    eventBuffer.write(dataByte);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError throws away all events buffered so far.
                    Runtime.getRuntime().freeMemory();
                    e.printStackTrace();
                    eventBuffer = new ByteArrayOutputStream();
                    finished = false;
                } catch (IOException e) {
                    Log.e(TAG,e.toString());
                    e.printStackTrace();
                }
                
                // When the counter reaches the total, the buffered bytes are posted as Chunk(60)
                // and the buffer starts over.
                if (BleConstants.holterTotalDots.intValue() <= BleConstants.holterUploadIndex.intValue()) {
                    finished = true;
                }
                if(finished){
                    EventBus.getDefault().post(new Chunk(60,eventBuffer.toByteArray()));
                    finished = false;
                    eventBuffer = new ByteArrayOutputStream();
                }
            } else {
                // Other valid packets go to a copy of the listener list, so a listener may add or
                // remove listeners during its call; these run on the reading thread.
                Log.e(TAG,"-----------------------------------4");
                List<PacketListener<BleResponse>> listeners;
                synchronized (packetListeners) {
                    listeners = new ArrayList<>(packetListeners);
                }
                for (final PacketListener<BleResponse> listener : listeners) {
                    try {
                        listener.onPacket(characteristic.getUuid().toString(), pack);
                    } catch (Throwable t) {
                        Log.e(TAG,t.toString());
                        t.printStackTrace();
                    }
                }
            }
        } else {
            // Invalid packets that neither reply branch claimed fail every packet listener, on
            // callbackExecutor.
            Log.e(TAG, "Read Data Error : " + String.valueOf(pack.getPackIndex()));
            callbackExecutor.execute(new Runnable() {
                public void run() {
                    List<PacketListener<BleResponse>> listeners;
                    synchronized (packetListeners) {
                        listeners = new ArrayList<>(packetListeners);
                    }
                    for (final PacketListener<BleResponse> listener : listeners) {
                        try {
                            listener.onFailure(new Exception("Invalid data." + pack.toString()));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Only writes to writeUuid notify the callbacks. Any non-success status other than
     * GATT_FAILURE is ignored.
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Each successful write reports an empty array, not the value that was written.
        if (status == BluetoothGatt.GATT_SUCCESS && GattUuids.writeUuid.equals(characteristic.getUuid())) {
            for (final ResultCallback<byte[]> callback : writeCallbacks) {
                try {
                    Log.e(TAG, "write onCharacteristicWrite GATT_SUCCESS" + status);
                    callback.onSuccess(new byte[0]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (BluetoothGatt.GATT_FAILURE == status && GattUuids.writeUuid.equals(characteristic.getUuid())) {
            for (final ResultCallback<byte[]> callback : writeCallbacks) {
                try {
                    callback.onFailure(new Exception(characteristic.toString()));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    /**
     * Only swaps the handle that the writer thread reads for its next request; it does not start
     * that thread.
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    
    /**
     * Drops the request without calling callback when BleManager reports no connection. Otherwise
     * it stores callback on the packet and blocks while the queue is full; an interrupt during
     * that wait goes to callback.onFailure.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void submitRequest(Packet request, ResultCallback<BleResponse> callback) {
        if (BleManager.getInstance().isConnected()) {
            request.handlers = callback;
            try {
                enqueueRequest(request);
            } catch (InterruptedException e) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Skips the connection check and handler assignment done by submitRequest; put blocks until
     * one of the 20 slots is free.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void enqueueRequest(Packet request) throws InterruptedException {
        requestQueue.put(request);

    }
    
    /**
     * Same as submitRequest.
     */
    public void sendRequest(Packet pac,ResultCallback<BleResponse> callback){
        submitRequest(pac,callback);
    }

    /**
     * Packs the low 32 bits of index big-endian, so 300 (0x12C) becomes 00 00 01 2C. The request
     * goes through BleManager's bleDevice, which need not be this instance, and has no callback.
     */
    public void sendIndex(long index){
        byte[] bys= new byte[4];
        for(int i = 0;4>i;i++){
          int offset = (bys.length-1-i)*8;
          bys[i] = (byte) ((index>>offset)&0xFF);
        }
        // 发送命令
        CommonPackets.StatusReport cmd = new CommonPackets.StatusReport(bys);
        BleManager.getInstance().bleDevice.submitRequest(cmd, null);
    }
}

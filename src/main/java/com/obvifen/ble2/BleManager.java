/*
 * Owns the phone's Bluetooth LE link to the patch: scanning, connecting, service discovery, a
 * once-a-second watchdog that reads the battery and reconnects, a chain of device-info reads that
 * is saved locally and uploaded, holter and offline-data queries, and two firmware update paths.
 * One shared gattCallback sends notifications and write results to the current bleDevice and
 * drives its status, and onServicesReady wires the characteristics before listeners hear that the
 * link is up. Mutable state (mtu, batteryFailures, pollCounter, patchModel/patchRecord, the OAD
 * header fields, static servicesReady and BleConstants flags) is read and written from GATT
 * callback threads, the Timer thread and short-lived threads, with no locking. A second
 * connection, standGatt, serves the charging stand, with its own callback and write path.
 */
package com.obvifen.ble2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.ble.ecg.EcgMeasureController;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.firmware.FirmwareImageLoader;
import com.obvifen.frame.BleCallback;
import com.obvifen.frame.BleCommand;
import com.obvifen.frame.BleResult;
import com.obvifen.ble.command.CommonPackets;
import com.obvifen.ble.command.SecurePackets;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.ble.BleConstants;
import com.obvifen.data.Chunk;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpResultCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IllegalFormatCodePointException;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.BytesReader;

public class BleManager{
    private static final String TAG = "BleManagement";
    private static final long SCAN_TIMEOUT_MS = 3000L;
    /**
     * Indexed by a 4-bit nibble (0–15), so each entry is the uppercase hex digit for that value.
     */
    static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    // globally usable flag if services have been discovered.
    public static boolean servicesReady = false;

    /**
     * Passed to LogUtil.logEvent as the event's class by the ContinueTest* callbacks.
     */
    Class ownerClass = getClass();
    /**
     * Set by startScan and cleared only by stopScan; while true, further startScan calls return at
     * once.
     */
    public boolean scanning;
    /**
     * Created lazily in getInstance.
     */
    private static BleManager instance;
    /**
     * Cleared at each startScan, seeded with the saved device if one exists, then appended to on
     * every matching scan result, duplicates included.
     */
    List<BleDevice> scanResults = new ArrayList<>();
    int scanRound = 1;
    /**
     * startScan and scanAndConnect fetch the adapter again because the scanner obtained in
     * initBluetooth is null if Bluetooth was off at that time.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private  final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 当前连接的手环
     */
    public BleDevice bleDevice;
    /**
     * The main patch connection. connectDevice and connectByAddress replace it, disconnect closes
     * it, and onConnectionChanged hands it to bleDevice.
     */
    private BluetoothGatt gatt; //连接手环返回的
    /**
     * pollTimer and pollTask are created together by startPolling and cancelled together by
     * stopPolling.
     */
    Timer pollTimer;
    ConnectionWatchdog pollTask;
    /**
     * Holds the last characteristic, in discovery order, whose properties are exactly
     * PROPERTY_NOTIFY; onServicesReady enables notifications on it.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;//监视返回的数据
    private BluetoothManager bluetoothManager;
    /**
     * Starts at 3 so getPayloadSize() is 0 until onMtuChanged reports a negotiated value.
     * disconnect sets it back to 3, and several methods test for payload 0 to decide whether to
     * request an MTU.
     */
    private int mtu = 3;

    /**
     * readDeviceInfo creates both objects and the read chain fills them. saveDeviceInfo consumes
     * them and sets patchRecord to null, so each save must follow a fresh readDeviceInfo.
     */
    FitpatchModel patchModel;
    DBFitPatch patchRecord;

    /**
     * Shared by connectDevice and connectByAddress. Its methods run on Bluetooth binder threads
     * and assume bleDevice already exists, which onConnectionChanged ensures on the first state
     * change.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            bleDevice.onCharacteristicRead(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            bleDevice.onCharacteristicWrite(characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            onConnectionChanged(gatt, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.e("onMtuChanged", " -------------- onMtuChanged");
            // 23 is the default ATT MTU. A larger grant marks the device as new-version: for
            // example mtu 255 gives payload 252 and sets the flag, while 23 gives payload 20 and
            // clears it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("BleService", " -------------- onMtuChanged success MTU = " + mtu);
                setMtuValue(mtu);
                if (mtu > 23) {
                    DeviceUtils.setBleNewVersion(BaseApplication.getInstance(), true);
                } else {
                    DeviceUtils.setBleNewVersion(BaseApplication.getInstance(), false);
                }
            } else {
                Log.e("BleService", "-------------- onMtuChanged fail ");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "device1 onServicesDiscovered");
            // The name comes from the saved preference, not from the device, and the address comes
            // from the connected device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothDevice device = gatt.getDevice();
                bleDevice.name = DeviceUtils.getBleName(BaseApplication.getInstance());
                bleDevice.address = device.getAddress();
                onServicesReady(gatt);
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Each construction calls initBluetooth, which starts its own watchdog timer, so code should
     * use getInstance to avoid running two timers.
     */
    public BleManager(){
        initBluetooth();
    }

    /**
     * Double-checked creation: only the first caller that sees null under the class lock builds
     * the instance.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化蓝牙管理
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initBluetooth(){
        // Assumes the device has a Bluetooth adapter. getBluetoothLeScanner returns null while
        // Bluetooth is off, and the watchdog starts here, so it runs from the first getInstance
        // call.
        bluetoothManager = (BluetoothManager) BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        startPolling();
    }

    /**
     * 连接手环
     * @param device  BluetoothDevice
     */
    private void connectDevice(BluetoothDevice device){
        // Closes any previous connection first so that only one client is registered. autoConnect
        // is false, so the platform makes a single direct attempt.
        if(gatt != null){
            gatt.close();
            gatt = null;
        }
        gatt = device.connectGatt(BaseApplication.getInstance(), false, gattCallback);
    }

    /**
     * 服务发现后初始化特征值，找不到所需特征值则断开连接
     * @param gatt BluetoothGatt
     */
    private void onServicesReady(BluetoothGatt gatt) {
        // Order matters. The link is dropped unless a write or notify characteristic was found and
        // a notify characteristic exists. Notifications are then enabled, listeners are told, and
        // only at the end is servicesReady set, which requestHolterData checks before sending.
        boolean found = discoverCharacteristics(gatt.getServices());
        if (!found || notifyCharacteristic == null) {
            disconnect();
            return;
        }
        setNotification(notifyCharacteristic, true);
        Log.e(TAG,  "onServicesDiscovered");
        // Each listener runs in its own try block, so one throwing listener does not stop the
        // rest.
        for (ConnectionListener listener : bleDevice.connectionListeners) {
            try {
                listener.onConnected();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        servicesReady=true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean discoverCharacteristics(List<BluetoothGattService> services) {
        boolean found = false;
        if (services == null) {
            return false;
        }
        for (BluetoothGattService service : services) {
            if (GattUuids.describeUuid(service.getUuid().toString(), null) != null) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().equals(GattUuids.writeUuid)) {
                        bleDevice.defaultCharacteristic = characteristic;
                        found = true;
                    } else if (characteristic.getUuid().toString().equals(GattUuids.oadImgIdentifyUuid)) {
                        bleDevice.oadImageIdentifyCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(GattUuids.oadImgBlockUuid)) {
                        bleDevice.oadImageBlockCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(GattUuids.oadImgStatusUuid)
                            || characteristic.getUuid().toString().equals(GattUuids.oadImgStatus1Uuid)) {
                        bleDevice.oadControlCharacteristic = characteristic;
                    }
                    // 仅支持notify的特征值
                    if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        notifyCharacteristic = characteristic;
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    //解析包长度
    public void parseBlockSize(byte[] value) {
        if (value[0] != 1) {
            return;
        }

		//Get the total size available for a Block
		blockSize = ByteUtils.buildUint16(value[2], value[1]);
        Log.d(TAG, "Block Size is : " + blockSize);

    }

    //解析固件头部
    public boolean parseFirmwareHeader() {

        if (firmwareData == null)
            return false;

        // Get the "Image Header" of the binary.
        System.arraycopy(firmwareData, 0, header, 0, header.length);

        // Copy the different fields of the header.
        imageUid = ByteUtils.buildUint32(firmwareData[11], firmwareData[10], firmwareData[9], firmwareData[8]);

        imageType = firmwareData[12];
        imageVersion = firmwareData[13];

        imageLength = ByteUtils.buildUint16(firmwareData[15], firmwareData[14]);

        System.arraycopy(firmwareData, 16, imageFlags, 0, imageFlags.length);

        imageOffset = ByteUtils.buildUint32(firmwareData[23], firmwareData[22], firmwareData[21], firmwareData[20]);

        imageTimestamp = ByteUtils.buildUint32(firmwareData[27], firmwareData[26], firmwareData[25], firmwareData[24]);

        imageCrc = ByteUtils.buildUint32(firmwareData[31], firmwareData[30], firmwareData[29], firmwareData[28]);

        System.arraycopy(firmwareData, 32, imageSecurity, 0, imageSecurity.length);

        imageSize = ByteUtils.buildUint32(firmwareData[39], firmwareData[38], firmwareData[37], firmwareData[36]);

        imageSlot = ByteUtils.buildUint16(firmwareData[41], firmwareData[40]);

        imageReserved = ByteUtils.buildUint16(firmwareData[43], firmwareData[42]);

        return true;
    }

    //申请内存
    public void allocateBuffers() {
        header = new byte[8];
        imageFlags = new byte[4];
        imageSecurity = new byte[4];
        parseFirmwareHeader();
    }

    //发送固件包
    public void sendBlock(long value) {
        if (firmwareData == null || value < 0 || value > totalBlocks) {
            Log.e(TAG, "Invalid block index: " + value);
            return;
        }
        int progress = 0;
        int blockPayloadSize = blockSize - 4;
        long payloadIndex = value * blockPayloadSize;

        // Adjust block size if its the last block.
        if (firmwareData.length - payloadIndex < blockPayloadSize) {
            blockPayloadSize = firmwareData.length - (int) value * blockPayloadSize;
        }

        // When the index equals totalBlocks there is no data left. Finish is written on another
        // thread and success is reported at once, without waiting for any device reply.
        if (value == totalBlocks) { //Last Block . Send Firmware Control Finish command.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFinish();
                }
            }).start();
            if (updateCallback!= null) {
                updateCallback.onProgress(100);
                updateCallback.onSuccess();
            }
        } else {
            // 前4个字节为块号
            byte[] block = new byte[blockPayloadSize + 4];
            for (int i = 0; i < 4; i++) {
                block[i] = ByteUtils.getByte(value, i);
            }
            System.arraycopy(firmwareData, (int) payloadIndex, block, 4, blockPayloadSize);
            // Writes straight to gatt and bypasses bleDevice's request queue. A write started
            // while another GATT operation is pending is rejected by the platform.
            bleDevice.oadImageBlockCharacteristic.setValue(block);
            gatt.writeCharacteristic(bleDevice.oadImageBlockCharacteristic);

            if (updateCallback != null) {
                // Example: block 2 of 5 reports 40.
                float pro = value/ (float)totalBlocks *100;
                progress = (int) pro;
                updateCallback.onProgress(progress);
            }
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked while the identify packet is built and
     * written.
     */
    public void sendHeader(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] packet = buildHeader();
                Log.e(TAG,  "sendHeaderToDevice --------- "+ EventTypeUtils.toHexString(packet));
                bleDevice.oadImageIdentifyCharacteristic.setValue(packet);
                gatt.writeCharacteristic(bleDevice.oadImageIdentifyCharacteristic);
            }
        } ).start();

    }

    //构建固件头部数据包
    public byte[] buildHeader() {
        allocateBuffers();
        byte[] payload = new byte[22];
        int index = 0;
        System.arraycopy(header, 0, payload, index, header.length);
        index += header.length;
        payload[index++] = imageType;
        payload[index++] = imageVersion;
        System.arraycopy(imageFlags, 0, payload, index, imageFlags.length);
        index += imageFlags.length;
        for (int i = 0; i < 4; i++) {
            payload[index++] = ByteUtils.getByte(imageTimestamp, i);
        }
        System.arraycopy(imageSecurity, 0, payload, index, imageSecurity.length);
        index += imageSecurity.length;

        return payload;
    }

    //发送完毕
    public void sendFinish() {
        byte[] payload = new byte[1];
        payload[0] = 4;
        bleDevice.oadControlCharacteristic.setValue(payload);
        gatt.writeCharacteristic(bleDevice.oadControlCharacteristic);
    }

    //计算总块数并发送OAD控制指令
    public void startOadTransfer(byte type) {
        int blocks = firmwareData.length / (blockSize - 4);
        totalBlocks = blocks;
        int remainder = firmwareData.length - ((blockSize - 4) * blocks);
        if (remainder > 0) { //Add +1 if there are leftover bytes in the last block.
            totalBlocks++;
        }
        byte[] payload = new byte[1];
        payload[0] = type;
        bleDevice.oadControlCharacteristic.setValue(payload);
        gatt.writeCharacteristic(bleDevice.oadControlCharacteristic);
    }

    //解析接受到的数据包
    public void onDataReceived(byte[] value, BluetoothGattCharacteristic characteristic) {
        Log.e("sendOADData-----",EventTypeUtils.toHexString(value));
        Log.d(TAG, "Characteristic: " + characteristic.getUuid().toString() + " Value: " + ByteUtils.toHex(characteristic.getValue()));
        if (characteristic.getUuid().toString().equalsIgnoreCase(GattUuids.oadImgStatus1Uuid)) {
            handleControlResponse(characteristic.getValue());
        }

    }

    //处理OAD控制点的返回
    private void handleControlResponse(byte[] value){
        switch (value[0]){
            case 1:
                parseBlockSize(value);
                break;
            case 16:
                deviceId = new byte[4];
                for(int i=0;i < 4;i++){
                    deviceId[i] = value[i+1];
                }
                Log.d(TAG, "Device ID: " + ByteUtils.toIdString(deviceId));
                break;
            case 18:
                if(value[1] == 0x00 && value.length >= 6){
                    // Sending on a new thread returns the callback thread to the platform quickly,
                    // so the write result and the next request can arrive.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long value_le = ByteUtils.buildUint32(value[5], value[4], value[3], value[2]);
                            sendBlock(value_le);
                        }
                    }, "OAD Block Send Thread").start();

                } else if (value[1] == 0x0E) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendFinish();
                        }
                    }).start();
                    if(updateCallback!=null) {
                        updateCallback.onProgress(100);
                        updateCallback.onSuccess();
                    }
                }
                break;
            case 3:
                break;
            case 4:
                // 状态字节被读取但不处理
                byte status = value[1];
                break;
            default:
                Log.d(TAG, "Unknown Control Point Response: " + ByteUtils.toHex(value));
                break;
        }
    }



    //固件升级回调
    private FirmwareUpdateCallback updateCallback;

    /**
     * 固件升级，包含升级进度条数据获取
     * @param
     */
    public void updateFirmware(final FirmwareUpdateCallback callback) {
        Log.e(TAG,"-----------------------------updateFirmware   curMTU =  "+getInstance().getPayloadSize());
        if(BleConstants.isOadInProgress) {
            DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
            if (dbFitPatch != null) {
                if (dbFitPatch.model.contains("V1.1")) {
                    // A payload of 0 means no MTU has been negotiated, so a larger one is
                    // requested and the caller is told to retry once onMtuChanged has run.
                    if (getInstance().getPayloadSize() == 0) {
                        getInstance().requestMtu(255);
                        callback.onError(1001);
                        return;
                    }
                }
            }
        }
        // A payload above 20 means mtu is above 23.
        if(getInstance().getPayloadSize()> 20) {
            // While this flag is set, the watchdog skips battery reads so they do not mix with the
            // transfer.
            BleConstants.isFirmwareUpdating = true;
            updateCallback = callback;
            try {
                FirmwareImageLoader loader = new FirmwareImageLoader();
                String filePath = Environment.getExternalStorageDirectory() + "/PatchData";
                File file = new File(filePath, BleConstants.oadFirmwareFile);
                FileInputStream fileInputStream = new FileInputStream(file);
                // available() is used as the file length to size the buffer before a single read.
                firmwareData = new byte[fileInputStream.available()];
                int readCount = fileInputStream.read(firmwareData);
                fileInputStream.close();
                if (firmwareData == null) {
                    if (updateCallback != null) {
                        updateCallback.onError(0);
                    }
                } else {
                    // Android allows one outstanding GATT operation per connection, so the
                    // descriptor writes and control writes are spaced by sleeps instead of being
                    // issued back to back.
                    Thread.sleep(500);
                    setNotification(bleDevice.oadImageBlockCharacteristic, true);

                    Thread.sleep(500);
                    setNotification(bleDevice.oadImageIdentifyCharacteristic, true);

                    Thread.sleep(500);
                    setNotification(bleDevice.oadControlCharacteristic, true);

                    Thread.sleep(1000);
                    // The device's replies to control 1 (first byte 1, block size) and 16 (device
                    // id) reach handleControlResponse before the header and the start command (3)
                    // are sent. After that the device drives the transfer with code-18 block
                    // requests.
                    startOadTransfer((byte) 1); //Step 1
                    Thread.sleep(1000);
                    startOadTransfer((byte) 16); //Step 2
                    Thread.sleep(1000);
                    sendHeader(); //Step 3, send header to device.
                    Thread.sleep(1000);
                    startOadTransfer((byte) 3);  //Step 4.
                }
            } catch (Exception e) {
                e.printStackTrace();
                BleConstants.isFirmwareUpdating = false;
                callback.onError(0);
            }
        }else{
            // This path leaves isFirmwareUpdating false, so the watchdog keeps reading the battery
            // during the chunked transfer.
            BleConstants.isFirmwareUpdating = false;
            try {
                FirmwareImageLoader firmwareImageLoader = new FirmwareImageLoader();
                String filePath = Environment.getExternalStorageDirectory() + "/PatchData";
                File file = new File(filePath, BleConstants.fitPatchFirmwareFile);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] bytes;
                try {
                    bytes = new byte[fileInputStream.available()];
                    int readCount = fileInputStream.read(bytes);
                } finally {
                    fileInputStream.close();
                }
                final byte[] firewareImage = firmwareImageLoader.decode(bytes);
                if (firewareImage == null) {
                    callback.onError(0);
                    return;
                }
                Thread.sleep(500);
                setNotification(bleDevice.oadImageBlockCharacteristic, true);

                Thread.sleep(500);
                setNotification(bleDevice.oadImageIdentifyCharacteristic, true);

                Thread.sleep(500);
                setNotification(bleDevice.oadControlCharacteristic, true);
                Thread.sleep(1000);
                // 8-byte descriptor: checksum, data length and version each as low byte then high
                // byte, followed by the low bytes of magic and reserved.
                byte[] data = new byte[8];
                int index = 0;
                data[index++] = (byte) firmwareImageLoader.header.checksum;
                data[index++] = (byte) (firmwareImageLoader.header.checksum >> 8);

                data[index++] = (byte) firmwareImageLoader.header.dataLength;
                data[index++] = (byte) (firmwareImageLoader.header.dataLength >> 8);

                data[index++] = (byte) firmwareImageLoader.header.version;
                data[index++] = (byte) (firmwareImageLoader.header.version >> 8);

                data[index++] = (byte) firmwareImageLoader.header.magic;
                data[index++] = (byte) firmwareImageLoader.header.reserved;

                // Reused for every chunk: 2-byte big-endian chunk index followed by 12 image
                // bytes.
                byte[] sendBuffer = new byte[14];
                bleDevice.sendRequest(new SecurePackets.SecureAck(data), new ResultCallback<BleResponse>() {
                    @Override
                    public void onSuccess(BleResponse response) {
                        final byte[] data = response.getPayload();
                        int state = 0;
                        // Command 0 gives state 0, which falls to the default case and sends chunk
                        // 0.
                        if (response.getCommand() == 0) {
                            state = 0;
                        } else {
                            // State is big-endian from payload bytes 0–1. For example, 00 05 gives
                            // 5, which sends image bytes 60–71.
                            state = (data[1] & 0xFF) + ((data[0] & 0xFF) << 8);
                        }
                        switch (state) {
                            case 0xFFFF:
                                callback.onSuccess();
                                break;
                            case 0xFFFE:
                                callback.onError(2);
                                break;
                            case 0xFFFD:
                                callback.onError(2);
                                break;
                            default:
                                // 设备请求的块号，每块12字节
                                if (state * 12 + 12 > firewareImage.length) {
                                    Log.e(TAG, "Invalid block index: " + state);
                                    break;
                                }
                                try {
                                    sendBuffer[0] = (byte) (state >> 8);
                                    sendBuffer[1] = (byte) state;
                                    System.arraycopy(firewareImage, state * 12, sendBuffer, 2, 12);
                                    bleDevice.enqueueRequest(new SecurePackets.SecureData(sendBuffer));

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (firmwareImageLoader.header != null && firmwareImageLoader.header.dataLength > 0) {
                                    Log.e("oooooooooooooooo","state = "+state+" mFirewareUpdata.mMetaData.len = "+firmwareImageLoader.header.dataLength);
                                    // Example: dataLength 360 gives a divisor of 120, so state 59
                                    // reports (60·100)/120 = 50.
                                    int progress = ((state + 1) * 100) / (firmwareImageLoader.header.dataLength / 3);
                                    callback.onProgress(progress);
                                }
                                break;
                        }
                        Log.e("AskOADImage onSuccess ", EventTypeUtils.toHexString(response.getPayload()));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        String message = t.getMessage();
                        LogUtil.logEvent(FitPatchService.class, null, "update firmware", "fail because of: " + message);
                        Log.e("AskOADImage onFailure ", t.toString());
                        callback.onError(1);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(0);
            }
        }
    }

    /**
     * Cancels and nulls both objects so startPolling builds new ones. A cancelled Timer or
     * TimerTask cannot be scheduled again, and Timer.schedule throws for a task that is already
     * scheduled, so startPolling must not run twice without this in between.
     */
    public void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }


    /**
     * Runs on the Timer thread every 1000 ms. The counter makes the body run every pollInterval
     * ticks: after a run it is reset to 0 and incremented to 1, so with interval 2 the next run
     * comes at counter 2 (two ticks later) and with interval 5 at counter 5.
     */
    class ConnectionWatchdog extends TimerTask {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            //如果正在做心电测量保持5秒轮询一次，
            if (EcgMeasureManager.getInstance().isRecording() && isConnected()) {
                pollInterval = 5;
            } else {
                pollInterval = 2;
            }
            if(pollCounter % pollInterval == 0) {
                if(bleDevice != null)
                    Log.e(TAG,"currentBleDevice = "+bleDevice.status +" curMTU = "+getPayloadSize()+" isNew = "+ DeviceUtils.isBleNewVersion(BaseApplication.getInstance()));
                // Battery reads are skipped during a firmware update, and during a holter transfer
                // (flag set and holterTotalDots non-zero) while connected or with no bleDevice. A
                // skip resets batteryFailures to 0, so no reconnect follows from missed reads.
                boolean isReadBattery = true;
                if(BleConstants.isOadInProgress && BleConstants.holterTotalDots.intValue() != 0){
                    if(bleDevice == null || bleDevice.status == BleState.CONNECTED){
                        isReadBattery = false;
                    }else{
                        isReadBattery = true;
                    }
                }
                if(BleConstants.isFirmwareUpdating)
                    isReadBattery = false;
                if(isReadBattery)
                {
                    readBattery();
                }

                else
                    batteryFailures = 0;

                // readBattery counts each attempt before sending and a reply resets the count, so
                // four attempts in a row with no reply trigger a reconnect. During a holter
                // transfer that reconnect happens only if the device is not marked connected.
                boolean needReconnect = batteryFailures >= 4;

                if (BleConstants.isOadInProgress) {
                    if (batteryFailures >= 4 && BleConstants.holterTotalDots.intValue() != 0){
                        if(bleDevice == null || bleDevice.status == BleState.CONNECTED){
                            needReconnect = false;
                        }else{
                            needReconnect = true;
                        }
                    }
                }
                //连接计数达到4时重置计数并重连
                if(BleConstants.holterTotalDots.intValue() != 0 && BleConstants.holterRetryCount == 4 ){
                    if(isConnected()){
                        BleConstants.holterRetryCount = 0;
                        needReconnect = true;
                    }
                }

                // A reconnect marks the device disconnected, broadcasts the change, and clears
                // infoUpdated so the next successful battery read reloads device info. It then
                // connects by the saved address if Bluetooth is on and an address exists.
                if (needReconnect) {
                    Log.e(TAG, "连续" + batteryFailures + "次获取电量失败 mtu");
                    batteryFailures = 0;
                    if (bleDevice != null)
                     bleDevice.status = BleState.DISCONNECTED;
                    servicesReady = false;
                    broadcastConnectState();
                    infoUpdated = false;
                    String address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
                    if (getInstance().isBluetoothEnabled()) {
                        if (!TextUtils.isEmpty(address)) {
                            Log.d(TAG, "重连设备 " + address);
                            connectByAddress(address);
                        } else {
                            Log.d(TAG, "Connected ble auto,but address is invalid");
                        }
                    } else {
                        Log.d(TAG, "Connected ble auto,but mobile bluetooth is disable");
                    }
                }
                // Resetting to 0 before the increment below leaves the counter at 1 after each
                // run.
                pollCounter = 0;
            }
            pollCounter++;
        }
    }

    //公共返回数据事件
    private ConnectionListener connectionListener = new ConnectionListener(){

        @Override
        public void onConnected() {
            bleDevice.status = BleState.CONNECTED;
            BleConstants.holterRetryCount = 0;
            Log.e(TAG,"bleName----"+bleDevice.name);
        }

        @Override
        public void onServicesDiscovered() {

        }

        @Override
        public void onDisconnected() {
            bleDevice.status = BleState.DISCONNECTED;
            servicesReady = false;
        }
    };

    /**
     * 处理连接状态变化
     *
     * @param gatt
     * @param newState
     */
    private void onConnectionChanged(BluetoothGatt gatt, int newState) {
        if(bleDevice != null){
            if(bleDevice.status == (newState == BluetoothProfile.STATE_CONNECTED ? BleState.CONNECTED : BleState.DISCONNECTED))
                return;
        }
        if(bleDevice == null) {
            bleDevice = new BleDevice(this.gatt);
            bleDevice.addConnectionListener(connectionListener);
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(TAG, "device1"+" onConnectionStateChange  success");
            bleDevice.setGatt(this.gatt);
            bleDevice.status = BleState.CONNECTED;
            BleConstants.holterRetryCount = 0;
            gatt.discoverServices();

        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(TAG, "device1"+" onConnectionStateChange    fail");
            bleDevice.status = BleState.DISCONNECTED;
            servicesReady = false;
            gatt.close();
            for (ConnectionListener listener : bleDevice.connectionListeners) {
                try {
                    listener.onDisconnected();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        broadcastConnectState();
    }

    /**
     * 断开当前连接
     */
    public void disconnect() {
        if(bleDevice != null){
            bleDevice.status = BleState.DISCONNECTING;
            servicesReady = false;
            bleDevice.requestQueue.clear();
            bleDevice.writeCallbacks.clear();
            bleDevice.connectionListeners.clear();
            bleDevice.packetListeners.clear();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (standGatt != null) {
            standGatt.disconnect();
            standGatt.close();
            standGatt = null;
        }
        isConnected = false;
        Log.e(TAG, " mtu change BleManagement disconnectBle");
        setMtuValue(3);
        infoUpdated = false;
        BaseApplication.getInstance().setBattery(-10);
        DeviceUtils.setBleNewVersion(BaseApplication.getInstance(),false);
    }



    /**
     * Subtracts the 3-byte ATT header: mtu 23 gives 20, 255 gives 252, and the starting value of 3
     * gives 0.
     */
    public int getPayloadSize(){
        return  (mtu-3);
    }

    //打开/关闭监听
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null) {
            Log.e("BleManagement", "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.cccdUuidText));
        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(descriptor);
    }

    //查询工作模式
    public void checkWorkMode() {
       bleDevice.sendRequest(new LogPackets.EmptyType4(), new ResultCallback<BleResponse>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(BleResponse response) {
                byte[] value = response.getPayload();
                BytesReader reader = new BytesReader(value);
                int models = 0xFF & reader.readByte();
                Log.i(TAG,"WorkMode="+models);
                if(models==2){
                    patchModel.highPassFilterValue = (byte) 1;
                    patchRecord.setEcgFilterStrength((byte) 1);
                    saveDeviceInfo();
                }else{
                    setEcgFilter();
                }
            }
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onFailure(Throwable e) {
                setEcgFilter();
            }
        });
    }

    /**
     * Runs on the Timer thread and sleeps 100 ms first. The failure count goes up before the
     * request, so a request that never gets a reply still counts. Payload byte 0 is the battery
     * level, and −10 is stored and broadcast whenever there is no connection.
     */
    private void readBattery() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        batteryFailures++;
        if(bleDevice!=null && isConnected()) {
          bleDevice.sendRequest(new LogPackets.Type9(), new ResultCallback<BleResponse>() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onSuccess(BleResponse response) {
                    bleDevice.status = BleState.CONNECTED;
                    battery = response.getPayload()[0];
                    Log.e(TAG,"获取电量成功，设备电量--"+battery+",updateInfo = "+infoUpdated);
                    // Only the first successful read per connection starts the chain
                    // readDeviceInfo → readHardwareModel → readFirmwareVersion → readEcgParams →
                    // checkWorkMode → saveDeviceInfo. Any failing step only logs, and infoUpdated
                    // stays true until a reconnect or disconnect clears it.
                    if (!infoUpdated) {
                        LogUtil.logEvent(BleManager.class, null, "Battery Readable", "");
                        readDeviceInfo();
                        infoUpdated = true;
                       Log.d(TAG, "Send broadcastConnectStateChange");
                        Intent intentm = new Intent("com.cunw.bleDevice.connectedState");
                        intentm.putExtra("Flag", 1);
                        BaseApplication.getInstance().sendBroadcast(intentm);

                        // When a recording is running in work mode 1, the device is given its pace
                        // and mode settings again after the reconnect.
                        if(EcgMeasureManager.getInstance().isRecording()){
                            if (EcgMeasureManager.getInstance().activeDevice.getWorkMode() == 1)//Continue Mode  Recording
                            {
                                sendPaceMode();
                            }
                        }
                    }
                    batteryFailures = 0;
                    broadcastBattery();
                    BaseApplication.getInstance().setBattery(battery);
                    if (getPayloadSize() == 0) {
                        BleConstants.isOadInProgress.booleanValue();
                    }
                }
                @Override
                public void onFailure(Throwable e) {
                    Log.e(TAG,"获取电量失败"+batteryFailures+"次");
                    if(bleDevice == null || !isConnected()){
                        battery = -10 ;
                        BaseApplication.getInstance().setBattery(battery);
                        broadcastBattery();
                    }
                }
            });
        }else{
            if(bleDevice == null || !isConnected()){
                battery = -10 ;
                BaseApplication.getInstance().setBattery(battery);
                broadcastBattery();
            }
        }
    }
    //向设备发送Pace及工作模式指令
    public void sendPaceMode() {
        byte[] data = new byte[1];
        if(BaseApplication.getInstance().getUserModel().isPaceMaker){
           data[0] =  0x01;
        }else{
           data[0] = 0x00;
        }
        byte[] workMode = new byte[1];
        workMode[0] = 0x00;
        byte[] power = new byte[1];
        power[0] = 0x01;
        int testId = EcgMeasureManager.getInstance().activeDevice.currentRecord.id;
        bleDevice.sendRequest(new CommonPackets.DataRequest(data), new ContinueTestPaceCallback(this, workMode, power, testId));
    }

    /**
     * Payload: byte 0 pace state, bytes 1–2 a big-endian divisor, byte 3 a shift, bytes 4–5 the
     * big-endian sample rate. Example: shift 3 and divisor 4 give (2<<3)/4 = 4 for resolution, and
     * 01 F4 gives a rate of 500. On success the chain continues to checkWorkMode.
     */
    private void readEcgParams() {
        bleDevice.sendRequest(new CommonPackets.SyncEmpty(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                BytesReader reader = new BytesReader(response.getPayload());
                byte[] data = reader.readBytes(0, reader.getBytesLenght());
                byte paceState = data[0];
                int ecgResolution = (2<<data[3])/(((data[1]&0xff) << 8) + (data[2]&0xff));
                int ecgFrequency = ((data[4]&0xff) << 8) + (data[5]&0xff);
                Log.e("    onSuccess    ", paceState+" " +ecgResolution+" "+ecgFrequency+" ");
                patchRecord.setEcgPACEState((int) paceState);
                patchRecord.setEcgResolution(ecgResolution);
                patchRecord.setEcgSampeRate(ecgFrequency);
                checkWorkMode();
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.logEvent(getClass(), null, "GetEcgPara", "fail because of: " + e.getMessage());
                Log.e("    onFailure    ", " GetEcgPara");
            }
        });
    }


    /**
     * Zero bytes are dropped and each other byte becomes one character, so 'V','1',0 gives "V1".
     * On success the chain continues to readEcgParams.
     */
    private void readFirmwareVersion() {
        bleDevice.sendRequest(new LogPackets.EmptyType3(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                BytesReader reader = new BytesReader(response.getPayload());
                byte[] data = reader.readBytes(0, reader.getBytesLenght());
                StringBuilder record = new StringBuilder();
                for (byte b : data) {
                    if (b != 0) record.append(String.format("%c", b));
                }
                patchModel.firmwareVersion = record.toString();
                patchModel.name = bleDevice.name;
                patchRecord.setFirmwareVersion(record.toString());
                Log.e("    onSuccess    ", record.toString());
                readEcgParams();
            }

            @Override
            public void onFailure(Throwable e) {
                String message = e.toString();
                Log.e("    onFailure    ", " SysGetFirewareNumber");
                LogUtil.logEvent(getClass(), null, "SysGetFirewareNumber", "fail because of: " + e.getMessage());
            }
        });
    }

    //设备电量
    private int battery;

    /**
     * readDeviceInfo replaces this with the device's serial. Until then the suffix is the creation
     * time in ms modulo 100 (0–99).
     */
    public String serialNumber = "123456AB" + (new Date().getTime() % 100);

    /**
     * 记录手环与手机的连接状态，如果手机连接手环  此状态为1 未连接为 0  正在断开连接为 2
     */
    public class BleState {
        public static final int DISCONNECTED = 0;     //断开
        public static final int CONNECTED = 1;//连接
        public static final int DISCONNECTING = 2;//正在断开
    }

    /**
     * Counts battery attempts since the last reply; 4 triggers a reconnect in the watchdog.
     */
    private int batteryFailures = 0; //读取电量失败次数

    /**
     * Ensures the device-info chain starts once per connection.
     */
    public boolean infoUpdated = false;

    /**
     * Recomputed on every tick: 5 while an ECG recording is running on a connected device,
     * otherwise 2.
     */
    public int pollInterval = 2;

    private int pollCounter = 0;// poll counter

    // ota升级
    // Variables used to populate the image header.
    public byte[] header;
    /**
     * These fields are set by parseFirmwareHeader, and buildHeader sends a subset of them.
     */
    public long imageUid;// 4  固件唯一标识
    public byte imageType;// 1 固件类型
    public byte imageVersion; // 1 固件版本号
    public int imageLength;// 2 img大小
    public byte[] imageFlags; // 4
    public long imageOffset;//4
    public long imageTimestamp; // 4
    public long imageCrc;// 4
    public byte[] imageSecurity;//4
    //second row
    public long imageSize; // 4 大小
    public int imageSlot;// 2
    public int imageReserved;// 2
    //img 数据
    int blockSize; // 设备返回的块大小
    /**
     * Number of data blocks. sendBlock treats an index equal to it as the end of the image.
     */
    private int totalBlocks = 0;
    private final int writeHeaderSize = 4;
    private final int blockHeaderSize = 4; // 数据块会发送的块号的大小
    /**
     * The whole OAD image read from external storage; its first 44 bytes hold the header.
     */
    byte[] firmwareData;     //固件本地数据
    /**
     * Set from the 4 bytes after code 16 in a control reply.
     */
    byte[] deviceId;

    /**
     * Progress runs from 0 to 100; see updateFirmware for the error codes.
     */
    public interface FirmwareUpdateCallback {
        void onProgress(int progress);
        void onError(int errorCode);
        void onSuccess();
    }


    /**
     * 设置设备最大传输单元
     */
    public void requestMtu(int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if(isConnected() && gatt != null) {
                gatt.requestMtu(mtu);
            }
    }


    /**
     * 设置mtuValue
     *
     * @param value int
     */
    public void setMtuValue(int value) {
        mtu = value;
    }


    /**
     * Describes only the patch link; the charging stand's link is the separate isConnected field.
     */
    public boolean isConnected() {
        return bleDevice != null && bleDevice.status == BleState.CONNECTED;
    }

    /**
     * Formats each byte with %c. Zero bytes become NUL characters, and any byte of 0x80 or above
     * is negative, which makes Formatter throw, so the whole result becomes "".
     */
    public static String bytesToAscii(byte[] data) {
        try {
            StringBuilder record = new StringBuilder(data.length);
            for (byte b : data) {
                record.append(String.format("%c", b));
            }
            return record.toString();
        }catch (IllegalFormatCodePointException e){
            Log.e("ScanRecord", "asciiToString ERROR:" + e.getMessage());
            return "";
        }
    }


    /**
     * bytes to hex
     *
     * @param bytes 字节数组
     * @return 返回16进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            chars[2 * i] = HEX_CHARS[b >>> 4];
            chars[2 * i + 1] = HEX_CHARS[b & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 关闭蓝牙功能
     *
     * @return 成功或失败
     */
    public boolean disableBluetooth() {
        return bluetoothAdapter.disable();
    }

    private void readEcgFilter() {

        bleDevice.sendRequest(new CommonPackets.AckEmpty(), new ResultCallback<BleResponse>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(BleResponse response) {
                byte[] data = response.getPayload();
                Log.e("onSuccess GetEcgFilter ", data[0]+" ");
                if(data[0] == 0x00){
                    patchRecord.setEcgFilterStrength((byte) 0);
                } else {
                    patchRecord.setEcgFilterStrength((byte) 1);
                    patchModel.highPassFilterValue = (byte) 1;
                }
                patchRecord.setEcgFilterStrength(data[0]);
                saveDeviceInfo();
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.logEvent(getClass(), null, "GetEcgFilter", "fail because of: " + e.getMessage());
                Log.e("onFailure GetEcgFilter ", "GetEcgFilter" );
            }
        });
    }

    //上传并保存设备设置信息
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void saveDeviceInfo() {
        patchModel.name = bleDevice.name;
        patchModel.mac = bleDevice.address;
        patchModel.powerFrequencyFilter = (byte) (50);//功率频率 50
        FitPatchSettingService service = new FitPatchSettingService(BaseApplication.getInstance());
        service.setFitpatchInfo(patchModel, new HttpResultCallback<AsynClient.HttpResponse>(){

            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                LogUtil.logEvent(getClass(), null, "updateFitPatchPara success", "name "+ patchModel.name + ",mac "+ patchModel.mac);
                Log.e("上传服务器  设备设置信息onSuccess", " !");
            }

            @Override
            public void onFailure(String msgInfo, Throwable e) {
                LogUtil.logEvent(getClass(), null, "updateFitPatchPara", "fail because of: " + msgInfo);
                Log.e("上传服务器  设备设置信息onFailure", msgInfo.toString());
            }
        });
        // 存入本地数据库
        patchRecord.setUsedTime(new Date().getTime());
        patchRecord.setDeviceName(bleDevice.name);
        patchRecord.setDeviceAdress(bleDevice.address);

        FitpatchDaoOpe.insertData(BaseApplication.getInstance(),patchRecord);
        Log.e(getClass().getSimpleName(), "心贴参数 存入  本地数据库 "+patchRecord.toString());
        patchRecord = null;
        // 取出本地所有数据
        List<DBFitPatch> list = FitpatchDaoOpe.queryAll(BaseApplication.getInstance());
        for (int i = 0; i < list.size(); i++) {
            Log.e(getClass().getSimpleName(),list.get(i).getDeviceName()+"   "+list.get(i).getDeviceAdress()+" "+list.get(i).getSerialNumber()+" "+list.get(i).getEcgFilterStrength()+" "+list.get(i).getEcgPACEState()+" "+list.get(i).getEcgResolution()+" "+list.get(i).getEcgSampeRate());
        }
        // The steps below run only when the OAD flag is set. A V1.1 device with no negotiated MTU
        // gets a request for 255, and a V1.0 device has its holter id, total and index cleared.
        if(!BleConstants.isOadInProgress)
            return;
        if (getPayloadSize() == 0) {
            if(patchModel != null && patchModel.model != null && patchModel.model.contains("V1.1")) {
                requestMtu(255);
            }
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(patchModel.model.contains("V1.0")) {
            if (BleConstants.holterEcgId.intValue() != 0)
                BleConstants.holterEcgId = 0L;
            if (BleConstants.holterTotalDots.intValue() != 0)
                BleConstants.holterTotalDots = 0L;
            if (BleConstants.holterUploadIndex.intValue() != 0)
                BleConstants.holterUploadIndex = 0L;
        }
    }


    /**
     * Starts the device-info chain with new model and record objects. Every serial byte becomes a
     * character, zeros included, and the result also replaces serialNumber.
     */
    public void readDeviceInfo() {
        patchModel = new FitpatchModel();
        patchRecord = new DBFitPatch();
        bleDevice.sendRequest(new LogPackets.EmptyType1(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                BytesReader reader = new BytesReader(response.getPayload());
                byte[] data = reader.readBytes(0, reader.getBytesLenght());
                StringBuilder record = new StringBuilder(data.length);
                for (byte b : data) { // process all bytes in array
                    record.append(String.format("%c", b));
                }
                patchModel.serialNumber = record.toString();
                patchRecord.setSerialNumber(record.toString());
                serialNumber = record.toString();
                Log.e("    onSuccess123    ", " SysGetDeviceId    "+ record.toString());

                readHardwareModel();
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.logEvent(getClass(), null, "SysGetDeviceId", "fail because of: " + e.getMessage());
                Log.e("    onFailure    ", " SysGetDeviceId    "+e.toString());
            }
        });
    }


    private void readHardwareModel() {
        bleDevice.sendRequest(new LogPackets.EmptyType2(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                BytesReader reader = new BytesReader(response.getPayload());
                byte[] data = reader.readBytes(0, reader.getBytesLenght());
                StringBuilder record = new StringBuilder(data.length);
                for (byte b : data) { // process all bytes in array
                    record.append(String.format("%c", b));
                }
                patchModel.model = record.toString();
                patchRecord.setModel(record.toString());
                Log.e("    onSuccess    ", record.toString() );
                readFirmwareVersion();
            }

            @Override
            public void onFailure(Throwable e) {
                String message = e.toString();
                Log.e("    onFailure    ", " SysGetHardwareNumber");
                LogUtil.logEvent(getClass(), null, "SysGetHardwareNumber", "fail because of: " + e.getMessage());
            }
        });
    }

    /**
     * 设置心贴Pace参数
     *
     */
    public void setEcgPaceMode(Integer value){
        byte[] data = new byte[1];
        data[0] = value.byteValue();
        CommonPackets.DataRequest dataRequest = new CommonPackets.DataRequest(data);
        bleDevice.sendRequest(dataRequest, new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                Log.d(TAG, "Set Pace success state=" + String.valueOf(value));
            }
            @Override
            public void onFailure(Throwable e) {
                LogUtil.logEvent(getClass(), null, "SetEcgPACEPara", "fail because of: " + e.getMessage());
            }
        });
    }
    /**
     *  设置设备滤波
     *
     */
    public void setEcgFilter() {
        byte[] data = new byte[1];
        data[0] = (byte) 1;
        CommonPackets.AckRequest dataRequest = new CommonPackets.AckRequest(data);
        bleDevice.sendRequest(dataRequest, new ResultCallback<BleResponse>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(BleResponse response) {
                Byte filterValue = patchModel.highPassFilterValue = (byte) 1;
                patchRecord.setEcgFilterStrength(filterValue);
                saveDeviceInfo();
                Log.e(TAG, "onSuccess SetEcgFilter " );
            }
            @Override
            public void onFailure(Throwable th) {
                LogUtil.logEvent(getClass(), null, "SetEcgFilter", "fail because of: " + th.getMessage());
                Log.e(TAG, "onFailure SetEcgFilter fail");
            }
        });
    }
    /**
     * 开启蓝牙状态轮询
     */
    public void startPolling() {
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        if (pollTask == null) {
            pollTask = new ConnectionWatchdog();
        }

        pollTimer.schedule(pollTask, 500, 1000);
    }

    /**
     * 获取holter上传进度
     */
    public void readHolterData() {
        getInstance().bleDevice.sendRequest(new CommonPackets.Keepalive(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                if (response.getType() == 1 && response.getCommand() == 0x05) {
                        byte[] value = response.getPayload();
                        if(value.length == 1){
                            EventBus.getDefault().post(new Chunk(51));
                            BleConstants.holterEcgId = 0L;
                            BleConstants.holterTotalDots = 0L;
                            BleConstants.holterUploadIndex = 0L;
                        }else {
                            byte[] HolterDataEcgIdCacheData = new byte[8];
                            System.arraycopy(value, 1, HolterDataEcgIdCacheData, 0, 8);// copy bytes from value to dstBuffer.

                            byte[] HolterDataTotalDotCacheData = new byte[2];
                            System.arraycopy(value, 9, HolterDataTotalDotCacheData, 0, 2);

                            try {
                                long HolterDataEcgId = ByteUtils.toLong(HolterDataEcgIdCacheData);
                                long HolterDataTotalDot = ByteUtils.toLong(HolterDataTotalDotCacheData);
                                long upIndex = 0;
                                DeviceUtils.setBleNewVersionEventEcgId(BaseApplication.getInstance(), HolterDataEcgId);
                                BleConstants.holterTotalDots = HolterDataTotalDot;
                                BleConstants.holterEcgId = HolterDataEcgId;
                                BleConstants.holterUploadIndex = upIndex;
                                Log.e("---------------", " startHolterEventDataUploadCommand HolterDataTotalDot =  " + BleConstants.holterTotalDots + " HolterDataEcgId =  " + BleConstants.holterEcgId + " HolterDataUploadIndex =  " + BleConstants.holterUploadIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            EventBus.getDefault().post(new Chunk(50));
                        }
                }
            }
            @Override
            public void onFailure(Throwable th) {
                Log.i(TAG, "错误的蓝牙返回信息 "+th.getMessage());
                BleConstants.holterEcgId = 0L;
                BleConstants.holterTotalDots = 0L;
                BleConstants.holterUploadIndex = 0L;
            }
        });
    }

    /**
     * 获取holter上传进度
     */
    public void requestHolterData(final boolean isShow) {
        if(!isConnected())
            return;
        //上传索引已达到总数，则结束查询
        if(BleConstants.holterUploadIndex.intValue() >= BleConstants.holterTotalDots.intValue() && BleConstants.holterTotalDots.intValue() != 0){
            EventBus.getDefault().post(new Chunk(80));
            return;
        }
        if(getPayloadSize() < 0x14){
            requestMtu(0xff);
            return;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The index is sent as 4 big-endian bytes, so 300 goes out as 00 00 01 2C.
        long index = BleConstants.holterUploadIndex;

        // 索引按大端序写入4个字节
        byte[] indexBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            indexBytes[i] = (byte) ((index >> (8 * (3 - i))) & 0xff);
        }
        if(!servicesReady){
            return;
        }

        bleDevice.sendRequest(new CommonPackets.LoginRequest(indexBytes), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                Log.e(TAG, "startRequestDeviceHolterData  success  index" + BleConstants.holterUploadIndex);

                if (response.getType() == 1 && response.getCommand() == 0x02) {
                        byte[] value = response.getPayload();
                        if(value.length == 1){
                            Log.e("---------------", " startRequestDeviceHolterData data =  " + value[0]);
                            BleConstants.holterTotalDots = 0L;
                            BleConstants.holterEcgId = 0L;
                            BleConstants.holterUploadIndex = 0L;
                        }else {
                            byte[] dataTimeStampBytes = new byte[8];
                            System.arraycopy(value, 1, dataTimeStampBytes, 0, 8);// copy bytes from value to dstBuffer.

                            byte[] dataTotalDotBytes = new byte[4];
                            System.arraycopy(value, 9, dataTotalDotBytes, 0, 4);

                            try {
                                long dataTimeStamp = ByteUtils.toLong(dataTimeStampBytes);
                                long dataTotalDot = ByteUtils.toLong(dataTotalDotBytes);
                                BleConstants.holterTotalDots = dataTotalDot;
                                BleConstants.holterEcgId = dataTimeStamp;
                                DeviceUtils.setBleNewVersionEcgId(BaseApplication.getInstance(), dataTimeStamp);
                                Log.e("---------------", " startRequestDeviceHolterData HolterDataTotalDot =  " + BleConstants.holterTotalDots + " HolterDataEcgId =  " + BleConstants.holterEcgId + " HolterDataUploadIndex =  " + BleConstants.holterUploadIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(isShow) {
                                EventBus.getDefault().post(new Chunk(40));
                            }
                        }
                }
            }
            @Override
            public void onFailure(Throwable th) {
                Log.e(TAG, "startRequestDeviceHolterData   index" + BleConstants.holterUploadIndex);
            }
        });
    }

    //检查心贴型号，V1.1查询离线数据
    public void checkOfflineRecord(boolean isShow) {
        String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
        DBFitPatch savedPatch = FitpatchDaoOpe.queryByMac(mac);
        String model = savedPatch != null ? savedPatch.model : null;
        if(model != null && model.contains("V1.1")) {
            EventBus.getDefault().post(new Chunk(10));//进入上传数据流程
            checkOfflineData(isShow);
        }else{
            EventBus.getDefault().post(new Chunk(11));//跳过查询，开始测量
        }
    }


    /**
     * More than 0 offline items posts Chunk(20) and goes on to checkMeasuring; otherwise posts
     * Chunk(21).
     */
    public void checkOfflineData(final boolean autoRequest) {
        EcgMeasureManager.getInstance().getOfflineSize(new EcgMeasureManager.OfflineSizeCallback() {
            @Override
            public void onResult(int size) {
                if (size > 0) {
                    Log.d(TAG, "心贴中有 " + size + "离线数据，显示上传界面");
                    EventBus.getDefault().post(new Chunk(20));
                    checkMeasuring(autoRequest);
                } else {
                    EventBus.getDefault().post(new Chunk(21));
                    Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
                }
            }
        });
    }

    /**
     * State 0 (not measuring) posts Chunk(31) and, when autoRequest is set, asks for the holter
     * index. Any other state posts Chunk(30).
     */
    public void checkMeasuring(final boolean autoRequest) {
        EcgMeasureManager.getInstance().queryTestState(new EcgMeasureManager.TestStateCallback() {
            @Override
            public void onResult(int state) {
                if (state == 0) {
                    Log.d(TAG, "心贴未在测量中");
                    EventBus.getDefault().post(new Chunk(31));
                    if (autoRequest){
                        requestHolterData(true);
                    }
                } else {
                    Log.d(TAG, "心贴正在测量中");
                    EventBus.getDefault().post(new Chunk(30));
                }
            }
        });
    }

    /**
     * 设备关机
     */
    public void powerOff() {
        if (bleDevice != null) {
            bleDevice.sendRequest(new LogPackets.Type49(), new ResultCallback<BleResponse>() {
                @Override
                public void onSuccess(BleResponse response) {
                    LogUtil.logEvent(EcgMeasureController.class, null, "ECG Record End", "Power off FitPatch success");
                    byte[] data = response.getPayload();
                    if (data != null) {
                        Log.e(TAG, "设备关机 SysPowerManager onSuccess  " + EventTypeUtils.toHexString(data));
                    } else {
                        Log.e(TAG, "SysPowerManager onSuccess ,but data is empty");
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    LogUtil.logEvent(EcgMeasureController.class, null, "ECG Record End", "Power off FitPatch success");
                    Log.e(TAG, "设备关机 SysPowerManager onFailure" + e.toString());
                }
            });
        }
    }

    /**
     * 按设备名去重
     */
    public List<BleDevice> removeDuplicates(List<BleDevice> list) {
        Set<BleDevice> set = new TreeSet<>(new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice first, BleDevice second) {
                if (first != null && second != null) {
                    return first.name.compareTo(second.name);
                }
                return -1;
            }
        });
        set.addAll(list);
        return new ArrayList<>(set);
    }

    /**
     * 扫描心贴，3秒后自动停止
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan(final ScanCallback2 listener) {
        Log.i("ScanDevice", "扫描。。。。。。。。。。。。");
        if (scanning) {
            Log.e("ScanDevice", "正在扫描");
            return;
        }
        leScanner = (bluetoothAdapter = bluetoothManager.getAdapter()).getBluetoothLeScanner();
        if (leScanner == null) {
            Log.e("ScanDevice", "蓝牙未开启");
            return;
        }
        scanRound = 1;
        scanResults.clear();
        scanning = true;
        String savedName = DeviceUtils.getBleName(BaseApplication.getInstance());
        if (!TextUtils.isEmpty(savedName)) {
            BleDevice saved = new BleDevice();
            saved.name = savedName;
            saved.address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
            scanResults.add(saved);
        }
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                listener.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                String name = device.getName();
                if (name != null && name.contains("FitPatch")) {
                    ScanRecord scanRecord = result.getScanRecord();
                    byte[] data;
                    String serial;
                    // 厂商数据第6个字节之后为序列号
                    if (scanRecord.getManufacturerSpecificData().size() > 0
                            && (data = scanRecord.getManufacturerSpecificData().valueAt(0)) != null) {
                        // Takes up to 12 bytes after the first 6 of the first manufacturer-data
                        // entry; shorter data leaves trailing zeros. For example, 20 bytes of data
                        // give bytes 6–17.
                        byte[] serialBytes = new byte[12];
                        if (data.length > 6) {
                            System.arraycopy(data, 6, serialBytes, 0, Math.min(data.length - 6, serialBytes.length));
                        }
                        serial = bytesToAscii(serialBytes);
                    } else {
                        serial = "";
                    }
                    BleDevice found = new BleDevice();
                    found.device = device;
                    found.name = name;
                    found.address = address;
                    found.rssi = result.getRssi();
                    found.serialNumber = serial;
                    scanResults.add(found);
                }
                List list = new ArrayList<>();
                if (scanResults.size() > 0) {
                    list.addAll(removeDuplicates(scanResults));
                    Collections.sort(list);
                } else {
                    Log.e(getClass().getSimpleName(), "bleDeviceList is empty");
                }
                listener.onScanResult(list);
            }
        };
        leScanner.startScan(callback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan(callback);
            }
        }, 3000L);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan(ScanCallback callback) {
        scanning = false;
        if (bluetoothAdapter.isEnabled()) {
            leScanner.stopScan(callback);
        }
        Log.i("ScanDevice", "停止扫描");
    }

    public void broadcastBattery() {
        Intent intent = new Intent("com.cunw.bleDevice.battery");
        intent.putExtra("com.cunw.controller.EXTRA_DATA", battery);
        BaseApplication.getInstance().sendBroadcast(intent);
        Log.i(TAG, "broadcastBattery battery=" + battery);
    }

    public void broadcastConnectState() {
        Intent intent = new Intent("com.cunw.bleDevice.connectedState");
        BaseApplication.getInstance().sendBroadcast(intent);
        Log.i(TAG, "broadcastConnectStateChange");
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 按地址连接设备，断开后自动重连
     */
    public void connectByAddress(String address) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(BaseApplication.getInstance(), true, gattCallback);
    }

    /*---------------------充电座蓝牙配网------------------------*/
    public boolean isConnected;//充电座蓝牙连接状态
    public boolean needReconnect;
    public final List<byte[]> wifiNames = new ArrayList<>();
    private BluetoothGatt standGatt;
    private BluetoothGattCharacteristic standWriteCharacteristic;
    private BleWriteCallback standWriteCallback;
    private BleCallback standCallback;

    public interface BleScanCallback {
        void success();
        void fail(int error);
    }

    public interface BleWriteCallback {
        void success();
        void fail();
    }

    public void addWifiName(byte[] name) {
        wifiNames.add(name);
    }

    /**
     * 扫描充电座FitPatch-H1并连接，10秒未扫描到回调fail(1)，连接失败回调fail(2)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanAndConnect(final BleScanCallback callback) {
        leScanner = (bluetoothAdapter = bluetoothManager.getAdapter()).getBluetoothLeScanner();
        final boolean[] found = new boolean[1];
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (!found[0] && "FitPatch-H1".equals(result.getDevice().getName())) {
                    found[0] = true;
                    leScanner.stopScan(this);
                    connectStand(result.getDevice(), callback);
                }
            }
        };
        leScanner.startScan(scanCallback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!found[0]) {
                    found[0] = true;
                    leScanner.stopScan(scanCallback);
                    callback.fail(1);
                }
            }
        }, 10000L);
    }

    /**
     * The reported flag means a disconnect calls fail(2) only if service discovery has not already
     * reported. After discovery, success or fail(2) has been given and later disconnects only
     * clear isConnected. success() is called right after the CCCD write is started, without
     * waiting for it to finish.
     */
    private void connectStand(BluetoothDevice device, final BleScanCallback callback) {
        if (standGatt != null) {
            standGatt.close();
            standGatt = null;
        }
        final boolean[] reported = new boolean[1];
        standGatt = device.connectGatt(BaseApplication.getInstance(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e(TAG, "充电座蓝牙断开");
                    isConnected = false;
                    gatt.close();
                    if (!reported[0]) {
                        reported[0] = true;
                        callback.fail(2);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(UUID.fromString(GattUuids.fitPatchServiceUuid));
                reported[0] = true;
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    callback.fail(2);
                    return;
                }
                standWriteCharacteristic = service.getCharacteristic(GattUuids.writeUuid);
                BluetoothGattCharacteristic notify = service.getCharacteristic(GattUuids.notifyUuid);
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID.fromString(GattUuids.cccdUuidText));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                isConnected = true;
                callback.success();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (standWriteCallback != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        standWriteCallback.success();
                    } else {
                        standWriteCallback.fail();
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BleResult result = new BleResult(characteristic.getValue());
                Log.e(TAG, "充电座返回 " + EventTypeUtils.bytesToHexString(characteristic.getValue()));
                if (standCallback != null) {
                    if (result.isValid()) {
                        standCallback.success(result);
                    } else {
                        standCallback.fail(result);
                    }
                }
            }
        });
    }

    /**
     * 向充电座写入一帧，写入结果回调writeCallback，充电座的返回回调callback
     */
    public void write(BleCommand command, BleWriteCallback writeCallback, BleCallback callback) {
        standWriteCallback = writeCallback;
        standCallback = callback;
        if (standGatt == null || standWriteCharacteristic == null) {
            if (writeCallback != null) {
                writeCallback.fail();
            }
            return;
        }
        standWriteCharacteristic.setValue(command.buildFrame());
        standGatt.writeCharacteristic(standWriteCharacteristic);
    }

}

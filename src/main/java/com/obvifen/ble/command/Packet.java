/*
 * Base for fixed-size BLE frames: subclasses supply a category, a type, optional sequence and
 * extension flags and a payload, and encode turns them into a 20-byte array. The frame is 0xFF,
 * the payload length, the flagged category, the sequence and the type, then the payload and a
 * one-byte additive checksum. Sequence numbers come from one static counter shared across
 * subclasses and are assigned at construction, so they follow creation order, not send order.
 */
package com.obvifen.ble.command;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;

import utils.BytesWriter;

public abstract class Packet {

    /**
     * 命令类型，分为类型A和类型B。
     * 类型A具有返回值，常用于操作设备的指令。
     * 类型B为大数据信息的指令，无返回值，常用于需要多次写入的指令。
     */
    public final static int COMMAND_WITH_RESPONSE = 1;
    public final static int COMMAND_BULK_DATA = 3;


    //flag conditions
    /**
     * 生命体征
     */
    public final static int FLAG_VITAL_SIGNS = 0;

    /**
     * 无记录
     */
    public final static int FLAG_NO_RECORD = 1;

    public final static int FLAG_RECORDING = 2;

    public final static int FLAG_RECORD_FINISHED = 3;

    /**
     * 心率间期
     */
    public static final int FRAME_HEART_INTERVAL = 2;

    /**
     * 血氧波形
     */
    public static final int FRAME_SPO2_WAVE = 1;

    /**
     * 血氧参数
     */
    public static final int FRAME_SPO2_PARAM = 0;

    //ecg frame type
    /**
     * ECG启动波形
     */
    public static final int FRAME_ECG_START = 1;

    //ah frame type
    /**
     * IMPEDANCE波形
     */
    public final static int FRAME_IMPEDANCE_WAVE = 0;

    /**
     * RESP波形
     */
    public final static int FRAME_RESP_WAVE = 1;

    /**
     * ACC
     */
    public final static int FRAME_ACC = 0;

    /**
     * 校准阻抗
     */
    public final static int IMPEDANCE_CALIBRATE = 0;

    /**
     * 启动阻抗
     */
    public final static int IMPEDANCE_START = 1;

    //bp frame type
    /**
     * 血压波形
     */
    public final static int FRAME_BP_WAVE = 1;

    //temp frame type
    /**
     * 体温波形
     */
    public final static int FRAME_TEMP_WAVE = 0;

    //control
    //common
    public final static int CATEGORY_COMMON = 0x01;
    /**
     * Category values stay below 0x40, so the 0x80 and 0x40 flag bits that encode ORs in cannot
     * clash with them.
     */
    public final static int CATEGORY_LOG = 0x21;
    public final static int CATEGORY_SECURE = 0x31;
    public final static int TYPE_NOTIFY = 0x01;
    public final static int TYPE_SYNC = 0x11;
    public final static int TYPE_DATA = 0x21;
    public final static int TYPE_ACK = 0x22;
    public final static int TYPE_TIMED = 0x23;

    //log
    public final static int LOG_TYPE_1 = 0x01;
    public final static int LOG_TYPE_2 = 0x02;
    public final static int LOG_TYPE_3 = 0x03;
    public final static int LOG_TYPE_4 = 0x04;
    public final static int LOG_TYPE_5 = 0x05;
    public final static int LOG_TYPE_6 = 0x06;
    public final static int LOG_TYPE_7 = 0x07;
    public final static int LOG_TYPE_8 = 0x08;
    public final static int LOG_TYPE_9 = 0x09;

    //afe
    public final static int AFE_TYPE_49 = 0x31;
    public final static int AFE_TYPE_50 = 0x32;

    //diagnostic
    public final static int DIAGNOSTIC_TYPE_97 = 0x61;
    public final static int DEFAULT_TYPE = 0x00;
    public final static int PADDING = 0x00;
    /**
     * Private and shared across all subclasses; only the constructor moves it, and only for
     * packets whose hasSequence is true.
     */
    private static byte counter = 1;
    private byte sequence = (byte) 0;
    private byte[] payload;
    public ResultCallback<BleResponse> handlers;

    /**
     * Calls hasSequence before subclass constructors assign their fields, so overrides must not
     * depend on subclass state.
     */
    public Packet(byte[] bytes) {
        if (bytes == new byte[0]) {
            this.payload = null;
        } else {
            this.payload = bytes;
        }
        if (hasSequence()) {
            this.sequence = counter++;
            // Wraps after 126: with the counter at 126, the packet takes 126, the counter becomes
            // 127 and is reset to 1. Sequences therefore cycle from 1 to 126 and the byte never
            // overflows.
            if (this.sequence > 125) {
                counter = 1;
            }
        }
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getSequence() {
        return this.sequence;
    }

    public byte[] encode() {
        BytesWriter writer = new BytesWriter();
        writer.writeByte((byte) -1);//header
        writer.writeByte((byte) getPayload().length);
        // A running checksum sum, seeded with the header plus the length byte; it is never written
        // itself.
        byte length = (byte) ((byte) -1 + ((byte) getPayload().length));
        byte category = getCategory();
        // The flags are applied before the sum below, so the checksum covers the flagged byte. For
        // example, CATEGORY_LOG with both flags becomes 0xE1.
        if (hasSequence() == true) category = (byte) (category | 0x80);
        if (hasExtension() == true) category = (byte) (category | 0x40);
        writer.writeByte(category);//category
        // This byte is written even without the sequence flag, in which case it is 0.
        writer.writeByte(sequence);
        length = (byte) ((byte) (length + category) + sequence);
        writer.writeByte(getType());
        length = (byte) (length + getType());

        byte checksum = length;
        writer.writeBytes(getPayload());
        byte[] payload = getPayload();
        for (int i = 0; i < payload.length; i++) {
            checksum += payload[i];
        }
        writer.writeByte(checksum);//checksum
        byte[] bytes = writer.toBytes();
        // frames are always 20 bytes, zero-padded
        byte[] packet = new byte[20];
        // Six framing bytes leave room for at most 14 payload bytes; a longer payload makes
        // arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, packet, 0, bytes.length);
        return packet;
    }

    public abstract byte getType();

    public abstract byte getCategory();

    public boolean hasSequence() {
        return false;
    }

    public boolean hasExtension() {
        return false;
    }

}

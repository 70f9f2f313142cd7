/*
 * Parses one received frame into flags, type, pack index, command and payload, and marks it valid
 * only when the layout and checksum check out. The frame is 0xFF, a length byte, a flags/type
 * byte, an index byte, a command byte, the payload and a checksum byte.
 */
package com.obvifen.ble2;

/**
 * @usage 蓝牙返回的命令数据集合
 */

public class BleResponse {
    
    protected long timestamp;

    private byte type;

    protected static byte HEADER = (byte) 0xFE;
    private final static byte[] EMPTY_PACK_TEMPLATE = new byte[] { (byte) 0xFF, (byte) 14,
            (byte) 0x01, (byte) 0, (byte) 1, // 数据长度为 14
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x80, (byte) 0x00,
            (byte) 0x8F };

    /**
     * 根据索引返回空包
     */
    public static BleResponse withIndex(byte index) {
        // Each call parses the template afresh and then overrides only the pack index;
        // PackSendQueue sends these in place of missing or out-of-order packs.
        BleResponse pack = new BleResponse(EMPTY_PACK_TEMPLATE);
        pack.packIndex = index;
        return pack;
    }

    // 命令
    private byte command;

    // 数据
    private byte[] payload;

    private int dataLength;

    private Byte packIndex = 0;
    private boolean ackFlag;
    private boolean lastFlag;

    private boolean valid = false;
    
    private int rawLength;

    public BleResponse(byte[] rawData) {
        rawLength = rawData.length;
        // Frames under 2 bytes leave every field at its default, with valid false.
        if (rawLength < 2) {
            return;
        }
        // The length byte is read unsigned, so 0xC8 (-56 as a byte) becomes 200.
        dataLength = rawData[1];
        if (dataLength < 0) {
            dataLength = rawData[1] + 256;
        }
        if ((rawData[0] & 255) != 0xFF || rawLength < 5) {
            return;
        }
        // There must be room for the checksum byte after the payload: a length of 3 needs at least
        // 9 bytes.
        if (dataLength + 5 >= rawLength) {
            return;
        }
        // 校验和按字节累加
        byte checksum = 0;
        // The sum wraps in a byte: bytes summing to 0x1F3 are compared against 0xF3.
        for (int i = 0; i < dataLength + 5; i++) {
            checksum += rawData[i] & 255;
        }
        if (checksum == rawData[dataLength + 5]) {
            if ((rawData[2] & 128) != 0) {
                ackFlag = true;
            }
            if ((rawData[2] & 64) != 0){
                lastFlag = true;
            }
            // The top two bits of byte 2 are the ack and last flags, and the low six bits give a
            // type from 0 to 63.
            type = (byte) (rawData[2] & 63);
            packIndex = (byte) (rawData[3] & 255);
            command = (byte) (rawData[4] & 255);
            if (dataLength != 0) {
                payload = new byte[dataLength];
                System.arraycopy(rawData, 5, payload, 0, dataLength);
            }
            valid = true;
        }
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }
    
    public int getDataLength() {
        return dataLength;
    }

    public byte getPackIndex() {
        return packIndex;
    }

    public byte getType() {
        return type;
    }

    public boolean isAckFlag() {
        return ackFlag;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isLastFlag() {
        return lastFlag;
    }

}

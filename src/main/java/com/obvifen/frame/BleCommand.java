/*
 * Builds fixed 20-byte command frames for the BLE link. One of setIdle, setStandby, setPending or
 * setData first loads the channel, sequence, type, sub-type and payload fields. buildFrame then
 * serialises whatever those fields hold at the time it is called. The three preset setters use
 * channel 1, sequence 0 and a 15-byte payload of 0xFE, and differ only in type and sub-type. The
 * frame is 0xFF, then channel, sequence, a command byte, the payload from index 4, and a one-byte
 * additive checksum at index 19.
 */
package com.obvifen.frame;

import android.util.Log;

import utils.BytesWriter;

public class BleCommand {

    public static final int TYPE_SETUP = 0x01;
    public static  final int TYPE_DATA = 0x02;
    public static final int SUB_START = 0x1;
    public static final int SUB_STOP=0x2;
    public static final int SUB_PAUSE=0x3;
    public static final int SUB_RESUME=0x4;
    public static final int SUB_END=0x5;
    BleCallback listener;
    /**
     * Default CHANNEL
     */
    public static final int CHANNEL_DEFAULT = 0x01;
    /**
     * NO CHANNEL
     */
    public static final int CHANNEL_NONE = 0;
    /**
     * SEQUENCE NUMBER
     */
    int sequence;
    /**
     * CHANNEL
     */
    int channel = CHANNEL_DEFAULT;
    /**
     * Func Type
     */
    int typeCode;
    /**
     * Sub Type
     */
    int subCode;

    /**
     * data content
     */
    byte[] data;

    /**
     * Set type to idle (setup, start)
     */
    public void setIdle() {
        channel = CHANNEL_DEFAULT;
        typeCode = TYPE_SETUP;
        subCode = SUB_START;
        byte[] byteData = new byte[15];
        for (int i = 0; i < 15; i++) {
            byteData[i] = (byte) 0xFE;
        }
        data = byteData;
        sequence = 0x00;
    }

    /**
     * set stop (data communication)
     */
    public void setStandby() {
        channel = CHANNEL_DEFAULT;
        typeCode = TYPE_DATA;
        subCode = SUB_STOP;
        byte[] byteData = new byte[15];
        for (int i = 0; i < 15; i++) {
            byteData[i] = (byte) 0xFE;
        }
        data = byteData;
        sequence = 0;
    }

    /**
     * set the pending (suspended) state (setup communication)
     */
    public void setPending() {
        channel = CHANNEL_DEFAULT;
        typeCode = TYPE_SETUP;
        subCode = SUB_STOP;
        byte[] byteData = new byte[15];
        for (int i = 0; i < 15; i++) {
            byteData[i] = (byte) 0xFE;
        }
        data = byteData;
        sequence = 0;
    }

    /**
     * set the channel and sequence number (data communication time)
     *
     * @param aChannel
     * @param sInList
     * @param aSequence
     */
    public void setData(int aChannel, byte[] sInList, int aSequence) {

        channel = aChannel;
        typeCode = TYPE_DATA;
        subCode = SUB_START;
        // The array is kept by reference, not copied, and buildFrame places it at indices 4 to 18,
        // so it must hold at most 15 bytes; a shorter payload leaves the remaining slots at zero.
        data = sInList;
        sequence = aSequence;
        Log.e("wifi info+++++++","data.toString()++++++++"+sInList.toString()+"===="+sequence);
    }

    /**
     * @return Byte Array (BLE send data exchange)
     */
    public byte[] buildFrame() {
        byte[] byteData = new byte[20];
        byte headMagic = (byte) 0xFF; // frame header
        byte magic = 0;
        BytesWriter outputStream = new BytesWriter();

        outputStream.writeByte(headMagic);

        byteData[0] = headMagic;
        outputStream.writeByte((byte) channel);

        // The checksum is the sum of every byte before index 19, truncated to 8 bits. For setIdle:
        // 0xFF + 0x01 + 0x00 + 0x11 + 15 × 0xFE = 0xFF3, so byte 19 is 0xF3.
        magic = (byte) (magic + headMagic + channel);
        byteData[1] = (byte) channel;

        outputStream.writeByte((byte) sequence);

        magic = (byte) (magic + sequence);
        byteData[2] = (byte) sequence;

        // Packs the type into the high nibble and the sub-type into the low one; setIdle's type 1
        // and sub-type 1 give 0x11, and setData's give 0x21.
        byte cmdData=(byte) ((subCode & 0x0f) + ((typeCode << 4) & 0xf0));
        outputStream.writeByte(cmdData);

        magic = (byte) (magic + cmdData);
        byteData[3] = cmdData;
        byte temp;

        // zero bytes are sent as 0xFE
        for (int i = 0; i < data.length; i++) {

            if (data[i] == 0) {
                temp = (byte) 0xfe;
                outputStream.writeByte(temp);
                magic = (byte) (magic + temp);
                byteData[4+i] = temp;
            } else {
                temp = data[i];
                outputStream.writeByte(temp);
                magic = (byte) (magic + temp);
                byteData[4+i] = temp;
            }
        }
        outputStream.writeByte(magic);
        byteData[19] = magic;

        return byteData;
    }
}

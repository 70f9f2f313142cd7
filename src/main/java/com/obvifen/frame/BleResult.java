package com.obvifen.frame;

public class BleResult {

    private Byte defaultByte = (byte) 0x00;
    private byte address;
    private byte messageType;
    private byte subType;
    private boolean valid = false;
    private byte[] payload;

    /**
     * Parses a received frame.
     *
     * @param frame
     */
    public BleResult(byte[] frame) {
        int len = frame.length;

        // 检查收包有效性

        if (len < 4 + 15 || (frame[0] & 0xff) != 0xFF) {
            return;
        }
        // The byte sum of every byte but the last wraps modulo 256 and is compared with the last
        // byte.
        byte cumc = 0;
        for (int i = 0; i < len - 1; i++) {
            cumc += (frame[i] & 0xff);
        }
        // These type/sub-type combinations are accepted before the checksum is looked at: 1/2, 2/1
        // with payload[0] == 0, and 2/2 with a zero low nibble in frame[4].
        if (((frame[3] & 0xF0) >> 4) == 1 && ((frame[3] & 0x0F) == 2)) {
            valid = true;
        } else if (((frame[3] & 0xF0) >> 4) == 2
                && ((frame[3] & 0x0F) == 1) && ((0xff & frame[4]) == 0)) {
            valid = true;
        } else if (((frame[3] & 0xF0) >> 4) == 2 && ((frame[3] & 0x0F) == 2) && ((frame[4] & 0x0F) == 0)) {
            valid = true;
        } else if (cumc == frame[len - 1]) {
            valid = true;
        } else {
            valid = false;
        }

        /*
         0xFF:  1    1    1    1
         | Chn  | seq  | type  |  sub type  |
         */
        address = frame[1];

        // frame[2], the sequence number, is not kept.
        messageType = (byte) ((frame[3] & 0xF0) >> 4);

        subType = (byte) ((frame[3] & 0x0F));


        payload = new byte[15];

        // copy the 15 payload bytes after the header
        System.arraycopy(frame, 4, payload, 0, 15);
    }

    /**
     * Get Sub Type
     *
     * @return
     */
    public byte getSubType() {
        return this.subType;
    }

    /**
     * get Payload bytes
     *
     * @return
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * get Address
     *
     * @return
     */
    public byte getAddress() {
        return this.address;
    }

    /**
     * get default byte
     *
     * @return
     */
    public Byte getDefaultByte() {
        return defaultByte;
    }

    /**
     * get Message Type
     *
     * @return
     */
    public byte getMessageType() {
        return this.messageType;
    }

    /**
     * check receiving packet valid
     *
     * @return
     */
    public boolean isValid() {
        return valid;
    }

}

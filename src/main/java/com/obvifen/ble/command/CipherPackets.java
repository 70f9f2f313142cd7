/*
 * Defines two secure-category (0x31) frames that send a caller's byte array unchanged as their
 * payload. CipherData sets both the sequence and extension flags, so it takes the next number from
 * Packet's shared counter and its category byte encodes as 0xF1 with the notify type.
 */
package com.obvifen.ble.command;

public class CipherPackets {
    public static class CipherData extends Packet {
        private byte[] data;

        public CipherData(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return TYPE_NOTIFY;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_SECURE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }

        @Override
        public boolean hasExtension() {
            return true;
        }
    }

    /**
     * Sets only the extension flag, so its category byte encodes as 0x71 and its type as 0. Its
     * sequence byte stays 0 and it never advances the shared counter.
     */
    public static class CipherAck extends Packet {
        private byte[] data;

        public CipherAck(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return DEFAULT_TYPE;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_SECURE;
        }

        @Override
        public boolean hasExtension() {
            return true;
        }
    }
}

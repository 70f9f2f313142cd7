/*
 * Defines two secure-category (0x31) frames that send the caller's bytes unchanged. SecureData
 * sets both flags, encoding its category as 0xF1 with the notify type, and takes the next shared
 * sequence number.
 */
package com.obvifen.ble.command;

public class SecurePackets {
    public static class SecureData extends Packet {
        private byte[] data;

        public SecureData(byte[] data) {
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
     * Only the extension flag is set, giving category byte 0x71 and type 0. The sequence byte is
     * written as 0 and the shared counter is not advanced.
     */
    public static class SecureAck extends Packet {
        private byte[] data;

        public SecureAck(byte[] data) {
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

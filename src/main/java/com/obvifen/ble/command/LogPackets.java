/*
 * Defines the log-category (0x21) frames, each a fixed type byte sent with either the caller's
 * bytes or an empty payload. Most data-carrying classes set both flags, encoding the category as
 * 0xE1. Most empty ones set only the sequence flag (0xA1). Type97 and EmptyType0 set neither, so
 * they send sequence 0 and leave the shared counter untouched. Type49 overrides getPayload to send
 * one zero byte even though it is built with none.
 */
package com.obvifen.ble.command;

public class LogPackets {
    /**
     * Keeps the default flags, so it encodes as FF 00 21 00 00 20. The bytes sum to 0xFF+0x21 =
     * 0x120, whose low byte gives the 0x20 checksum.
     */
    public static class EmptyType0 extends Packet {
        public EmptyType0() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return DEFAULT_TYPE;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }
    }

    /**
     * Sends the caller's bytes under type 0x32 with both flags, so its category byte is 0xE1 and
     * it takes the next shared sequence number.
     */
    public static class Type50 extends Packet {
        private byte[] data;

        public Type50(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return AFE_TYPE_50;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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
     * Carries data but keeps the default flags, so its category byte is a plain 0x21 and its
     * sequence byte is 0 even though a payload is present.
     */
    public static class Type97 extends Packet {
        private byte[] data;

        public Type97(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return DIAGNOSTIC_TYPE_97;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }
    }

    /**
     * Passes an empty array to Packet, but the override below makes encode write a length of 1 and
     * one zero byte. That zero adds nothing to the checksum.
     */
    public static class Type49 extends Packet {

        public Type49() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return AFE_TYPE_49;
        }

        /**
         * Returns a new one-byte zero array on each call, so changing a returned array cannot
         * affect later encodes.
         */
        @Override
        public byte[] getPayload() {
            return new byte[1];
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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
     * Type9, Type8 and Type7 differ only in the type byte. Each sends an empty payload under
     * category byte 0xA1 with a fresh sequence number.
     */
    public static class Type9 extends Packet {
        public Type9() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_9;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    public static class Type8 extends Packet {
        public Type8() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_8;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    public static class Type7 extends Packet {
        public Type7() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_7;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * Sends the caller's array unchanged under type 0x06 with both flags (0xE1).
     */
    public static class Type6 extends Packet {
        byte[] data = new byte[6];

        public Type6(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return LOG_TYPE_6;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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
     * Type5 and EmptyType5 share type 0x05. This one sends the caller's bytes with the extension
     * flag (0xE1); EmptyType5 sends nothing and drops that flag (0xA1).
     */
    public static class Type5 extends Packet {
        private byte[] data;

        public Type5(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return LOG_TYPE_5;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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

    public static class EmptyType5 extends Packet {
        public EmptyType5() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_5;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * Same pairing as Type5, here with EmptyType4 under type 0x04.
     */
    public static class Type4 extends Packet {
        private byte[] data;

        public Type4(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return LOG_TYPE_4;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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

    public static class EmptyType4 extends Packet {
        public EmptyType4() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_4;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * EmptyType3 and EmptyType2 have no data-carrying counterpart; both are sequence-flagged empty
     * frames.
     */
    public static class EmptyType3 extends Packet {
        public EmptyType3() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_3;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    public static class EmptyType2 extends Packet {
        public EmptyType2() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_2;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * For payload {0x10} and sequence 7, the frame is FF 01 E1 07 01 10 F9 followed by 13 zero
     * bytes. The bytes sum to 505, whose low byte is 0xF9.
     */
    public static class Type1 extends Packet {
        private byte[] data;

        public Type1(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return LOG_TYPE_1;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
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
     * The empty twin of Type1: with sequence 7 it encodes as FF 00 A1 07 01 A8.
     */
    public static class EmptyType1 extends Packet {
        public EmptyType1() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return LOG_TYPE_1;
        }

        @Override
        public byte getCategory() {
            return (byte) CATEGORY_LOG;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }
}

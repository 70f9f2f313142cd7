/*
 * Defines the frames of category 1 (COMMAND_WITH_RESPONSE), each fixing a type byte and the
 * sequence and extension flags that Packet.encode folds into the header. Every class except
 * StatusReport takes a number from the shared sequence counter. The timed, ack and data types come
 * in pairs: one sends the caller's bytes with the extension flag (category byte 0xC1), the other
 * sends an empty payload without it (0x81). TimedMessage alone builds its payload, adding a
 * timestamp and two zero bytes after the data.
 */
package com.obvifen.ble.command;

import com.obvifen.utils.ByteBuilder;

public class CommonPackets {
    /**
     * With the empty payload and, say, sequence 1, encode yields FF 00 81 01 05 86 and then 14
     * zero bytes. Category 1 gains the 0x80 sequence flag, and the bytes sum to
     * 0xFF+0x00+0x81+0x01+0x05 = 390, which wraps to the 0x86 checksum.
     */
    public static class Keepalive extends Packet {
        public Keepalive() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return 5;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }

        @Override
        public boolean hasExtension() {
            return false;
        }
    }

    /**
     * Does not override getPayload, so encode reads the array Packet stored from this constructor.
     * With no sequence flag, its category byte is 0x01 and its sequence byte is 0.
     */
    public static class StatusReport extends Packet {
        private byte[] data;

        public StatusReport(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte getType() {
            return 4;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return false;
        }

        @Override
        public boolean hasExtension() {
            return false;
        }
    }

    /**
     * The payload plus six framing bytes must fit the 20-byte frame, so data may be at most 14
     * bytes.
     */
    public static class LoginRequest extends Packet {
        private byte[] data;

        public LoginRequest(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return 2;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }

        @Override
        public boolean hasExtension() {
            return false;
        }
    }

    public static class TimedMessage extends Packet {
        private byte[] data;
        private long timestamp;

        public TimedMessage(byte[] data, long timestamp) {
            super(data);
            this.data = data;
            this.timestamp = timestamp;
        }

        /**
         * Packet's own payload field holds only data; encode calls this override instead, so the
         * timestamp and trailing zeros reach the frame. A fresh array is built on each call, and
         * encode calls this several times per frame, so data and timestamp must not change while a
         * frame is being encoded.
         */
        @Override
        public byte[] getPayload() {
            ByteBuilder builder = new ByteBuilder();
            builder.appendBytes(data);
            builder.appendLong(timestamp);
            builder.appendByte((byte) 0);
            builder.appendByte((byte) 0);
            return builder.toBytes();
        }

        @Override
        public byte getType() {
            return TYPE_TIMED;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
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
     * Same type 0x23 as TimedMessage but with an empty payload and no extension flag, so the
     * header reads FF 00 81, the sequence, then 23.
     */
    public static class TimedEmpty extends Packet {
        public TimedEmpty() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return TYPE_TIMED;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * Pairs with AckEmpty: this one sends the caller's bytes under category byte 0xC1, while
     * AckEmpty sends nothing under 0x81.
     */
    public static class AckRequest extends Packet {
        private byte[] data;

        public AckRequest(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return TYPE_ACK;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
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

    public static class AckEmpty extends Packet {
        public AckEmpty() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return TYPE_ACK;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * Same pairing as the ack frames, with DataEmpty, under type 0x21.
     */
    public static class DataRequest extends Packet {
        private byte[] data;

        public DataRequest(byte[] data) {
            super(data);
            this.data = data;
        }

        @Override
        public byte[] getPayload() {
            return this.data;
        }

        @Override
        public byte getType() {
            return TYPE_DATA;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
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

    public static class DataEmpty extends Packet {
        public DataEmpty() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return TYPE_DATA;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * An empty frame of type 0x11 that still uses up a sequence number; it has no data-carrying
     * counterpart here.
     */
    public static class SyncEmpty extends Packet {
        public SyncEmpty() {
            super(new byte[0]);
        }

        @Override
        public byte getType() {
            return TYPE_SYNC;
        }

        @Override
        public byte getCategory() {
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }

    /**
     * Unlike the secure-category notify frames, it sets the sequence flag but not the extension
     * flag, so it encodes as category 0x81 with type 0x01.
     */
    public static class Notify extends Packet {
        private byte[] data;

        public Notify(byte[] data) {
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
            return COMMAND_WITH_RESPONSE;
        }

        @Override
        public boolean hasSequence() {
            return true;
        }
    }
}

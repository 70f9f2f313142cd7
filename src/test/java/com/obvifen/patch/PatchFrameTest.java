/*
 * Tests how BleDevice matches notified frames to its pending request, using frames built by
 * PatchStandIn. A frame with the pending request's command and sequence and a good checksum goes
 * to that request's handler and clears the request. A frame with another command reaches only the
 * packet listener, and a corrupted frame reaches the listener as a failure. A reply whose sequence
 * belongs to an earlier request fails the request now pending. A reply that arrives with nothing
 * pending is heard by no one.
 */
package com.obvifen.patch;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obvifen.ble.command.LogPackets;
import com.obvifen.ble.command.Packet;
import com.obvifen.ble2.BleDevice;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.GattUuids;
import com.obvifen.ble2.PacketListener;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.host.PatchStandIn;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rule every patch job rests on: which frame from the patch answers the app's request. */
public class PatchFrameTest extends PatchRun {

    /**
     * Wraps a frame in a notify characteristic, as if the patch had notified it.
     */
    private static BluetoothGattCharacteristic notified(byte[] frame) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(GattUuids.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(frame);
        return c;
    }

    /** A frame answers the pending request only with the request's command and a good checksum. */
    @Test
    public void aReplyAnswersThePendingRequestOfItsCommandAndABrokenFrameDoesNot() {
        BleDevice device = new BleDevice();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener hears every frame, and its failure callback records broken frames as
        // invalid.
        device.addPacketListener(new PacketListener<BleResponse>() {
            public void onPacket(String uuid, BleResponse p) { heard.add("frame " + p.getCommand()); }
            public void onFailure(Throwable t) { heard.add("invalid"); }
        });
        Packet serial = new LogPackets.EmptyType1();
        serial.handlers = new ResultCallback<BleResponse>() {
            public void onSuccess(BleResponse r) { heard.add(new String(r.getPayload())); }
            public void onFailure(Throwable t) { heard.add("failed"); }
        };
        // The request is made pending directly, without being sent.
        device.currentRequest = serial;
        // Command 0x09 is not the request's command, so only the listener hears this frame.
        device.onCharacteristicRead(notified(PatchStandIn.frame(0xA1, serial.getSequence(), 0x09, new byte[]{80})));
        assertEquals("frame 9", heard.get(0));

        byte[] broken = PatchStandIn.frame(0xA1, serial.getSequence(), 0x01, "FP0000000031".getBytes());
        broken[17] ^= 1;                                      // its checksum, sent in the clear
        device.onCharacteristicRead(notified(broken));
        // Delivery is asynchronous, so each step waits for the expected number of entries.
        waitUntil("the invalid frame", () -> heard.size() == 2);
        assertEquals("invalid", heard.get(1));
        assertSame("neither answers the request", serial, device.currentRequest);

        device.onCharacteristicRead(notified(PatchStandIn.frame(0xA1, serial.getSequence(), 0x01, "FP0000000031".getBytes())));
        waitUntil("the answer", () -> heard.size() == 3);
        assertEquals("FP0000000031", heard.get(2));
        // A matching answer clears the pending request.
        assertNull(device.currentRequest);

        Packet next = new LogPackets.EmptyType1();
        next.handlers = serial.handlers;
        device.currentRequest = next;
        // This frame carries the earlier request's sequence, which fails the new request instead
        // of answering it.
        device.onCharacteristicRead(notified(PatchStandIn.frame(0xA1, serial.getSequence(), 0x01, "FP0000000031".getBytes())));
        waitUntil("the late answer", () -> heard.size() == 4);
        assertEquals("the earlier request's answer does not answer the next", "failed", heard.get(3));

        // With nothing pending, neither the listener nor a handler records this frame, so the
        // count stays at 4.
        device.onCharacteristicRead(notified(PatchStandIn.frame(0xB1, 1, 0x00, new byte[]{0})));  // a reply, nothing pending
        idle(100);
        assertEquals(4, heard.size());
    }
}

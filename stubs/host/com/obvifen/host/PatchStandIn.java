package com.obvifen.host;

// Stands in for the ECG patch (a device, not part of the app), on Robolectric's Bluetooth shadows.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.GattUuids;
import com.obvifen.utils.AesUtil;
import com.obvifen.utils.ByteUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FitPatch ECG patch as the app meets it over BLE: it advertises as "FitPatch-&lt;serial&gt;"
 * with manufacturer data [MAC 6 bytes][serial ASCII], accepts the connection, offers the patch
 * service (ecf1 write, ecf2 notify) and the TI OAD service (ffc1, ffc2, ffc5), opens each frame the
 * app writes (AES of the first 16 bytes undone with the app's AesUtil, then read by the app's own
 * BleResponse) and answers on ecf2 with frames laid out as the app reads them. While measuring it
 * samples a synthetic ECG (P-QRS-T, 125 Hz, 4.8828 uV a unit, 16-bit big-endian): in work mode 0/1
 * it notifies 7 points every 56 ms (category 1, command 1, running index), in work mode 2 it keeps
 * them as offline (holter) data, which it hands over on request (1/3 chunks, then 1/4 asks where
 * the app stands). Its battery, heart rate, model, firmware and offline data are its own state.
 * Its radio is one thread: replies, notifications and the sampling run there in order.
 */
public class PatchStandIn {
    private static final UUID NOTIFY = GattUuids.notifyUuid, CCCD = UUID.fromString(GattUuids.cccdUuidText);
    private static final UUID OAD_IDENTIFY = UUID.fromString(GattUuids.oadImgIdentifyUuid),
            OAD_BLOCK = UUID.fromString(GattUuids.oadImgBlockUuid), OAD_CONTROL = UUID.fromString(GattUuids.oadImgStatus1Uuid);
    private static final int MAX_MTU = 247, HZ = 125, POINTS = 7, TICK_MS = 56;
    private static final double UV_PER_UNIT = 4.8828;
    /** P, Q, R, S, T: seconds from the R peak, mV, width in seconds. */
    private static final double[][] WAVES = {{-0.2, 0.15, 0.025}, {-0.03, -0.12, 0.01}, {0, 1.2, 0.012},
            {0.03, -0.25, 0.01}, {0.25, 0.35, 0.05}};

    public final String serial, mac;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "patch-radio");
        t.setDaemon(true);
        return t;
    });

    // the patch's own state
    private volatile int battery = 80, heartRate = 72, workMode, offlineTime, firmwareBlocks;
    private volatile String model = "FP-H1 V1.1", firmware = "1.0.3";
    private volatile boolean advertisesSerial, measuring, poweredOff, pacemaker, filterStrong, imageEnabled, oadActive, clockFaulty;
    private volatile long recordId, holterId;
    private volatile byte[] clock;
    private final ByteArrayOutputStream offline = new ByteArrayOutputStream(), events = new ByteArrayOutputStream();
    private long sample;
    private byte streamIndex;
    private int secureBlocks;

    // the link to the phone
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile int mtu = 23;
    private final Map<UUID, BluetoothGattCharacteristic> chars = new ConcurrentHashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    /**
     * Switches a patch on near the phone: a scan finds it (serial of 12 ASCII characters, as the
     * app reads 12), a connect to its address reaches it.
     */
    private static final List<PatchStandIn> NEAR = new ArrayList<>();

    public static PatchStandIn install(String serial, String mac) {
        return install(serial, mac, true);
    }

    /** As install; a patch that advertises no manufacturer data (so no serial) when told so. */
    public static PatchStandIn install(String serial, String mac, boolean advertisesSerial) {
        PatchStandIn patch = new PatchStandIn(serial, mac);
        NEAR.add(patch);
        patch.advertisesSerial = advertisesSerial;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(patch.device,
                ScanRecord.parseFromBytes(patch.advertisement()), -60, System.nanoTime()));
        return patch;
    }

    private PatchStandIn(String serial, String mac) {
        this.serial = serial;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("FitPatch-" + serial);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        radio.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, MILLISECONDS);
    }

    public void setBattery(int percent) { battery = percent; }
    public void setHeartRate(int bpm) { heartRate = bpm; }
    /** The hardware model the patch reports; "V1.1" (OAD, holter) or "V1.0" (legacy update). */
    public void setModel(String model) { this.model = model; }
    public void setFirmwareVersion(String version) { firmware = version; }

    /** Offline (holter) ECG held on the patch: 16-bit big-endian samples of the recording recordId. */
    public void setOfflineData(long recordId, byte[] samples) {
        offline.reset();
        events.reset();
        offline.write(samples, 0, samples.length);
        holterId = recordId;
    }

    /** As setOfflineData, with minutes of the synthetic ECG at the current heart rate. */
    public void setOfflineMinutes(long recordId, int minutes) {
        byte[] samples = new byte[minutes * 60 * HZ * 2];
        for (int i = 0; i < samples.length / 2; i++) put16(samples, 2 * i, ecg(i));
        setOfflineData(recordId, samples);
    }

    /** What the patch samples in this many seconds at its current heart rate (16-bit big-endian). */
    public byte[] samples(int seconds) {
        byte[] samples = new byte[seconds * HZ * 2];
        for (int i = 0; i < samples.length / 2; i++) put16(samples, 2 * i, ecg(i));
        return samples;
    }

    /** The patch's event key: marks the current offline position (in samples, base-255 digits). */
    public void markEvent() {
        long v = offline.size() / 2;
        byte[] entry = new byte[4];
        for (int i = 3; i >= 0; i--, v /= 255) entry[i] = (byte) (v % 255);
        events.write(entry, 0, 4);
    }

    /** The link breaks (the patch is out of reach for a moment); it can be connected again. */
    public void dropLink() { radio.execute(this::drop); }

    /** A clock that no longer takes the time: the patch echoes the time it keeps instead. */
    public void breakClock() { clockFaulty = true; }

    /** The power key after a power-off: the patch can be connected again. */
    public void powerOn() { poweredOff = false; }

    /** Takes every patch installed so far away. */
    public static void removeAll() {
        for (PatchStandIn patch : NEAR) patch.remove();
        NEAR.clear();
    }

    /** Takes the patch away: it stops its radio and no longer answers a connect. */
    public void remove() {
        radio.shutdownNow();
        shadowOf(device).setGattConnectionInterceptor(null);
        drop();
    }

    // what the app asked of it
    public int getWorkMode() { return workMode; }
    public boolean isMeasuring() { return measuring; }
    public long getRecordId() { return recordId; }
    public boolean isPacemaker() { return pacemaker; }
    public boolean isFilterStrong() { return filterStrong; }
    public int getOfflineTime() { return offlineTime; }
    public byte[] getClock() { return clock; }
    public int getOfflineSize() { return offline.size(); }
    public boolean isPoweredOff() { return poweredOff; }
    public int getFirmwareBlocks() { return firmwareBlocks; }
    public boolean isImageEnabled() { return imageEnabled; }
    public boolean isConnected() { BluetoothGatt g = gatt; return g != null && shadowOf(g).isConnected(); }

    private byte[] advertisement() {
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);          // flags: LE general discoverable, no BR/EDR
        if (!advertisesSerial) return ad.toByteArray();
        ad.write(3 + 6 + s.length);
        ad.write(0xFF);                                      // manufacturer data,
        ad.write(0xFF);                                      // company 0xFFFF (the test id)
        ad.write(0xFF);
        for (String part : mac.split(":")) ad.write(Integer.parseInt(part, 16));
        ad.write(s, 0, s.length);
        return ad.toByteArray();
    }

    // ---- the link ----

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback phone = sg.getGattCallback();
        sg.setGattCallback(new Link(phone));
        Map<UUID, BluetoothGattCharacteristic> offered = new ConcurrentHashMap<>();
        sg.addDiscoverableService(service(GattUuids.fitPatchServiceUuid, offered,
                characteristic(GattUuids.writeUuid, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE),
                characteristic(NOTIFY, PROPERTY_NOTIFY)));
        int oad = PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_NOTIFY;
        sg.addDiscoverableService(service(GattUuids.oadServiceUuid, offered, characteristic(OAD_IDENTIFY, oad),
                characteristic(OAD_BLOCK, oad), characteristic(OAD_CONTROL, PROPERTY_WRITE | PROPERTY_NOTIFY)));
        radio.schedule(() -> {
            if (poweredOff || sg.isClosed()) return;
            gatt = g;
            app = phone;
            chars.clear();
            chars.putAll(offered);
            notifying.clear();
            mtu = 23;
            sg.notifyConnection(mac);
        }, 50, MILLISECONDS);
    }

    private static BluetoothGattService service(String uuid, Map<UUID, BluetoothGattCharacteristic> into,
                                                BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
            into.put(c.getUuid(), c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Between the phone's GATT client and the patch: what the phone writes reaches the patch. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) { this.phone = phone; }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, MAX_MTU);
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID c = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying.add(c);
            else notifying.remove(c);
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            final UUID uuid = c.getUuid();
            phone.onCharacteristicWrite(g, c, status);
            radio.execute(() -> received(uuid, value));
        }
    }

    private void send(UUID uuid, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = chars.get(uuid);
        if (c == null || !notifying.contains(uuid) || !isConnected()) return;
        c.setValue(value);
        try {
            app.onCharacteristicChanged(g, c, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void drop() {
        BluetoothGatt g = gatt;
        if (g != null && shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(mac);
    }

    // ---- frames ----

    /**
     * A frame as the app's Packet lays one out: 0xFF, payload length, flags|type, index, command,
     * payload, sum of the bytes before; at least 20 bytes (longer when the MTU carries more), the
     * first 16 sealed with the app's AesUtil as the app seals its own.
     */
    public static byte[] frame(int flags, int index, int command, byte[] payload) {
        byte[] f = new byte[Math.max(20, payload.length + 6)];
        f[0] = (byte) 0xFF;
        f[1] = (byte) payload.length;
        f[2] = (byte) flags;
        f[3] = (byte) index;
        f[4] = (byte) command;
        System.arraycopy(payload, 0, f, 5, payload.length);
        byte sum = 0;
        for (int i = 0; i < payload.length + 5; i++) sum += f[i];
        f[payload.length + 5] = sum;
        System.arraycopy(AesUtil.encrypt(Arrays.copyOf(f, 16)), 0, f, 0, 16);
        return f;
    }

    /** The answer to a request: its type with the ack flag, its index, its command. */
    private void reply(BleResponse request, byte... payload) {
        send(NOTIFY, frame(0x80 | request.getType(), request.getPackIndex(), request.getCommand(), payload));
    }

    private void received(UUID uuid, byte[] value) {
        if (uuid.equals(OAD_CONTROL)) {
            oadControl(value);
        } else if (uuid.equals(OAD_BLOCK) && oadActive) {
            long block = ByteUtils.buildUint32(value[3], value[2], value[1], value[0]);
            firmwareBlocks = (int) block + 1;
            send(OAD_CONTROL, oadBlockRequest(block + 1));
        } else if (value.length >= 16) {                     // a frame (the OAD image header is not one)
            byte[] frame = value.clone();
            System.arraycopy(AesUtil.decrypt(Arrays.copyOf(value, 16)), 0, frame, 0, 16);
            BleResponse request = new BleResponse(frame);
            if (request.isValid()) command(request, request.getPayload());
        }
    }

    /** Answers one frame; the key is category (the request's type) and type (its command). */
    private void command(BleResponse r, byte[] p) {
        switch (r.getType() << 8 | (r.getCommand() & 0xFF)) {
            case 0x2109: reply(r, (byte) battery); break;                                    // battery
            case 0x2101: reply(r, serial.getBytes(StandardCharsets.US_ASCII)); break;       // serial number
            case 0x2102: reply(r, model.getBytes(StandardCharsets.US_ASCII)); break;        // hardware model
            case 0x2103: reply(r, firmware.getBytes(StandardCharsets.US_ASCII)); break;     // firmware version
            case 0x2104: if (p != null) workMode = p[0]; reply(r, (byte) workMode); break;  // set / read work mode
            case 0x2105: if (p != null) offlineTime = p[0]; reply(r, (byte) offlineTime); break; // offline time
            case 0x2106: if (!clockFaulty) clock = p; reply(r, clock != null ? clock : new byte[6]); break; // clock: echoed
            case 0x2107: reply(r, int32(offline.size())); break;                            // offline data size
            case 0x2108: offline.reset(); events.reset(); reply(r, (byte) 0); break;        // delete offline data
            case 0x2131:                                                                    // power off
                measuring = false;
                poweredOff = true;
                reply(r, (byte) 0);
                radio.schedule(this::drop, 100, MILLISECONDS);
                break;
            case 0x0111: reply(r, new byte[]{(byte) (pacemaker ? 1 : 0), 0x03, 0x33, 11, 0, HZ}); break; // ECG parameters
            case 0x0121: if (p != null) pacemaker = p[0] == 1; reply(r, (byte) (pacemaker ? 1 : 0)); break;
            case 0x0122: if (p != null) filterStrong = p[0] == 1; reply(r, (byte) (filterStrong ? 1 : 0)); break;
            case 0x0123: if (p != null) startStop(p); reply(r, (byte) (measuring ? 1 : 0)); break; // on/off, power
            case 0x0102: holter(r, ByteUtils.toLong(p)); break;                             // holter download
            case 0x0104: resume(ByteUtils.toLong(p)); break;                                // where the app stands
            case 0x0105: holterEvents(r); break;                                            // holter events
            case 0x3100: secureStart(r, p); break;                                          // legacy update start
            case 0x3101: secureBlock(r, p); break;                                          // legacy update block
            default: break;
        }
    }

    /** [1] start or [0] stop, then the 8-byte record id and two zero bytes. */
    private void startStop(byte[] p) {
        int n = p.length - 10;
        boolean start = p[0] == 1;
        if (start) {
            recordId = ByteUtils.toLong(Arrays.copyOfRange(p, n, n + 8));
            streamIndex = 0;
            if (workMode == 2) setOfflineData(recordId, new byte[0]);
        }
        measuring = start;
    }

    private void tick() {
        if (!measuring) return;
        byte[] points = new byte[POINTS * 2];
        for (int i = 0; i < POINTS; i++) put16(points, 2 * i, ecg(sample++));
        if (workMode == 2) offline.write(points, 0, points.length);
        else send(NOTIFY, frame(0x01, ++streamIndex, 0x01, points));
    }

    /** The synthetic ECG at sample n: P-QRS-T once a beat at the set heart rate, in patch units. */
    private short ecg(long n) {
        double period = 60.0 / heartRate, t = (n / (double) HZ) % period - 0.4 * period, mv = 0;
        for (double[] w : WAVES) mv += w[1] * Math.exp(-0.5 * Math.pow((t - w[0]) / w[2], 2));
        return (short) Math.round(mv * 1000 / UV_PER_UNIT);
    }

    // ---- holter hand-over ----

    private void holter(BleResponse r, long from) {
        byte[] data = offline.toByteArray();
        if (data.length == 0) {
            reply(r, (byte) 0);
            return;
        }
        reply(r, concat(new byte[]{1}, int64(holterId), int32(data.length / 2)));
        stream(3, data, 2, from, true);
    }

    private void resume(long at) {
        byte[] data = offline.toByteArray();
        if (at < data.length / 2) stream(3, data, 2, at, true);
    }

    private void holterEvents(BleResponse r) {
        byte[] data = events.toByteArray();
        if (data.length == 0) {
            reply(r, (byte) 0);
            return;
        }
        reply(r, concat(new byte[]{1}, int64(holterId), new byte[]{(byte) (data.length / 4 >> 8), (byte) (data.length / 4)}));
        stream(6, data, 4, 0, false);
    }

    /**
     * Sends data from unit `from` on as chunks [index 4 bytes][units], as many units as the MTU
     * carries, a few at a time so that requests get their answers in between; a holter transfer
     * ends with 1/4, which the app answers with the index it has (then sent again from there).
     */
    private void stream(int command, byte[] data, int unit, long from, boolean ask) {
        radio.schedule(new Runnable() {
            long at = from;

            public void run() {
                if (!isConnected()) return;
                int per = (mtu - 3 - 6 - 4) / unit;
                long total = data.length / unit;
                for (int k = 0; k < 4 && at < total; k++) {
                    int n = (int) Math.min(per, total - at);
                    byte[] units = Arrays.copyOfRange(data, (int) at * unit, (int) (at + n) * unit);
                    send(NOTIFY, frame(0x01, 0, command, concat(int32(at), units)));
                    at += n;
                }
                if (at < total) radio.schedule(this, 5, MILLISECONDS);
                else if (ask) radio.schedule(() -> send(NOTIFY, frame(0x01, 0, 4, int32(total))), 300, MILLISECONDS);
            }
        }, 300, MILLISECONDS);
    }

    // ---- firmware ----

    /** TI OAD control point: 01 block size, 10 device type, 03 start (asks for block 0), 04 enable. */
    private void oadControl(byte[] v) {
        switch (v[0]) {
            case 0x01:
                oadActive = true;
                firmwareBlocks = 0;
                send(OAD_CONTROL, new byte[]{1, (byte) (mtu - 3), (byte) ((mtu - 3) >> 8)});
                break;
            case 0x10: send(OAD_CONTROL, new byte[]{0x10, 'F', 'P', 'H', '1'}); break;
            case 0x03: send(OAD_CONTROL, oadBlockRequest(0)); break;
            case 0x04:
                oadActive = false;
                imageEnabled = true;
                send(OAD_CONTROL, new byte[]{4, 0});
                break;
            default: break;
        }
    }

    private static byte[] oadBlockRequest(long block) {
        return new byte[]{0x12, 0, (byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24)};
    }

    /** SecureAck: crc LE16, image length LE16 in 4-byte words, version, type, flag; block 0 first. */
    private void secureStart(BleResponse r, byte[] p) {
        int words = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
        secureBlocks = (words * 4 + 11) / 12;
        firmwareBlocks = 0;
        imageEnabled = false;
        reply(r, (byte) 0, (byte) 0);
    }

    /** SecureData [block BE16][12 bytes]: asks for the next block, FFFF once the image is in. */
    private void secureBlock(BleResponse r, byte[] p) {
        int next = ((p[0] & 0xFF) << 8 | (p[1] & 0xFF)) + 1;
        firmwareBlocks = next;
        imageEnabled = next >= secureBlocks;
        reply(r, imageEnabled ? (byte) 0xFF : (byte) (next >> 8), imageEnabled ? (byte) 0xFF : (byte) next);
    }

    // ---- bytes ----

    private static void put16(byte[] to, int at, short v) {
        to[at] = (byte) (v >> 8);
        to[at + 1] = (byte) v;
    }

    private static byte[] int32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] int64(long v) {
        return concat(int32(v >> 32), int32(v));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}

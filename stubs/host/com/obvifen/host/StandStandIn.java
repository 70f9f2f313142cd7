package com.obvifen.host;

// Stands in for the Wi-Fi charging stand (a device, not part of the app): the old model's SoftAP
// and TCP config server on Robolectric's Wi-Fi shadows and loopback, the new model on its Bluetooth shadows.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.obvifen.ble2.GattUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FitPatch-H1 charging stand as the app meets it while setting up its Wi-Fi.
 * <p>
 * Old model ({@link #installOld}): its SoftAP "FitPatch-H1" (WPA2) shows in the phone's Wi-Fi
 * scan (Robolectric's WifiManager joins what the app enables), and on it a TCP server, here
 * 127.0.0.1:6099 (the app's BasicService.STAND_IP/STAND_PORT, which a run points there), that a
 * phone reaches once it joined the SoftAP with its password "012345678"; it takes
 * "SSID:..,KEY:..,IP:..,PORT:..;" and answers "OK".
 * <p>
 * New model ({@link #installNew}): advertises over BLE as "FitPatch-H1", offers the ecf0 service
 * (ecf1 write, ecf2 notify) and talks in the 20-byte frames of the app's frame/BleCommand:
 * [FF][channel][sequence][type&lt;&lt;4|sub][15 data bytes][sum]. It answers 1/1 (handshake) with
 * 1/2; 1/2 (Wi-Fi list) with 1/2 frames whose channel is their count, carrying the names it sees,
 * each ended by a 0 byte; 2/1 packets (channel = count, sequence = index, zero bytes arrive as FE)
 * once all are in with 2/1 and 0; 2/2 (connection test) with 2/2 and its result: 0 online, 2 wrong
 * password, 3 network not found, else the uplink result a test sets (5 server, 6 backend). Its
 * answers carry no sum (byte 19 is 0): the app's BleResult knows the good ones by their shape and
 * takes any other as a failure.
 */
public class StandStandIn {
    public static final String NAME = "FitPatch-H1";
    private static final String AP_PASSWORD = "012345678";
    private static final int TCP_PORT = 6099;
    private static final Pattern OLD_CONFIG = Pattern.compile("SSID:(.*),KEY:(.*),IP:(.*),PORT:(.*);");
    private static final Pattern NEW_CONFIG = Pattern.compile("SSID:(.*),KEY:(.*),DOMAIN:(.*),PORT:(.*)");

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-radio");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> networks = new LinkedHashMap<>();   // in its reach: name -> password
    private volatile int uplinkResult;
    private volatile String ssid, key, server, port;
    private volatile boolean online;

    private ServerSocket tcp;
    private WifiManager phoneWifi;
    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private final Map<Integer, byte[]> packets = new LinkedHashMap<>();

    /** The old model switched on near the phone: its SoftAP is in the air, its config server listens. */
    public static StandStandIn installOld() throws Exception {
        StandStandIn stand = new StandStandIn();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> air = new ArrayList<>();
        if (wifi.getScanResults() != null) air.addAll(wifi.getScanResults());
        ScanResult ap = new ScanResult();
        ap.SSID = NAME;
        ap.BSSID = "02:48:31:99:00:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -40;
        ap.frequency = 2437;
        air.add(ap);
        shadowOf(wifi).setScanResults(air);
        stand.phoneWifi = wifi;
        stand.tcp = new ServerSocket();
        stand.tcp.setReuseAddress(true);
        stand.tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
        Thread t = new Thread(stand::serve, "stand-tcp");
        t.setDaemon(true);
        t.start();
        return stand;
    }

    /** The new model switched on near the phone: a scan finds it, a connect reaches it. */
    public static StandStandIn installNew(String mac) {
        StandStandIn stand = new StandStandIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        stand.device = adapter.getRemoteDevice(mac);
        shadowOf(stand.device).setName(NAME);
        shadowOf(stand.device).setGattConnectionInterceptor(stand::onConnect);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);            // flags: LE general discoverable
        ad.write(name.length + 1);
        ad.write(0x09);                                        // complete local name
        ad.write(name, 0, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(stand.device,
                ScanRecord.parseFromBytes(ad.toByteArray()), -55, System.nanoTime()));
        return stand;
    }

    /** A Wi-Fi network in the stand's reach, with its password. */
    public void seeNetwork(String name, String password) { networks.put(name, password); }

    /** What the stand meets once on the Wi-Fi: 0 the server answers, 5 no server, 6 no backend. */
    public void setUplinkResult(int code) { uplinkResult = code; }

    /** The stand switched off: its server stops, it no longer answers a connect. */
    public void remove() throws Exception {
        if (tcp != null) tcp.close();
        if (device != null) shadowOf(device).setGattConnectionInterceptor(null);
        radio.shutdownNow();
    }

    // what the phone gave it
    public String getSsid() { return ssid; }
    public String getKey() { return key; }
    public String getServer() { return server; }
    public String getPort() { return port; }
    public boolean isOnline() { return online; }

    // ---- old model: the config server on its SoftAP ----

    private void serve() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                if (!phoneOnSoftAp()) continue;
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0 && b != ';') got.write(b);
                Matcher m = OLD_CONFIG.matcher(got.toString("UTF-8") + ";");
                if (b == ';' && m.matches()) {
                    ssid = m.group(1);
                    key = m.group(2);
                    server = m.group(3);
                    port = m.group(4);
                    s.getOutputStream().write("OK".getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                }
            } catch (Exception e) {
                if (!tcp.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Only a phone that joined its SoftAP with its password reaches the server. */
    private boolean phoneOnSoftAp() {
        int id = phoneWifi.getConnectionInfo().getNetworkId();
        for (WifiConfiguration c : phoneWifi.getConfiguredNetworks()) {
            if (c.networkId == id) return ("\"" + NAME + "\"").equals(c.SSID) && ("\"" + AP_PASSWORD + "\"").equals(c.preSharedKey);
        }
        return false;
    }

    // ---- new model: the BLE link ----

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback phone = sg.getGattCallback();
        sg.setGattCallback(new Link(phone));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.fitPatchServiceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattUuids.writeUuid, PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic note = new BluetoothGattCharacteristic(GattUuids.notifyUuid, PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        note.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.cccdUuidText),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(note);
        sg.addDiscoverableService(service);
        radio.execute(() -> {
            if (sg.isClosed()) return;
            gatt = g;
            app = phone;
            notify = note;
            notifying = false;
            packets.clear();
            sg.notifyConnection(device.getAddress());
        });
    }

    /** Between the phone's GATT client and the stand: what the phone writes reaches the stand. */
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
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            phone.onCharacteristicWrite(g, c, status);
            radio.execute(() -> received(value));
        }
    }

    private void received(byte[] f) {
        if (f.length < 20 || (f[0] & 0xFF) != 0xFF) return;
        int channel = f[1] & 0xFF, sequence = f[2] & 0xFF, command = f[3] & 0xFF;
        switch (command) {
            case 0x11: send(1, 0, 0x12, new byte[0]); break;      // handshake
            case 0x12: sendWifiList(); break;
            case 0x21:                                             // a config packet
                packets.put(sequence, Arrays.copyOfRange(f, 4, 19));
                if (packets.size() == channel) {
                    takeConfig(channel);
                    send(1, 0, 0x21, new byte[]{0});
                }
                break;
            case 0x22: send(1, 0, 0x22, new byte[]{(byte) connectionTest()}); break;
            default: break;
        }
    }

    private void sendWifiList() {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String name : networks.keySet()) {
            byte[] b = name.getBytes(StandardCharsets.UTF_8);
            names.write(b, 0, b.length);
            names.write(0);
        }
        byte[] all = names.toByteArray();
        int count = (all.length + 14) / 15;
        for (int i = 0; i < count; i++) {
            send(count, i, 0x12, Arrays.copyOfRange(all, i * 15, Math.min(all.length, i * 15 + 15)));
        }
    }

    /** The packets in order; zero bytes came as FE, which UTF-8 text never holds. */
    private void takeConfig(int count) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] p = packets.get(i);
            if (p == null) return;
            for (byte b : p) if (b != 0 && b != (byte) 0xFE) text.write(b);
        }
        packets.clear();
        Matcher m = NEW_CONFIG.matcher(new String(text.toByteArray(), StandardCharsets.UTF_8));
        if (m.matches()) {
            ssid = m.group(1);
            key = m.group(2);
            server = m.group(3);
            port = m.group(4);
        }
    }

    private int connectionTest() {
        online = false;
        if (ssid == null || !networks.containsKey(ssid)) return 3;
        if (!networks.get(ssid).equals(key)) return 2;
        online = uplinkResult == 0;
        return uplinkResult;
    }

    private void send(int channel, int sequence, int command, byte[] data) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = notify;
        if (g == null || c == null || !notifying || !shadowOf(g).isConnected()) return;
        byte[] f = new byte[20];
        f[0] = (byte) 0xFF;
        f[1] = (byte) channel;
        f[2] = (byte) sequence;
        f[3] = (byte) command;
        System.arraycopy(data, 0, f, 4, data.length);
        c.setValue(f);
        try {
            app.onCharacteristicChanged(g, c, f);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}

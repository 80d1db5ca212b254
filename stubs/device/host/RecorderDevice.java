// Stand-in for the BLE voice recorder (a device: not rebuilt, a plain stand-in). It drives the real
// Android Bluetooth and Wi-Fi classes through Robolectric's shadows: it advertises, accepts the GATT
// connection, serves the three services the app looks for, answers each *APP# command from its own
// state (its recordings, battery, bound flag), and serves its recordings over a TCP or UDP server
// on 127.0.0.1 that it announces as its Wi-Fi hotspot. Settings come from a small JSON file.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetwork;

public final class RecorderDevice {
    static final int LIST_CHUNK = 400;
    static final int FILE_PACKET = 1024;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public final JSONObject settings;
    public final int version;
    public final List<JSONObject> recordings = new ArrayList<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public boolean bound;
    public boolean silent;
    public boolean corruptNext;
    public int dropOnce;
    public boolean refuseWifi;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public int mtu = 23;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Object> scansSeen = new HashSet<>();
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic monitor;
    private String list = "";
    private String paired;
    private JSONObject note;
    private JSONObject recording;
    private boolean streaming;
    private long recordStart;
    private int marks;
    private OpusEncoder encoder;
    private long tone;
    private ServerSocket tcpServer;
    private DatagramSocket udpServer;
    private Socket tcpClient;
    private volatile Thread sender;
    private int clientPort;

    public RecorderDevice(JSONObject settings) throws Exception {
        this.settings = settings;
        this.version = settings.optInt("protocolVersion", 20);
        JSONArray files = settings.optJSONArray("recordings");
        for (int i = 0; files != null && i < files.length(); i++) {
            this.recordings.add(files.getJSONObject(i));
        }
        this.bound = (settings.optInt("flags") & 0x40) != 0;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(settings.optString("mac", "C0:DE:00:00:00:01"));
        shadowOf(this.device).setName(settings.optString("name", "Recorder"));
        shadowOf(this.device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises once to each LE scan that started since the last call. */
    public void advertise() {
        Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
        this.scansSeen.retainAll(scans);
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (this.scansSeen.add(scan)) {
                scan.onLeScan(this.device, this.settings.optInt("rssi", -60), scanRecord());
            }
        }
    }

    /** Flags, complete name and the manufacturer data the app parses. */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = this.settings.optString("name", "Recorder").getBytes();
        byte[] sku = this.settings.optString("sku", "").getBytes();
        int features = 0;
        JSONArray bits = this.settings.optJSONArray("features");
        for (int i = 0; bits != null && i < bits.length(); i++) {
            features |= 1 << bits.optInt(i);
        }
        String[] mac = this.device.getAddress().split(":");
        // The record has no size cap, but legacy advertising carries at most 31 bytes. The default
        // eight-letter name with no sku already fills it: 3 flag bytes, 10 name bytes and 18
        // manufacturer bytes. Any longer name, or any sku, makes a record that a real
        // advertisement cannot hold.
        out.write(new byte[] {2, 1, 6, (byte) (name.length + 1), 9}, 0, 5);
        out.write(name, 0, name.length);
        out.write(new byte[] {(byte) (17 + sku.length), (byte) 0xFF, 0x5A, 0x01, (byte) this.version}, 0, 5);
        for (String part : mac) {
            out.write(Integer.parseInt(part, 16));
        }
        out.write(this.bound ? 0x40 : 0);
        out.write(this.settings.optInt("type", 1));
        out.write(this.settings.optInt("model", 2));
        out.write(new byte[] {(byte) (features >>> 24), (byte) (features >>> 16), (byte) (features >>> 8), (byte) features}, 0, 4);
        out.write(sku, 0, sku.length);
        return out.toByteArray();
    }

    /** Runs inside connectGatt: offers the services, then accepts or refuses the link. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.app = shadow.getGattCallback();
        BluetoothGattService primary = service("06068d0c-6b97-11ef-b864-0240ac120002");
        primary.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("06068d1c-6b97-11ef-b864-0241ac120002"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        primary.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("06068d2c-6b97-11ef-b864-0242ac120002"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        this.monitor = notifying(primary, "06068d3c-6b97-11ef-b864-0243ac120002");
        shadow.addDiscoverableService(primary);
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        notifying(battery, "00002a19-0000-1000-8000-00805f9b34fb");
        shadow.addDiscoverableService(battery);
        if (this.settings.optBoolean("otaService", true)) {
            BluetoothGattService ota = service("00239a6f-c616-89bb-3374-f05af588a7b3");
            ota.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00239a7f-c616-89bb-3374-f15af588a7b3"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifying(ota, "00239a8f-c616-89bb-3374-f25af588a7b3");
            shadow.addDiscoverableService(ota);
        }
        shadow.allowCharacteristicNotification(this.monitor);
        shadow.setGattCallback(new Link());
        if (this.settings.optBoolean("accept", true)) {
            this.main.post(() -> shadow.notifyConnection(this.device.getAddress()));
        } else {
            this.main.post(() -> this.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Sees what the app's GATT calls do and hands each report on to the app. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                RecorderDevice.this.streaming = false;
                closeWifi(false);
            }
            RecorderDevice.this.app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            RecorderDevice.this.app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            RecorderDevice.this.mtu = mtu;
            RecorderDevice.this.app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            RecorderDevice.this.app.onDescriptorWrite(gatt, descriptor, status);
            if (descriptor.getCharacteristic() == RecorderDevice.this.monitor
                    && !"none".equals(RecorderDevice.this.settings.optString("wifi", "none"))) {
                RecorderDevice.this.main.postDelayed(RecorderDevice.this::openWifi, 500);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            RecorderDevice.this.app.onCharacteristicWrite(gatt, characteristic, status);
            RecorderDevice.this.main.post(() -> command(command));
        }
    }

    /** Sends a frame as notifications on the monitor characteristic, split by the MTU. */
    public void notify(byte[] frame) {
        if (!shadowOf(this.gatt).isConnected()) {
            return;
        }
        // Frames go out as soon as the link is up, whether or not the app has written the
        // descriptor that enables notifications. Under the Bluetooth spec, a GATT server sends
        // notifications only after the client has enabled them in that descriptor.
        for (int i = 0; i < frame.length; i += this.mtu - 3) {
            this.monitor.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + this.mtu - 3)));
            this.app.onCharacteristicChanged(this.gatt, this.monitor);
        }
    }

    public void notify(String frame) {
        notify(frame.getBytes());
    }

    private long checksum(byte[] data) {
        if (this.version >= 18) {
            CRC32 crc = new CRC32();
            crc.update(data);
            return crc.getValue();
        }
        long sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    private JSONObject find(int sn) {
        synchronized (this.recordings) {
            for (JSONObject file : this.recordings) {
                if (file.optInt("sn") == sn) {
                    return file;
                }
            }
        }
        return null;
    }

    private int nextSn() {
        int sn = 0;
        synchronized (this.recordings) {
            for (JSONObject file : this.recordings) {
                sn = Math.max(sn, file.optInt("sn"));
            }
        }
        return sn + 1;
    }

    /** A recording's bytes are made from its sn. */
    static byte[] content(JSONObject file) {
        byte[] data = new byte[file.optInt("size")];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (file.optInt("sn") * 31 + i * 7);
        }
        return data;
    }

    /** One packet of a recording, with its header: "*DEV#<kind>#sn#packets#packet#size#checksum#". */
    private byte[] packet(String kind, JSONObject file, int packet) {
        byte[] data = content(file);
        int packets = Math.max(1, (data.length + FILE_PACKET - 1) / FILE_PACKET);
        byte[] part = Arrays.copyOfRange(data, (packet - 1) * FILE_PACKET, Math.min(data.length, packet * FILE_PACKET));
        long sum = checksum(part) + (this.corruptNext ? 1 : 0);
        this.corruptNext = false;
        byte[] header = ("*DEV#" + kind + "#" + file.optInt("sn") + "#" + packets + "#" + packet + "#" + part.length + "#" + sum + "#").getBytes();
        byte[] frame = Arrays.copyOf(header, header.length + part.length);
        System.arraycopy(part, 0, frame, header.length, part.length);
        return frame;
    }

    private static int packets(JSONObject file) {
        return Math.max(1, (file.optInt("size") + FILE_PACKET - 1) / FILE_PACKET);
    }

    private void delete(JSONObject file) {
        synchronized (this.recordings) {
            this.recordings.remove(file);
        }
    }

    /** Answers one command the app wrote, from the device's own state. */
    void command(byte[] bytes) {
        String text = new String(bytes);
        String[] p = text.split("#");
        this.received.add(text);
        if (this.silent || p.length < 2 || !"*APP".equals(p[0])) {
            return;
        }
        try {
            switch (p[1]) {
                case "version":
                    notify("*DEV#version#" + this.settings.optString("software", "1.0.0") + "#" + this.settings.optString("hardware", "1.0") + "#");
                    break;
                case "battery": {
                    JSONObject battery = this.settings.optJSONObject("battery");
                    battery = battery != null ? battery : new JSONObject();
                    notify("*DEV#battery#" + battery.optInt("left", 80) + "#" + battery.optInt("right", 80) + "#" + battery.optInt("case", 100) + "#");
                    break;
                }
                case "mem": {
                    long total = this.settings.optLong("totalKB", 4_000_000);
                    long used = 0;
                    synchronized (this.recordings) {
                        for (JSONObject file : this.recordings) {
                            used += (file.optInt("size") + 1023) / 1024;
                        }
                    }
                    notify("*DEV#mem#" + (total - used) + "#" + total + "#");
                    break;
                }
                case "authsn":
                    notify("*DEV#authsn#" + this.settings.optString("authSN", "AUTH0001") + "#" + this.device.getAddress() + "#"
                            + this.settings.optString("wifiMac", "C0:DE:00:00:00:02") + "#"
                            + (this.version >= 19 ? this.settings.optString("labelSN", "LABEL0001") + "#" : ""));
                    break;
                case "sdkkey":
                    notify(concat("*DEV#sdkkey#", Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(bytes, 12, 28)), 16), "#"));
                    break;
                case "appkey":
                    // No key is accepted: the stand-in refuses every app key.
                    notify("*DEV#appkey#1#");
                    break;
                case "algkey":
                    notify(concat("*DEV#algkey#", Arrays.copyOfRange(bytes, 12, 28), "#"));
                    break;
                case "rtc":
                    notify("*DEV#rtc#0#" + p[2] + "#");
                    break;
                case "ostype":
                    notify("*DEV#ostype#");
                    notify("*DEV#bound#0#" + (this.bound ? 1 : 0) + "#");
                    break;
                case "unbound":
                    this.bound = false;
                    if ("1".equals(p[3])) {
                        synchronized (this.recordings) {
                            this.recordings.clear();
                        }
                    }
                    notify("*DEV#unbound#0#0#");
                    break;
                case "devpair":
                    this.paired = p[2];
                    notify("*DEV#devpair#0#");
                    break;
                case "devunpair":
                    notify("*DEV#devunpair#" + (this.paired != null ? 0 : 1) + "#");
                    this.paired = null;
                    break;
                case "flashnote":
                    flashNote("1".equals(p[2]));
                    break;
                case "recmark":
                    if (this.recording == null) {
                        notify("*DEV#recmark#1#0#none#0#0#0#");
                    } else {
                        notify("*DEV#recmark#0#" + this.recording.optInt("sn") + "#" + this.recording.optString("name") + "#" + ++this.marks
                                + "#" + (SystemClock.uptimeMillis() - this.recordStart) + "#" + this.recording.optInt("scene") + "#");
                    }
                    break;
                case "record":
                    record(Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                    break;
                case "getlist":
                    notify("*DEV#getlist#0#");
                    synchronized (this.recordings) {
                        JSONArray files = new JSONArray();
                        for (JSONObject file : this.recordings) {
                            files.put(new JSONObject().put("sn", file.optInt("sn")).put("name", file.optString("name"))
                                    .put("size", file.optInt("size")).put("scene", file.optInt("scene"))
                                    .put("start_time", file.optLong("start_time", 1700000000L + file.optInt("sn") * 3600L))
                                    .put("end_time", file.optLong("end_time", 1700000000L + file.optInt("sn") * 3600L + 600L))
                                    .put("frame_size", 40));
                        }
                        this.list = files.toString();
                    }
                    notify("*DEV#flist#" + this.list.length() + "#" + ((this.list.length() + LIST_CHUNK - 1) / LIST_CHUNK) + "#");
                    break;
                case "listreq": {
                    int packet = Integer.parseInt(p[3]);
                    if (packet > 0) {
                        byte[] chunk = this.list.substring((packet - 1) * LIST_CHUNK, Math.min(this.list.length(), packet * LIST_CHUNK)).getBytes();
                        long sum = checksum(chunk) + (this.corruptNext ? 1 : 0);
                        this.corruptNext = false;
                        notify(concat("*DEV#listreq#" + packet + "#" + chunk.length + "#" + sum + "#", chunk, ""));
                    }
                    break;
                }
                case "opusfile": {
                    JSONObject file = find(Integer.parseInt(p[3]));
                    int packet = Integer.parseInt(p[4]);
                    if (file != null && packet == 0 && "1".equals(p[5])) {
                        delete(file);
                    } else if (file != null && packet > 0) {
                        // Reading a packet from flash takes the device 20 ms.
                        this.main.postDelayed(() -> notify(packet("opusfile", file, packet)), 20);
                    }
                    break;
                }
                case "filecmd":
                    notify("*DEV#filecmd#0#");
                    break;
                case "delfile":
                    notify(deleted(p));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String deleted(String[] p) {
        JSONObject file = find(Integer.parseInt(p[2]));
        if (file != null) {
            delete(file);
        }
        return "*DEV#delfile#" + (file != null ? 0 : 1) + "#" + p[2] + "#" + p[3] + "#";
    }

    private static byte[] concat(String head, byte[] data, String tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(), 0, head.length());
        out.write(data, 0, data.length);
        out.write(tail.getBytes(), 0, tail.length());
        return out.toByteArray();
    }

    private int formatCode() {
        return this.settings.optInt("rateCode", 1);
    }

    private void flashNote(boolean start) throws Exception {
        if (start) {
            this.note = new JSONObject().put("sn", nextSn()).put("name", "note_" + nextSn() + ".opus").put("scene", 3);
            this.recordStart = SystemClock.uptimeMillis();
        }
        if (this.note == null) {
            notify("*DEV#flashnote#0#0#none#" + formatCode() + "#");
            return;
        }
        notify("*DEV#flashnote#" + (start ? 1 : 0) + "#" + this.note.optInt("sn") + "#" + this.note.optString("name") + "#" + formatCode() + "#");
        if (!start) {
            this.note.put("size", (int) (SystemClock.uptimeMillis() - this.recordStart) * 2);
            synchronized (this.recordings) {
                this.recordings.add(this.note);
            }
            this.note = null;
        }
    }

    /** Action 1 starts, 2 pauses, 3 resumes and 0 stops a recording; its audio streams while it runs. */
    private void record(int action, int mode) throws Exception {
        if (action == 1) {
            this.recording = new JSONObject().put("sn", nextSn()).put("name", "rec_" + nextSn() + ".opus").put("scene", mode).put("size", 0);
            this.recordStart = SystemClock.uptimeMillis();
            this.marks = 0;
        }
        JSONObject file = this.recording != null ? this.recording : new JSONObject().put("name", "none");
        int duration = this.recording != null ? (int) (SystemClock.uptimeMillis() - this.recordStart) : 0;
        String tail = file.optInt("sn") + "#" + file.optString("name") + "#";
        if (this.version >= 24) {
            notify("*DEV#record#" + action + "#" + mode + "#" + formatCode() + "#0#" + duration + "#" + tail);
        } else if (this.version >= 20) {
            notify("*DEV#record#" + action + "#" + mode + "#" + formatCode() + "#0#0#" + duration + "#" + tail);
        } else {
            notify("*DEV#record#" + action + "#" + mode + "#" + formatCode() + "#0#0#");
        }
        boolean wasStreaming = this.streaming;
        this.streaming = this.recording != null && (action == 1 || action == 3);
        if (action == 0 && this.recording != null) {
            synchronized (this.recordings) {
                this.recordings.add(this.recording);
            }
            this.recording = null;
        }
        if (this.streaming && !wasStreaming) {
            this.main.postDelayed(this::stream, 100);
        }
    }

    /** Every 100 ms of recording: five Opus frames of a 440 Hz tone, of equal size. */
    private void stream() {
        if (!this.streaming) {
            return;
        }
        try {
            int samples = new int[] {160, 320, 640}[Math.min(2, formatCode() & 0xFF)];
            if (this.encoder == null) {
                this.encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                this.encoder.setUseVBR(false);
                this.encoder.setBitrate(16000);
            }
            int frameBytes = samples / 8;
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            short[] pcm = new short[samples];
            byte[] packet = new byte[frameBytes];
            for (int k = 0; k < 5; k++) {
                for (int i = 0; i < samples; i++, this.tone++) {
                    pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * this.tone / 16000.0));
                }
                this.encoder.encode(pcm, 0, samples, packet, 0, frameBytes);
                frames.write(packet, 0, frameBytes);
            }
            this.recording.put("size", this.recording.optInt("size") + frames.size());
            notify(concat("*DEV#stream#" + frames.size() + "#" + frameBytes + "#", frames.toByteArray(), ""));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.main.postDelayed(this::stream, 100);
    }

    /** Opens the server of the device's hotspot on 127.0.0.1 and announces it. */
    void openWifi() {
        try {
            int serverPort;
            try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
                this.clientPort = probe.getLocalPort();
            }
            if ("tcp".equals(this.settings.optString("wifi"))) {
                this.tcpServer = new ServerSocket(0, 1, LOOPBACK);
                serverPort = this.tcpServer.getLocalPort();
                start(this::serveTcp);
            } else {
                this.udpServer = new DatagramSocket(0, LOOPBACK);
                serverPort = this.udpServer.getLocalPort();
                start(this::serveUdp);
            }
            if (this.refuseWifi) {
                closeWifi(false);
            }
            notify("*DEV#wifi#1#127.0.0.1#" + serverPort + "#127.0.0.1#" + this.clientPort + "#"
                    + this.settings.optString("ssid", "Recorder-AP") + "#" + this.settings.optString("password", "recorder123") + "#");
            this.main.postDelayed(this::answerNetworkRequest, 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone finds the hotspot: the app's network request becomes available. */
    private void answerNetworkRequest() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Every registered callback gets onAvailable, whatever its request asked for; Android
            // calls only the callbacks whose NetworkRequest the network satisfies.
            start(() -> callback.onAvailable(ShadowNetwork.newInstance(7)));
        }
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "recorder-wifi");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the hotspot; when asked, it tells the app first with *DEV#wifi#0#. */
    public void closeWifi(boolean announce) {
        if (announce && (this.tcpServer != null || this.udpServer != null)) {
            notify("*DEV#wifi#0#");
        }
        try {
            if (this.tcpClient != null) {
                this.tcpClient.close();
            }
            if (this.tcpServer != null) {
                this.tcpServer.close();
            }
            if (this.udpServer != null) {
                this.udpServer.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
        this.tcpServer = null;
        this.udpServer = null;
        this.tcpClient = null;
    }

    private void serveTcp() {
        try (Socket socket = this.tcpServer.accept()) {
            this.tcpClient = socket;
            OutputStream out = socket.getOutputStream();
            out.write("*DEV#filecmd#1#".getBytes());
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (String command : new String(buffer, 0, n).split("(?=\\*APP#)")) {
                    String[] p = command.split("#");
                    this.received.add(command);
                    if (this.silent) {
                        continue;
                    }
                    if (p[1].equals("filect")) {
                        send(out, find(Integer.parseInt(p[3])), Integer.parseInt(p[4]), "1".equals(p[5]));
                    } else if (p[1].equals("filecmd")) {
                        this.sender = null;
                        write(out, "*DEV#filecmd#0#".getBytes());
                        this.main.post(() -> closeWifi(true));
                    } else if (p[1].equals("delfile")) {
                        write(out, deleted(p).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            // the link is closed
        }
    }

    private static void write(OutputStream out, byte[] frame) throws Exception {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** Streams the packets of a recording from the one asked for; a newer request replaces it. */
    private void send(OutputStream out, JSONObject file, int from, boolean delete) {
        Thread job = new Thread(() -> {
            try {
                for (int packet = from; file != null && packet <= packets(file); packet++) {
                    if (this.sender != Thread.currentThread() || packet == this.dropOnce) {
                        this.dropOnce = packet == this.dropOnce ? 0 : this.dropOnce;
                        return;
                    }
                    // Reading a packet from flash takes the device 20 ms.
                    Thread.sleep(20);
                    write(out, packet("filect", file, packet));
                }
                if (delete && file != null) {
                    delete(file);
                }
            } catch (Exception e) {
                // the link is closed
            }
        });
        this.sender = job;
        job.start();
    }

    private void serveUdp() {
        DatagramSocket socket = this.udpServer;
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                String command = new String(buffer, 0, in.getLength());
                String[] p = command.split("#");
                this.received.add(command);
                byte[] reply = null;
                if (this.silent) {
                    continue;
                }
                if (p[1].equals("opusfile")) {
                    JSONObject file = find(Integer.parseInt(p[3]));
                    int packet = Integer.parseInt(p[4]);
                    if (file != null && packet == 0 && "1".equals(p[5])) {
                        delete(file);
                    } else if (file != null && packet > 0 && packet != this.dropOnce) {
                        reply = packet("opusfile", file, packet);
                    } else if (packet == this.dropOnce) {
                        this.dropOnce = 0;
                    }
                } else if (p[1].equals("delfile")) {
                    reply = deleted(p).getBytes();
                }
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, LOOPBACK, this.clientPort));
                }
            }
        } catch (Exception e) {
            // the hotspot is closed
        }
    }
}

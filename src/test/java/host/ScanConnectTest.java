/*
 * Covers the path from scanning to a ready connection and back: permission handling, scan timing,
 * connect arguments, the key exchange, retries after a GATT failure, scan record parsing, and the
 * BleClient command queue driven directly. The timing checks rest on the sums of the scripted
 * waits.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.core.BleRegistry;
import app.model.BleDevice;
import app.task.SendTask;
import cache.DeviceMap;
import core.ConnectionManager;
import scanner.BleScanner;
import transport.BleClient;

public class ScanConnectTest extends AppTest {
    static final String CONNECT = "connect {\"deviceId\": \"C0:DE:00:00:00:01\"}";

    @Test
    public void scanFindsTheRecorderOnceAndStopsAfterTenSeconds() throws Exception {
        start("{\"name\": \"R1\", \"rssi\": -42}");
        List<String> lines = run("init", "startScan", "grant", "wait 100", "wait 100");
        assertHas(lines, "startScan -> success null");
        assertHas(lines, "event {type=scanStarted, success=true}");
        // Two waits of 100 ms still report the device only once, so the same recorder is not
        // printed again.
        assertEquals(1, count(lines, "event {type=deviceFound, deviceId=C0:DE:00:00:00:01, name=R1, rssi=-42}"));
        assertEquals(2, BleScanner.scanAction.state);
        // The waits now total 10100 ms since startScan, past the 10 s limit, so the scan has
        // stopped on its own.
        run("wait 9900");
        assertEquals(1, BleScanner.scanAction.state);
        assertHas(run("startScan", "wait 100"), "deviceFound");
        assertEquals(List.of("stopScan -> success null"), run("stopScan"));
        assertEquals(1, BleScanner.scanAction.state);
        // With Bluetooth off, the call itself succeeds and the failure arrives as a scanStarted
        // event.
        assertEquals(List.of("startScan -> success null", "event {type=scanStarted, success=false}"), run("bluetooth off", "startScan"));
    }

    @Test
    public void scanAsksForThePermissionsItLacks() throws Exception {
        start("{}");
        List<String> lines = run("init", "startScan", "startScan", "deny");
        // The first startScan leads to a single request for both permissions, and its own answer
        // comes only after the deny.
        assertEquals("permission request [android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]", lines.get(2));
        // A second startScan fails at once while the request is still open.
        assertEquals("startScan -> error PERMISSION_REQUEST_IN_PROGRESS: Bluetooth permission request is already in progress.", lines.get(3));
        assertEquals("startScan -> error PERMISSION_DENIED: Bluetooth scan permission was denied. "
                + "{permissions=[android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]}", lines.get(4));
        run("startScan");
        // An interrupted dialog comes back with no data, which Activity turns into empty arrays.
        ReflectionHelpers.callInstanceMethod(Activity.class, this.dart.activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(this.dart.activity).getLastRequestedPermission().requestCode), ClassParameter.from(Intent.class, null));
        assertEquals("startScan -> error PERMISSION_DENIED: Bluetooth scan permission was denied. {permissions=[]}", this.dart.out.get(this.dart.out.size() - 1));
        // With no activity attached, the app can't ask, so startScan fails at once with a
        // different message.
        this.dart.activity.getFlutterEngine().detachFromActivity();
        assertEquals(List.of("startScan -> error PERMISSION_DENIED: Bluetooth scan permission is required before scanning. "
                + "{permissions=[android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]}"), run("startScan"));
    }

    @Test
    public void connectMakesTheDeviceReadyAndExchangesItsKeys() throws Exception {
        start("{\"software\": \"3.1\", \"hardware\": \"H2\", \"battery\": {\"left\": 50, \"right\": 40, \"case\": 30}}");
        assertEquals(List.of("getDeviceInfo -> error NOT_CONNECTED: No device connected"), run("getDeviceInfo"));
        run("init", "startScan", "grant", "wait 100");
        // A missing deviceId and an unknown one both fail at once; only the scanned address
        // connects.
        List<String> lines = run("connect", "connect {\"deviceId\": \"AA:BB:CC:DD:EE:FF\"}", CONNECT, "wait 500");
        assertEquals("connect -> error INVALID_ARGS: deviceId required", lines.get(0));
        assertEquals("connect -> error DEVICE_NOT_FOUND: Device AA:BB:CC:DD:EE:FF not found. Run startScan first.", lines.get(1));
        // After deviceReady, the app reports battery, version and bound state, in that order.
        assertEquals(List.of("connect -> success null", "event {type=deviceReady}",
                "event {type=batteryUpdate, left=50, right=40, caseBattery=30}",
                "event {type=versionInfo, softwareVersion=3.1, hardwareVersion=H2}",
                "event {type=boundUpdate, success=true, isBound=false}"), lines.subList(2, lines.size()));
        List<String> sent = this.dart.device.received;
        // Each key and setup command must have been sent; they are matched by prefix because their
        // arguments vary.
        for (String command : new String[] {"*APP#battery#", "*APP#version#", "*APP#sdkkey#", "*APP#algkey#", "*APP#rtc#", "*APP#ostype#0#"}) {
            assertTrue(command + " in " + sent, sent.stream().anyMatch(text -> text.startsWith(command)));
        }
        assertEquals(16, com.nveasy.ble.NoiseCancellation.a.length);
        // After connecting, the map read through client holds the device by its MAC, and the map
        // read through listener is empty.
        ConnectionManager registry = (ConnectionManager) ConnectionManager.getInstance().connections;
        assertTrue(((DeviceMap) registry.client).containsKey("C0:DE:00:00:00:01"));
        assertTrue(((HashMap<?, ?>) registry.listener).isEmpty());
        assertEquals(List.of("getDeviceInfo -> success {name=Recorder, mac=C0:DE:00:00:00:01, sku=, hardwareModel=0102, "
                + "protocolVersion=20, isConnected=true, isBound=false}"), run("getDeviceInfo"));
        // Disconnecting empties that map, and the GATT registry no longer finds the link.
        assertEquals(List.of("disconnect -> success null", "event {type=deviceDisconnected, deviceId=C0:DE:00:00:00:01}"), run("disconnect"));
        assertTrue(((DeviceMap) registry.client).isEmpty());
        assertNull(BleRegistry.clientInstance.registry.findConnectionFor(new BleDevice(this.dart.device.device, 0, null)));
        assertEquals(List.of("getDeviceInfo -> error NOT_CONNECTED: No device connected"), run("getDeviceInfo"));
    }

    @Test
    public void appKeyIsRefusedFromProtocolVersion21() throws Exception {
        start("{\"protocolVersion\": 21}");
        // With protocol version 21, an appKey given at init ends the connection: the app still
        // sends appkey, then reports APP_KEY and disconnects.
        run("init {\"appKey\": \"0123456789abcdef\"}", "startScan", "grant", "wait 100");
        List<String> lines = run(CONNECT, "wait 500");
        assertHas(lines, "event {type=error, errorType=APP_KEY}");
        assertHas(lines, "event {type=deviceDisconnected, deviceId=C0:DE:00:00:00:01}");
        assertTrue(this.dart.device.received.stream().anyMatch(text -> text.startsWith("*APP#appkey#")));
    }

    @Test
    public void aMissingServiceGivesANotifyError() throws Exception {
        // Without the OTA service, notify setup fails and the device is never reported ready.
        List<String> lines = connect("{\"otaService\": false}");
        assertHas(lines, "event {type=error, errorType=NOTIFY}");
        assertLacks(lines, "deviceReady");
    }

    @Test
    public void aGattFailureIsRetriedThreeTimesThreeSecondsApart() throws Exception {
        start("{\"accept\": false}");
        run("init", "startScan", "grant", "wait 100");
        // Attempts start at 0, 3000, 6000 and 9000 ms. By 8900 ms three GATT objects exist and
        // nothing has failed; by 9100 ms the fourth attempt has failed and connectFailed is
        // printed.
        assertLacks(run(CONNECT, "wait 8900"), "connectFailed");
        assertEquals(3, shadowOf(this.dart.device.device).getBluetoothGatts().size());
        assertEquals(List.of("event {type=connectFailed, deviceId=C0:DE:00:00:00:01, error=Gatt Exception Occurred! }"), run("wait 200"));
        assertEquals(4, shadowOf(this.dart.device.device).getBluetoothGatts().size());
    }

    @Test
    public void bluetoothOffGivesConnectFailed() throws Exception {
        start("{}");
        run("init", "startScan", "grant", "wait 100", "bluetooth off");
        // With Bluetooth off, connect answers success and then connectFailed without any wait.
        assertEquals(List.of("connect -> success null",
                "event {type=connectFailed, deviceId=C0:DE:00:00:00:01, error=Bluetooth not enable!}"), run(CONNECT));
    }

    @Test
    public void scanRecordGivesTheRecordersFields() throws Exception {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:DE:00:00:00:09");
        // A fixed record, read back through the fields BleDevice parses from it.
        byte[] record = {2, 1, 6, 20, (byte) 0xFF, 0x5A, 0x01, 17, 1, 2, 3, 4, 5, 6, 0x40, 1, 7, (byte) 0x80, 0, 0, 1, 'S', 'K', 'U', 0};
        BleDevice device = new BleDevice(bt, -50, record);
        assertEquals(17, device.protocolVersion);
        assertEquals(0x40, device.flags);
        assertEquals(1, device.getType());
        assertArrayEquals(new byte[] {1, 7}, device.hardwareBytes());
        assertTrue(device.supports(31));
        assertTrue(device.supports(0));
        assertFalse(device.supports(22));
        assertEquals("SKU", device.sku);
        // A record without the recorder's data leaves data null, and BleScanPresenter drops such
        // devices.
        assertNull(new BleDevice(bt, -50, new byte[] {2, 1, 6, 0}).data);
        // createChild parses a shorter payload into a device of its own and links it as
        // childDevice.
        BleDevice child = device.createChild(bt, new byte[] {0x5A, 1, 9, 1, 2, 3, 4, 5, 6, 0, 2, 3, 0, 0, 0, 4});
        assertEquals(9, child.protocolVersion);
        assertTrue(child.supports(2));
        assertEquals(child, device.childDevice);
    }

    @Test
    public void commandQueueRunsOneTaskUntilItsReplyOrTimeout() throws Exception {
        start("{}");
        run("init");
        StringBuilder done = new StringBuilder();
        // A bare queue: the tasks need no GATT, but next() performs nothing until registry is set.
        BleClient queue = new BleClient();
        queue.registry = BleRegistry.clientInstance.registry;
        for (String name : new String[] {"first", "second", "third"}) {
            // Each task only records its name, and its 250 ms timeout keeps it current until its
            // reply or the timer ends it.
            queue.enqueue(new SendTask(name, null, 0, 250) {
                @Override
                public void perform() {
                    done.append(name).append(' ');
                }
            });
        }
        // Enqueueing into an idle queue runs first at once, while the others wait.
        assertEquals("first ", done.toString());
        queue.onRequestComplete("second");
        assertEquals("first ", done.toString());
        // second starts when the reply for first arrives, at t = 0 for the waits below.
        queue.onRequestComplete("first");
        assertEquals("first second ", done.toString());
        run("wait 240");
        assertEquals("first second ", done.toString());
        // At 260 ms the 250 ms timer of second has fired, so third runs.
        run("wait 20");
        assertEquals("first second third ", done.toString());
    }
}

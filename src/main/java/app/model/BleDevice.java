/*
 * Built from a raw scan record, it walks the advertising structures and keeps the last
 * manufacturer payload of at least 16 bytes. From that payload it takes the version, flags and
 * sku, and the accessors read type, hardware bytes and feature bits from the same bytes.
 * createChild parses a payload given directly and links the result as childDevice.
 */
package app.model;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

/**
 * A recorder seen in a scan. Its manufacturer data (AD type 0xFF) holds: [0-1] company id, [2]
 * protocol version, [3-8] MAC, [9] flags (0x40 bound), [10] type, [10-11] hardware model, [12-15]
 * feature bits big-endian, then an optional ASCII sku.
 */
public final class BleDevice {
    public final BluetoothDevice bluetoothDevice;
    public final int rssi;
    public byte[] data;
    public int protocolVersion;
    public int flags;
    public String sku;
    public BleDevice childDevice;

    public BleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        int i = 0;
        // Each structure is a length byte, counting the type byte and data, then the type. A zero
        // length, or fewer than two bytes left, ends the walk. E.g. length 17 at i = 0 copies
        // bytes 2 to 17, 16 of them, and moves i to 18.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF) {
                parse(Arrays.copyOfRange(scanRecord, i + 2, Math.min(i + 1 + length, scanRecord.length)));
            }
            i += length + 1;
        }
    }

    private void parse(byte[] payload) {
        // Shorter payloads are ignored and leave data null, so getType, hardwareBytes and supports
        // need a parsed payload.
        if (payload.length < 16) {
            return;
        }
        this.data = payload;
        this.protocolVersion = payload[2] & 0xFF;
        this.flags = payload[9] & 0xFF;
        if (payload.length > 16) {
            this.sku = new String(payload, 16, payload.length - 16);
        }
    }

    public final BleDevice createChild(BluetoothDevice btDevice, byte[] payload) {
        BleDevice child = new BleDevice(btDevice, 0, null);
        child.parse(payload);
        this.childDevice = child;
        return child;
    }

    public final String key() {
        return this.bluetoothDevice.getAddress();
    }

    public final String mac() {
        return this.bluetoothDevice.getAddress();
    }

    public final String name() {
        return this.bluetoothDevice.getName();
    }

    public final int getType() {
        return this.data[10] & 0xFF;
    }

    public final byte[] hardwareBytes() {
        return Arrays.copyOfRange(this.data, 10, 12);
    }

    public final boolean supports(int feature) {
        int bits = (this.data[12] & 0xFF) << 24 | (this.data[13] & 0xFF) << 16 | (this.data[14] & 0xFF) << 8 | (this.data[15] & 0xFF);
        // Bit 0 is the lowest bit of byte 15; feature 9 reads bit 1 of byte 14.
        return (bits >>> feature & 1) != 0;
    }
}

/*
 * Each session sends commands through its own mtuQueue, which shares the shared client's registry
 * so both find the same BLE link. execute writes a queued task's data to primaryWrite, which must
 * be filled in once services are found. The transfer and recording flags feed one
 * connection-priority request, and the session builds its own FileReceiver wired to the event
 * sender.
 */
package app.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;

import app.core.BleRegistry;
import app.model.BleDevice;
import app.renrovia.BleEventSender;
import app.util.AppLog;
import transport.BleClient;

/** One device session: its characteristics, its command queue, its file receiver. */
public class DeviceConnection {
    public final BleDevice device;
    public final String appKey;
    public final BleEventSender eventSender;
    public final BleClient client = BleRegistry.clientInstance;
    public final BleClient mtuQueue = new BleClient();
    public final byte[] sdkKey = new byte[16];
    public final FileReceiver fileReceiver;
    public ChildDevice child;
    public BluetoothGattService primaryService;
    public BluetoothGattService batteryService;
    public BluetoothGattService otaService;
    public BluetoothGattCharacteristic primaryRead;
    public BluetoothGattCharacteristic primaryWrite;
    public BluetoothGattCharacteristic primaryMonitor;
    public BluetoothGattCharacteristic batteryLevel;
    public BluetoothGattCharacteristic otaWrite;
    public BluetoothGattCharacteristic otaNotify;
    public int expectedSize;
    public int frameChunkSize;
    public byte[] frameBuffer;
    public int receivedBytes;
    public int opusFileSn;
    public int opusPackets;
    public int opusPacket;
    public long opusChecksum;
    public byte[] opusBuffer;
    public boolean transferring;
    public boolean recording;

    public DeviceConnection(BleDevice device, String appKey, BleEventSender eventSender) {
        this.device = device;
        this.appKey = appKey;
        this.eventSender = eventSender;
        this.mtuQueue.registry = this.client.registry;
        this.fileReceiver = new FileReceiver(this);
        this.fileReceiver.listener = eventSender;
    }

    public final int sdkVersion() {
        return this.device.protocolVersion;
    }

    public final void sendCommand(String name, byte[] data, boolean waitReply, int timeoutMs) {
        // Tasks always start at packet 0. Without waitReply the timeout becomes 0, so the queue
        // waits for no reply; e.g. (false, 250) queues 0.
        this.mtuQueue.enqueue(new PacketSendTask(this, name, data, 0, waitReply ? timeoutMs : 0));
    }

    /** Writes the data of the running task to the write characteristic. */
    public final void execute(String name) {
        BleConnection link = this.client.registry.findConnectionFor(this.device);
        if (link == null || this.primaryWrite == null) {
            AppLog.warn("send " + name + " : device is not connected");
            return;
        }
        // A new BleClient wraps the found link for this one write. A missing link or write
        // characteristic logs a warning and writes nothing.
        new BleClient(link).write(this.primaryWrite, this.mtuQueue.current.data, new WriteFailureCallback());
    }

    public final void sendNoiseKey(byte[] key) {
        // 29 bytes is 12 for the prefix, 16 for the key and 1 for the closing #, so the key must
        // be 16 bytes. A longer key overflows the buffer, and a shorter one leaves zero bytes at
        // the end.
        ByteBuffer buffer = ByteBuffer.allocate(29);
        buffer.put("*APP#algkey#".getBytes()).put(key).put("#".getBytes());
        sendCommand("algkey", buffer.array(), true, 250);
    }

    public final void setTransferring(boolean transferring) {
        this.transferring = transferring;
        updatePriority();
    }

    public final void setRecordingState(boolean recording) {
        this.recording = recording;
        updatePriority();
    }

    /** A BLE transfer or a recording asks the link for high priority; otherwise it is balanced. */
    private void updatePriority() {
        BleConnection link = this.client.registry.findConnectionFor(this.device);
        BluetoothGatt gatt = link != null ? link.gatt : null;
        if (gatt != null) {
            // The request goes out on every flag change, even when the priority stays the same;
            // without a live gatt nothing is sent.
            gatt.requestConnectionPriority(this.transferring || this.recording
                    ? BluetoothGatt.CONNECTION_PRIORITY_HIGH : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }
}

/*
 * Drives the GATT calls of one link and a device's command queue. enableNotify and write store
 * their callback on the connection and post a guard message 5000 ms ahead; success removes that
 * message, and a refused GATT call cuts it short. The queue's synchronized methods and TimeoutTask
 * share this object's lock, so a reply and a timeout never both advance past the same task.
 */
package transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import java.util.LinkedList;
import java.util.UUID;

import app.model.BleDevice;
import app.protocol.BleConnection;
import app.protocol.DeviceDataHandler;
import app.protocol.WriteFailureCallback;
import app.task.SendTask;
import app.util.AppLog;
import ble.handler.BleMessageHandler;
import error.BleException;
import gatt.GattHelper;
import registry.ConnectionRegistry;
import task.TimeoutTask;

/**
 * Three roles, as built: the process-wide client in BleRegistry (application, adapter, registry of
 * GATT links); a connector for one link, new BleClient(connection), that starts notify and write
 * requests; and a device's command queue, which runs one SendTask at a time until its reply or
 * its timeout.
 */
public final class BleClient {
    public Context application;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter adapter;
    public ConnectionRegistry registry;
    public GattHelper config;
    public BleConnection connection;
    public BluetoothGatt gatt;
    public final BleMessageHandler handler = new BleMessageHandler(this, Looper.getMainLooper(), 2);
    public final LinkedList<SendTask> queue = new LinkedList<>();
    /**
     * The task still waiting for its reply; null means the queue is idle, and the next enqueue
     * then starts work at once.
     */
    public SendTask current;
    public TimeoutTask timeoutTask;

    public BleClient() {
    }

    public BleClient(BleConnection connection) {
        this.connection = connection;
        // The gatt reference is taken once here, so a later change to connection.gatt is not seen
        // by this client.
        this.gatt = connection.gatt;
    }

    /** Disconnects the GATT link of this device; the link reports the disconnection. */
    public final void removeDevice(BleDevice device) {
        BleConnection link = this.registry.findConnectionFor(device);
        if (link != null) {
            // Set before disconnect() is called, so the flag is already in place when the link
            // reports the disconnection.
            link.active = true;
            synchronized (link) {
                if (link.gatt != null) {
                    link.gatt.disconnect();
                }
            }
        }
    }

    public final void enableNotify(BluetoothGattCharacteristic characteristic, DeviceDataHandler callback) {
        callback.handler = this.handler;
        this.connection.notifyCallback = callback;
        // Posted before any GATT call, so an early onNotifyStarted still finds it to remove;
        // otherwise message 17 reaches the handler after 5000 ms.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(17, callback), 5000L);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // setCharacteristicNotification always runs first, and the descriptor is checked only if
        // it succeeds. Either failure swaps the delayed message for an immediate one.
        if (!this.gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            this.handler.removeMessages(17);
            this.handler.obtainMessage(17, callback).sendToTarget();
            return;
        }
        // Writing ENABLE_NOTIFICATION_VALUE to the client characteristic configuration descriptor
        // asks the peer to notify; the result of the write arrives asynchronously.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.gatt.writeDescriptor(descriptor);
    }

    public final void onNotifyStarted() {
        this.handler.removeMessages(17);
    }

    public final void write(BluetoothGattCharacteristic characteristic, byte[] data, WriteFailureCallback callback) {
        callback.handler = this.handler;
        this.connection.writeCallback = callback;
        this.handler.sendMessageDelayed(this.handler.obtainMessage(49, callback), 5000L);
        characteristic.setValue(data);
        // A refused write cancels message 49 and calls onFailure directly on the caller's thread
        // rather than through the handler.
        if (!this.gatt.writeCharacteristic(characteristic)) {
            this.handler.removeMessages(49);
            callback.onFailure(new BleException("gatt writeCharacteristic fail"));
        }
    }

    public final synchronized void enqueue(SendTask task) {
        this.queue.add(task);
        if (this.current == null) {
            next();
        }
    }

    /** The reply named name ends the running task, and the next one starts. */
    public final synchronized void onRequestComplete(String name) {
        // A reply for any other name is ignored: while "first" runs, onRequestComplete("second")
        // changes nothing.
        if (this.current != null && this.current.name.equals(name)) {
            // Dropping the timer keeps it from firing against the next task.
            this.handler.removeCallbacks(this.timeoutTask);
            next();
        }
    }

    public final synchronized void next() {
        this.current = this.queue.poll();
        // Without a registry, the polled task stays current and is never performed.
        if (this.current == null || this.registry == null) {
            return;
        }
        AppLog.debug("run task : " + this.current.name);
        this.current.perform();
        // For example, a timeoutMs of 250 posts a TimeoutTask that calls next() 250 ms later
        // unless the reply arrives first.
        if (this.current.timeoutMs > 0) {
            this.timeoutTask = new TimeoutTask(this, this.current);
            this.handler.postDelayed(this.timeoutTask, this.current.timeoutMs);
        } else {
            // A task with no timeout waits for no reply, so the following task runs at once within
            // this same call.
            next();
        }
    }
}

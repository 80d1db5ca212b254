/*
 * Turns each GATT callback into a message. Link steps go to this link's own handler; notify, write
 * and MTU results go to the handler of the callback registered for them. connectGatt must run
 * first: it records the GattCallback, retry count and state, and arms a 10-second timeout. The
 * remaining methods undo an attempt piece by piece: disconnect, close, buffers, callbacks and
 * characteristics.
 */
package app.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.BleRegistry;
import app.model.BleDevice;
import ble.handler.BleMessageHandler;
import handler.BleCallback;
import model.ConnectArgs;

/**
 * The GATT link of one device. Its handler gets the link's steps: 1 connect failed, 2
 * disconnected, 3 reconnect, 4 discover services, 5 discovery failed, 6 discovered, 7 connect
 * timeout. Results of notify, write and MTU requests go to their callbacks' handlers.
 */
public final class BleConnection extends BluetoothGattCallback {
    public final BleDevice device;
    /**
     * Runs on the main looper, so every step is handled on the main thread in posting order.
     */
    public final BleMessageHandler handler = new BleMessageHandler(this, Looper.getMainLooper(), 1);
    public BluetoothGatt gatt;
    public GattCallback callback;
    /**
     * 1 while connecting, 2 once connected. A disconnect is reported as step 1 in state 1, as step
     * 2 in state 3, and not at all otherwise.
     */
    public int state;
    public int retryCount;
    public boolean shouldReconnect;
    public boolean active;
    public DeviceDataHandler notifyCallback;
    public WriteFailureCallback writeCallback;
    public MtuFailureCallback mtuCallback;

    public BleConnection(BleDevice device) {
        this.device = device;
    }

    public final synchronized void connectGatt(BleDevice device, GattCallback callback, int retryCount) {
        this.callback = callback;
        this.retryCount = retryCount;
        this.state = 1;
        this.active = false;
        // Armed before connectGatt, so a device that never answers still ends as step 7 after
        // 10000 ms. Each connect outcome removes it first.
        this.handler.sendEmptyMessageDelayed(7, 10000L);
        // autoConnect is false, so the stack makes one direct attempt over LE.
        this.gatt = device.bluetoothDevice.connectGatt(BleRegistry.clientInstance.application, false, this, BluetoothDevice.TRANSPORT_LE);
        // A null gatt means the attempt was refused at once; it is reported as step 1 with status
        // -1.
        if (this.gatt == null) {
            this.handler.removeMessages(7);
            this.handler.obtainMessage(1, new ConnectArgs(-1, false)).sendToTarget();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Callbacks run on a binder thread and only post, so all state work happens on the main
        // looper.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.handler.removeMessages(7);
            this.state = 2;
            this.handler.sendEmptyMessage(4);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop while still connecting is a failed connect, carrying the stack's status.
            if (this.state == 1) {
                this.handler.removeMessages(7);
                this.handler.obtainMessage(1, new ConnectArgs(status, this.active)).sendToTarget();
            } else if (this.state == 3) {
                this.handler.obtainMessage(2, new ConnectArgs(status, this.active)).sendToTarget();
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.handler.obtainMessage(6, new ConnectArgs(status, this.active)).sendToTarget();
        } else {
            this.handler.sendEmptyMessage(5);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();
        data.putByteArray("notify_value", characteristic.getValue());
        post(this.notifyCallback, 19, data);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Bundle data = new Bundle();
        data.putInt("notify_status", status);
        post(this.notifyCallback, 18, data);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Bundle data = new Bundle();
        data.putInt("write_status", status);
        data.putByteArray("write_value", characteristic.getValue());
        post(this.writeCallback, 50, data);
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Bundle data = new Bundle();
        data.putInt("mtu_status", status);
        data.putInt("mtu_value", mtu);
        post(this.mtuCallback, 98, data);
    }

    /**
     * The message's obj is the callback itself; a missing callback or handler drops the result
     * silently.
     */
    private void post(BleCallback callback, int what, Bundle data) {
        Handler target = callback != null ? callback.handler : null;
        if (target != null) {
            Message message = target.obtainMessage(what, callback);
            message.setData(data);
            target.sendMessage(message);
        }
    }

    /** Ends the attempt on the link. */
    public final synchronized void clearPendingOperations() {
        // Only disconnects; gatt stays set until closeGatt releases it.
        if (this.gatt != null) {
            this.gatt.disconnect();
        }
    }

    public final void removeTimeouts() {
        this.handler.removeMessages(7);
    }

    public final synchronized void closeGatt() {
        // Nulling gatt makes repeat calls no-ops and leaves room for the next connectGatt.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
    }

    /** Drops a stream frame or file packet that the link left half received. */
    public final void clearBuffers() {
        // The buffers belong to the session of the last connectGatt's GattCallback; before any
        // connect there is nothing to clear.
        if (this.callback != null) {
            this.callback.connection.frameBuffer = null;
            this.callback.connection.opusBuffer = null;
            this.callback.connection.receivedBytes = 0;
        }
    }

    public final synchronized void clearCallbacks() {
        // Later results then find no callback, and post drops them.
        this.notifyCallback = null;
        this.writeCallback = null;
        this.mtuCallback = null;
    }

    /** The characteristics found on this link are gone with it. */
    public final void resetCharacteristics() {
        if (this.callback != null) {
            DeviceConnection connection = this.callback.connection;
            connection.primaryService = null;
            connection.primaryRead = null;
            connection.primaryWrite = null;
            connection.primaryMonitor = null;
            connection.batteryService = null;
            connection.batteryLevel = null;
            connection.otaService = null;
            connection.otaWrite = null;
            connection.otaNotify = null;
        }
    }
}

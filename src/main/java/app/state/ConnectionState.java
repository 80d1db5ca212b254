/*
 * Snapshot of a connection whose services are found, used for the final step. finishRequest
 * registers the session as connected, tells the plugin, and turns on notifications on whatever
 * primaryMonitor the session holds at that moment.
 */
package app.state;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

import app.core.BleRegistry;
import app.model.BleDevice;
import app.protocol.BleConnection;
import app.protocol.DeviceConnection;
import app.protocol.DeviceDataHandler;
import app.protocol.GattCallback;
import cache.DeviceMap;
import core.ConnectionManager;
import transport.BleClient;

/** A connection whose services are found; it is finished once the MTU is set or has failed. */
public final class ConnectionState {
    public final GattCallback callback;
    public final BleDevice device;
    public final BluetoothGatt gatt;
    public final int requestId;

    public ConnectionState(GattCallback callback, BleDevice device, BluetoothGatt gatt, int requestId) {
        this.callback = callback;
        this.device = device;
        this.gatt = gatt;
        this.requestId = requestId;
    }

    /** Moves the session from pending to connected and starts notifications on its monitor. */
    public final void finishRequest() {
        DeviceConnection connection = this.callback.connection;
        ConnectionManager registry = (ConnectionManager) ConnectionManager.getInstance().connections;
        // Locking the registry, which is also the lock its synchronized lookups use, moves the
        // session from the pending map to the connected one in one step. No lookup sees it in both
        // maps or in neither.
        synchronized (registry) {
            ((HashMap) registry.listener).remove(this.device.key());
            ((DeviceMap) registry.client).put(this.device.key(), connection);
        }
        this.callback.listener.plugin.setConnected(true);
        BleConnection link = BleRegistry.clientInstance.registry.findConnectionFor(this.device);
        // Without a link no notifications are enabled, though the session stays registered as
        // connected.
        if (link != null) {
            new BleClient(link).enableNotify(connection.primaryMonitor, new DeviceDataHandler(connection));
        }
    }
}

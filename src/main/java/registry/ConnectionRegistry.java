/*
 * Tracks GATT links in two maps keyed by device.key(): attempts still under way in a HashMap and
 * live links in a DeviceMap. Every method locks the registry, so lookups and removals from
 * different threads see one consistent state. A null device is never found and never counts as
 * connected.
 */
package registry;

import java.util.HashMap;

import app.model.BleDevice;
import app.protocol.BleConnection;
import cache.DeviceMap;

/** The GATT links by device key: pending while they connect, then connected. */
public final class ConnectionRegistry {
    public final int maxConnections;
    public final HashMap<Object, Object> pending = new HashMap<>();
    public final DeviceMap connections = new DeviceMap();

    public ConnectionRegistry(int maxConnections, boolean multiple) {
        this.maxConnections = maxConnections;
    }

    /** A link whose attempt has ended, connected or not, is no longer pending. */
    public final synchronized void register(BleConnection connection) {
        // Only the pending entry is dropped; the connections map is left as it was.
        this.pending.remove(connection.device.key());
    }

    public final synchronized boolean isConnected(BleDevice device) {
        return device != null && this.connections.containsKey(device.key());
    }

    public final synchronized BleConnection findConnectionFor(BleDevice device) {
        return device == null ? null : (BleConnection) this.connections.get(device.key());
    }
}

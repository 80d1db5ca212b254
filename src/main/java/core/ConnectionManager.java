/*
 * One class in two roles, told apart only by what its Object fields hold, so each method casts
 * them to the type its role needs. The registry methods synchronize on the registry instance, the
 * same lock ConnectionState takes to move a session to connected. The command methods run on
 * getInstance(), find the session through the registry, and queue an ASCII command that waits 250
 * ms for a reply.
 */
package core;

import java.util.HashMap;

import app.model.BleDevice;
import app.protocol.DeviceConnection;
import cache.DeviceMap;

/**
 * getInstance() is the SDK: client is the shared BleClient, connections the registry below and
 * listener the scan's PluginHolder. A plain new ConnectionManager() is that registry: client
 * maps connected sessions by device key, listener the pending ones.
 */
public final class ConnectionManager {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    private static final ConnectionManager instance = new ConnectionManager();
    public Object client;
    public Object connections;
    public Object listener;
    public Object appKey;

    public static ConnectionManager getInstance() {
        return instance;
    }

    private DeviceConnection session(BleDevice device) {
        // Reads the registry from connections, so these command methods need connections set, as
        // it is on getInstance().
        return ((ConnectionManager) this.connections).findConnection(device);
    }

    public final synchronized DeviceConnection findConnection(BleDevice device) {
        // A null device gives null without a lookup; the key is the device's Bluetooth address.
        return device == null ? null : (DeviceConnection) ((DeviceMap) this.client).get(device.key());
    }

    public final synchronized DeviceConnection findPendingConnection(BleDevice device) {
        return device == null ? null : (DeviceConnection) ((HashMap) this.listener).get(device.key());
    }

    public final synchronized boolean isConnected(BleDevice device) {
        return device != null && ((DeviceMap) this.client).containsKey(device.key());
    }

    public final synchronized void add(DeviceConnection connection) {
        ((DeviceMap) this.client).put(connection.device.key(), connection);
    }

    /**
     * Removes the key from both maps, so the session is gone whether it was connected or still
     * pending.
     */
    public final synchronized void removeConnection(DeviceConnection connection) {
        if (connection != null) {
            ((DeviceMap) this.client).remove(connection.device.key());
            ((HashMap) this.listener).remove(connection.device.key());
        }
    }

    /** Closes the GATT link of the session's device. */
    public final void disconnect(DeviceConnection connection) {
        if (connection != null) {
            connection.client.removeDevice(connection.device);
        }
    }

    /** Sets or clears the bound bit (0x40) of the device's flags. */
    public final void setBound(BleDevice device, boolean bound) {
        // Other flag bits are kept: 0x05 becomes 0x45 when bound, and 0x45 goes back to 0x05 when
        // unbound.
        device.flags = bound ? device.flags | 0x40 : device.flags & ~0x40;
    }

    public final void sendFlashNoteCommand(BleDevice device, int state) {
        DeviceConnection connection = session(device);
        // With no session the command is silently not sent.
        if (connection != null) {
            connection.sendCommand("flashnote", ("*APP#flashnote#" + state + "#").getBytes(), true, 250);
        }
    }

    public final void sendRecordCommand(BleDevice device, int action, int mode) {
        DeviceConnection connection = session(device);
        if (connection != null) {
            // E.g. action 1 and mode 2 send *APP#record#1#2#.
            connection.sendCommand("record", ("*APP#record#" + action + "#" + mode + "#").getBytes(), true, 250);
        }
    }

    public final void devicePair(BleDevice device, String sn, String earphoneMac, String caseMac, String labelSN) {
        DeviceConnection connection = session(device);
        if (connection != null) {
            // Fields are joined in order between # marks; a null argument is written as the text
            // null.
            connection.sendCommand("devpair", ("*APP#devpair#" + sn + "#" + earphoneMac + "#" + caseMac + "#" + labelSN + "#").getBytes(), true, 250);
        }
    }

    public final void deviceUnpair(BleDevice device) {
        DeviceConnection connection = session(device);
        if (connection != null) {
            connection.sendCommand("devunpair", "*APP#devunpair#".getBytes(), true, 250);
        }
    }
}

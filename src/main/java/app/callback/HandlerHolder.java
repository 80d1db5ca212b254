/*
 * Bridges scan callbacks to the Flutter plugin by sending it event maps. It reaches the plugin by
 * casting the receiver to ConnectionManager and that manager's listener to PluginHolder. The scan
 * methods therefore need a receiver of that shape, and a kind-21 receiver fails the cast.
 */
package app.callback;

import android.os.Handler;

import app.model.BleDevice;
import app.renrovia.PluginHolder;
import app.renrovia.RenroviaBlePlugin;
import core.ConnectionManager;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Holds the receiver of callbacks; kind picks the role: 18 the scan listener of the SDK
 * (receiver ConnectionManager), 21 the Wi-Fi host of a FileReceiver.
 */
public final class HandlerHolder {
    public final Object receiver;
    public final int kind;
    public Handler handler;

    public HandlerHolder(Object receiver, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    private RenroviaBlePlugin plugin() {
        return ((PluginHolder) ((ConnectionManager) this.receiver).listener).plugin;
    }

    public final void onScanStarted(boolean success) {
        plugin().sendEvent(MapsKt.mapOf(new Pair("type", "scanStarted"), new Pair("success", success)));
    }

    public final void onDeviceFound(BleDevice device) {
        RenroviaBlePlugin plugin = plugin();
        // put returns the previous entry, so an event goes out only the first time a MAC is seen.
        // Later sightings just replace the stored device, with its new rssi, without any event.
        if (plugin.getScannedDevices().put(device.mac(), device) == null) {
            plugin.sendEvent(MapsKt.mapOf(
                    new Pair("type", "deviceFound"),
                    new Pair("deviceId", device.mac()),
                    new Pair("name", device.name() != null ? device.name() : ""),
                    new Pair("rssi", device.rssi)));
        }
    }
}

/*
 * BluetoothGattCallback subclass that only stores the owning DeviceConnection, a PluginHolder
 * listener and the device; it overrides none of the callback methods.
 */
package app.protocol;

import android.bluetooth.BluetoothGattCallback;

import app.renrovia.PluginHolder;
import app.model.BleDevice;

public final class GattCallback extends BluetoothGattCallback {
    public final DeviceConnection connection;
    public final PluginHolder listener;
    public final BleDevice device;

    public GattCallback(DeviceConnection owner, PluginHolder stateListener, BleDevice deviceInfo) {
        this.connection = owner;
        this.listener = stateListener;
        this.device = deviceInfo;
    }
}

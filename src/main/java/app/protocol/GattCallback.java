package app.protocol;

import android.bluetooth.BluetoothGattCallback;

import app.renrovia.ClientSession;
import app.model.BleDevice;

public final class GattCallback extends BluetoothGattCallback {
    public final DeviceConnection owner;
    public final ClientSession stateListener;
    public final BleDevice deviceInfo;

    public GattCallback(DeviceConnection owner, ClientSession stateListener, BleDevice deviceInfo) {
        this.owner = owner;
        this.stateListener = stateListener;
        this.deviceInfo = deviceInfo;
    }
}

package app.protocol;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import F2.k_2;
import app.model.BleDevice;
import app.state.ConnectionState;
import app.task.SendTask;
import ble.handler.BleMessageHandler;
import g0.b0_2;
import app.protocol.b_2;
import v3.c_2;

public final class MtuRequestTask extends SendTask {
    public final DeviceConnection owner;
    public final ConnectionState connectionState;

    public MtuRequestTask(DeviceConnection owner, ConnectionState connectionState) {
        super("MTU", null, 0, 250);
        this.owner = owner;
        this.connectionState = connectionState;
    }

    @Override
    public final void perform() {
        DeviceConnection owner = this.owner;
        k_2 client = owner.client;
        BleDevice device = owner.device;
        MtuFailureCallback failureCallback = new MtuFailureCallback(this);
        // Find the BLE connection from the registry
        b_2 connection = ((b0_2) client.m).q(device);
        if (connection == null) {
            failureCallback.e(new c_2("This device is not connected!"));
            return;
        }
        k_2 connector = new k_2(connection);

        // Message 97 is the MTU request timeout
        ((BleMessageHandler) connector.n).removeMessages(97);
        failureCallback.b_3 = (BleMessageHandler) connector.n;

        // Attach the failure callback to the connection
        synchronized (connection) {
            connection.b = failureCallback;
        }

        // Send a delayed message to handle MTU request timeout
        Handler handler = (BleMessageHandler) connector.n;
        handler.sendMessageDelayed(handler.obtainMessage(97, failureCallback), 5000);

        // Request the MTU size (512 bytes); on failure cancel the timeout and notify the failure callback
        if (!((BluetoothGatt) connector.j).requestMtu(512)) {
            ((BleMessageHandler) connector.n).removeMessages(97);
            failureCallback.e(new c_2("gatt requestMtu fail"));
        }
    }

}

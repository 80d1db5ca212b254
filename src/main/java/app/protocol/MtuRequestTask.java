/*
 * SendTask that asks the connected device for a 512-byte MTU and sends every failure through
 * MtuFailureCallback, which closes the queue entry.
 */
package app.protocol;

import android.os.Handler;

import app.model.BleDevice;
import app.state.ConnectionState;
import app.task.SendTask;
import error.BleException;
import transport.BleClient;

public final class MtuRequestTask extends SendTask {
    public final DeviceConnection owner;
    public final ConnectionState connectionState;

    public MtuRequestTask(DeviceConnection owner, ConnectionState connectionState) {
        // Queued under the name "MTU" with no payload, the same name MtuFailureCallback uses to
        // complete the entry.
        super("MTU", null, 0, 250);
        this.owner = owner;
        this.connectionState = connectionState;
    }

    /**
     * If the device has no connection, the request fails at once. Otherwise any stale timeout is
     * removed, the callback is registered under the connection's monitor, and a 5 second timeout
     * carrying the callback is posted before requestMtu.
     */
    @Override
    public final void perform() {
        BleClient client = owner.client;
        BleDevice device = owner.device;
        MtuFailureCallback failureCallback = new MtuFailureCallback(this);
        // Find the BLE connection from the registry
        BleConnection connection = client.registry.findConnectionFor(device);
        if (connection == null) {
            failureCallback.onError(new BleException("This device is not connected!"));
            return;
        }
        BleClient connector = new BleClient(connection);

        // Message 97 is the MTU request timeout
        connector.handler.removeMessages(97);
        failureCallback.handler = connector.handler;

        // Attach the failure callback to the connection
        synchronized (connection) {
            connection.mtuCallback = failureCallback;
        }

        // Send a delayed message to handle MTU request timeout
        Handler handler = connector.handler;
        handler.sendMessageDelayed(handler.obtainMessage(97, failureCallback), 5000);

        // Request the MTU size (512 bytes); on failure cancel the timeout and notify the failure callback
        if (!connector.gatt.requestMtu(512)) {
            // The timeout is removed first so that it cannot fire after this failure has already
            // been reported.
            connector.handler.removeMessages(97);
            failureCallback.onError(new BleException("gatt requestMtu fail"));
        }
    }

}

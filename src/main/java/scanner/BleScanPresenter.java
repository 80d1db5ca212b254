/*
 * Turns each LE scan result into a BleDevice and posts it as message 0 to the work handler, while
 * onDevice collects devices into results under that list's lock. isScanning is volatile because
 * BleScanner.stop() clears it on another thread while results may still arrive through the adapter
 * callback.
 */
package scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.callback.HandlerHolder;
import app.model.BleDevice;
import ble.handler.BleMessageHandler;

/** Receives the results of one LE scan and hands each recorder to its work handler. */
public final class BleScanPresenter implements BluetoothAdapter.LeScanCallback {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<BleDevice> results = new ArrayList<>();
    public long scanTimeout;
    public HandlerHolder callback;
    public HandlerThread handlerThread;
    public BleMessageHandler workHandler;
    public volatile boolean isScanning;

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleDevice bleDevice = new BleDevice(device, rssi, scanRecord);
        // A record without the recorder's fields leaves data null, so such devices never reach the
        // work handler; results are also dropped once isScanning is false.
        if (this.isScanning && bleDevice.data != null) {
            this.workHandler.obtainMessage(0, bleDevice).sendToTarget();
        }
    }

    public final void onDevice(BleDevice device) {
        synchronized (this.results) {
            this.results.add(device);
        }
    }
}

/*
 * Runnable that carries one BleDevice. When it runs, it reads the presenter's callback at that
 * moment and passes the device to onDeviceFound, so that callback must already be set.
 */
package scan;

import app.model.BleDevice;
import scanner.BleScanPresenter;

/** Hands one scanned device to the scan listener on the main thread. */
public final class DispatchTask implements Runnable {
    public final BleScanPresenter presenter;
    public final BleDevice device;

    public DispatchTask(BleScanPresenter presenter, BleDevice device) {
        this.presenter = presenter;
        this.device = device;
    }

    @Override
    public final void run() {
        this.presenter.callback.onDeviceFound(this.device);
    }
}

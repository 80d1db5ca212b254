/*
 * Holds the process-wide scan state; stop() does nothing unless state is 2.
 */
package scanner;

import app.core.BleRegistry;

/** The one LE scan of the process: state 1 idle, 2 scanning. */
public final class BleScanner {
    public static final BleScanner scanAction = new BleScanner();
    public int state = 1;
    public final Object presenter = new BleScanPresenter();

    public final synchronized void stop() {
        BleScanPresenter current = (BleScanPresenter) this.presenter;
        if (this.state != 2) {
            return;
        }
        // The adapter stops first so that no new results come in. Clearing isScanning then drops
        // any result already in flight, and clearing the main-thread posts keeps queued reports
        // from reaching the listener.
        BleRegistry.clientInstance.adapter.stopLeScan(current);
        current.isScanning = false;
        current.mainHandler.removeCallbacksAndMessages(null);
        current.handlerThread.quitSafely();
        this.state = 1;
    }
}

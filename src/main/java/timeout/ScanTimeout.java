/*
 * Stops the shared scanner when run; stop() ignores an idle scanner, so a timer firing after
 * stopScan does nothing.
 */
package timeout;

import scanner.BleScanner;

/** Ends the scan when its time is up. */
public final class ScanTimeout implements Runnable {
    public final int kind;

    public ScanTimeout(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        BleScanner.scanAction.stop();
    }
}

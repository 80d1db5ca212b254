/*
 * Runnable that reports the start outcome fixed at construction to whatever callback the presenter
 * holds when it runs.
 */
package scanner;

/** Tells the scan listener on the main thread whether the scan started. */
public final class ScanStarter implements Runnable {
    public final BleScanPresenter presenter;
    public final boolean started;

    public ScanStarter(BleScanPresenter presenter, boolean started) {
        this.presenter = presenter;
        this.started = started;
    }

    @Override
    public final void run() {
        this.presenter.callback.onScanStarted(this.started);
    }
}

/*
 * Logs write failures: the no-argument constructor sets mode 0 for plain write errors, and the
 * HandlerHolder constructor sets mode 1, which logs them with an OTAUpdate prefix.
 */
package app.protocol;

import app.callback.HandlerHolder;

import app.util.AppLog;
import error.BleException;
import handler.BleCallback;

public final class WriteFailureCallback extends BleCallback {
    public final int mode;

    public WriteFailureCallback() {
        this.mode = 0;
    }
    public WriteFailureCallback(HandlerHolder holder) {
        this.mode = 1;
    }
    public final void onFailure(BleException failure) {
        switch(this.mode) {
            case 0:
                AppLog.error("onWriteFailure: " + failure);
                break;
            default:
                AppLog.error("OTAUpdate onWriteFailure : " + failure);
        }
    }
}

/*
 * Failure handler for an MTU request: onError logs the failure, marks the "MTU" entry complete in
 * the owner's mtuQueue, and then calls finishRequest on the task's connection state, in that
 * order.
 */
package app.protocol;

import app.util.AppLog;
import error.BleException;
import handler.BleCallback;

public final class MtuFailureCallback extends BleCallback {
    public final MtuRequestTask mtuTask;

    public MtuFailureCallback(MtuRequestTask mtuRequestTask) {
        this.mtuTask = mtuRequestTask;
    }

    public final void onError(BleException failure) {
        AppLog.error("onSetMTUFailure : " + failure);
        MtuRequestTask task = this.mtuTask;
        DeviceConnection owner = task.owner;
        owner.mtuQueue.onRequestComplete("MTU");
        task.connectionState.finishRequest();
    }
}

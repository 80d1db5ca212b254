package app.protocol;

import H2.g_2;
import app.util.AppLog;
import v3.a_2;

public final class MtuFailureCallback extends g_2 {
    public final MtuRequestTask mtuTask;

    public MtuFailureCallback(MtuRequestTask mtuRequestTask) {
        this.mtuTask = mtuRequestTask;
    }

    public final void e(a_2 notifyFailure) {
        AppLog.error("onSetMTUFailure : " + notifyFailure);
        MtuRequestTask task = this.mtuTask;
        DeviceConnection owner = task.owner;
        owner.connectionState.cancelRequest("MTU");
        task.connectionState.complete();
    }
}

package app.protocol;

import app.common.HandlerHolder;

import H2.g_2;
import app.util.AppLog;
import v3.a_2;

public final class WriteFailureCallback extends g_2 {
    public final int variant;

    public WriteFailureCallback() {
        this.variant = 0;
    }
    public WriteFailureCallback(HandlerHolder holder) {
        this.variant = 1;
    }
    public final void e(a_2 notifyFailure) {
        switch(this.variant) {
            case 0:
                AppLog.error("onWriteFailure: " + notifyFailure);
                break;
            default:
                AppLog.error("OTAUpdate onWriteFailure : " + notifyFailure);
        }
    }
}

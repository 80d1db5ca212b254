/*
 * Applies a Wi-Fi status to the FileReceiver held by a HandlerHolder. A connect error becomes file
 * error 6; any other code becomes a Wi-Fi status sent to the receiver's listener.
 */
package app.protocol;

import app.callback.HandlerHolder;
import app.renrovia.BleEventSender;

/** Reports a Wi-Fi link change: 0 cancelled, 1 connect error, 2 and 3 connected, 4 stopped. */
public final class StatusTask implements Runnable {
    public final HandlerHolder holder;
    public final int status;

    public StatusTask(HandlerHolder holder, int status) {
        this.holder = holder;
        this.status = status;
    }

    @Override
    public final void run() {
        FileReceiver receiver = (FileReceiver) this.holder.receiver;
        BleEventSender sender = receiver.listener;
        if (this.status == 1) {
            receiver.reportFileError(6, "wifi connect failed");
        } else if (sender != null) {
            // 0 gives 7, 4 gives 6, and every other code, including 2 and 3, gives 4. With no
            // listener nothing is reported.
            sender.sendWifiStatus(this.status == 0 ? 7 : this.status == 4 ? 6 : 4);
        }
    }
}

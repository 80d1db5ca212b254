/*
 * Runnable that reports a file deletion result: run takes the listener of the FileReceiver in
 * holder.receiver, which must be one, and if it is set passes it the serial number, name and
 * success flag.
 */
package app.protocol;

import app.renrovia.BleEventSender;
import app.callback.HandlerHolder;

public final class DeliverPacketTask implements Runnable {
    public final HandlerHolder holder;
    public final boolean success;
    public final int fileSN;
    public final String fileName;

    public DeliverPacketTask(HandlerHolder holder, boolean success, int fileSN, String fileName) {
        this.holder = holder;
        this.success = success;
        this.fileSN = fileSN;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        BleEventSender sender = ((FileReceiver) holder.receiver).listener;
        if (sender != null) {
            sender.sendFileDeleted(fileSN, fileName, success);
        }
    }
}

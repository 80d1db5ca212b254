package app.protocol;

import app.renrovia.BleEventSender;
import app.callback.HandlerHolder;

public final class DeliverPacketTask implements Runnable {
    public final HandlerHolder holder;
    public final boolean success;
    public final int status;
    public final String message;

    public DeliverPacketTask(HandlerHolder holder, boolean success, int status, String message) {
        this.holder = holder;
        this.success = success;
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        BleEventSender sender = ((FileReceiver) holder.receiver).listener;
        if (sender != null) {
            sender.sendFileDeleted(status, message, success);
        }
    }
}

/*
 * SendTask whose perform passes only its name to the owner's execute; the payload, index and retry
 * count stay in SendTask.
 */
package app.protocol;

import app.task.SendTask;

public final class PacketSendTask extends SendTask {
    public final DeviceConnection owner;

    public PacketSendTask(DeviceConnection owner, String name, byte[] data, int packetIndex, int retryCount) {
        super(name, data, packetIndex, retryCount);
        this.owner = owner;
    }

    @Override
    public final void perform() {
        this.owner.execute(this.name);
    }
}

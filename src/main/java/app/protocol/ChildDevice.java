/*
 * Built from its parent's app key and event sender, so it reports through the same sender.
 * getParent and getReceiver expose the parent and the FileReceiver that the base class builds.
 */
package app.protocol;

import app.model.BleDevice;

/** A device that reaches the app through its parent's link. */
public final class ChildDevice extends DeviceConnection {
    public final DeviceConnection parent;

    public ChildDevice(BleDevice device, DeviceConnection parent) {
        super(device, parent.appKey, parent.eventSender);
        this.parent = parent;
    }

    public final DeviceConnection getParent() {
        return this.parent;
    }

    public final FileReceiver getReceiver() {
        return this.fileReceiver;
    }
}

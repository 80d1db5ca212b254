/*
 * Subclasses decode each notification's bytes, told whether they came through a child, and handle
 * BleException failures.
 */
package handler;

import error.BleException;

/** Receives the notifications of one characteristic. */
public abstract class BaseMessageHandler extends BleCallback {
    public abstract void parseMessage(boolean fromChild, byte[] data);

    public abstract void onNotifyFailure(BleException failure);
}

/*
 * BleConnection drops a result when this handler is null.
 */
package handler;

import android.os.Handler;

/** A callback of one BLE operation; its results are posted to its handler. */
public abstract class BleCallback {
    public Handler handler;
}

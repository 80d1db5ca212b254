/*
 * Keeps the raw status both as a field and in the message, e.g. 8 gives gatt status 8.
 */
package error;

/** A BLE operation that the stack answered with a failure status. */
public final class BleStatusException extends BleException {
    public final int status;

    public BleStatusException(int status) {
        super("gatt status " + status);
        this.status = status;
    }
}

/*
 * Checked, so callers must catch or declare it; BleStatusException adds the GATT status.
 */
package error;

/** A failed BLE operation; without a message it is a timeout. */
public class BleException extends Exception {
    public BleException() {
        super("timeout");
    }

    public BleException(String message) {
        super(message);
    }
}

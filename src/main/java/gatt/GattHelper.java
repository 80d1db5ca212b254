/*
 * Stores one version number, fixed at construction; it has no behaviour.
 */
package gatt;

/** GATT settings of the shared client; the value is the version they were made for. */
public final class GattHelper {
    public final int version;

    public GattHelper(int version) {
        this.version = version;
    }
}

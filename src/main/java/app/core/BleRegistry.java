/*
 * Holds one BleClient, made when the class loads and shared by every session.
 */
package app.core;

import transport.BleClient;

/** The process-wide BLE client. */
public final class BleRegistry {
    public static final BleClient clientInstance = new BleClient();
}

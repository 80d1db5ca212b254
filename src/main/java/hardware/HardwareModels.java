/*
 * Turns the two hardware bytes into text with HexFormatter.toHex, passing true as its flag.
 */
package hardware;

import log.HexFormatter;

public final class HardwareModels {
    /** The hardware model as the hex of its bytes from the advertisement. */
    public static String describe(byte[] hardwareBytes) {
        return HexFormatter.toHex(true, hardwareBytes);
    }
}

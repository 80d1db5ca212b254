// Stand-in for the recorder maker's native noise-cancellation SDK (not served): it holds the key
// that the device confirmed.
package com.nveasy.ble;

import java.security.SecureRandom;

public final class NoiseCancellation {
    /** The loaded key, or null. */
    public static byte[] a;

    public static byte[] init() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /** Loads the key the device sent back. */
    public static void a(byte[] key) {
        a = key;
    }
}

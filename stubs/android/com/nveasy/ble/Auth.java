// Stand-in for the recorder maker's native key SDK (not served): keys are random bytes, a key is
// sent as its SHA-256 digest, and a device answers a key with the first 16 bytes of its digest.
package com.nveasy.ble;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class Auth {
    public static byte[] init() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] encrypt(byte[] key) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(key);
    }

    /** True when reply is the device's answer to the key sent. */
    public static boolean auth(byte[] sent, byte[] reply) throws NoSuchAlgorithmException {
        return Arrays.equals(Arrays.copyOf(encrypt(sent), 16), reply);
    }
}

/*
 * Picks one of two checksums for a byte array with a boolean flag.
 */
package app.util;

import java.util.zip.CRC32;

public final class Checksums {
    /** CRC32 of the data when crc is true, else the sum of its unsigned bytes. */
    public static long compute(boolean crc, byte[] data) {
        if (crc) {
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            return crc32.getValue();
        }
        long sum = 0;
        for (byte b : data) {
            // Masking counts each byte as 0 to 255: {0x01, 0xFF} sums to 256, and an empty array
            // gives 0.
            sum += b & 0xFF;
        }
        return sum;
    }
}

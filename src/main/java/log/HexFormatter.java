/*
 * Writes each byte as two hex digits in the chosen case; the 0xFF mask makes byte -1 print as ff
 * rather than ffffffff.
 */
package log;

public final class HexFormatter {
    public static String toHex(boolean upperCase, byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
        }
        return builder.toString();
    }
}

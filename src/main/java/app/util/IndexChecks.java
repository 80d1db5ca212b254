/*
 * Accepts 0 through size inclusive, so an index equal to size passes; anything else throws with
 * both numbers in the message.
 */
package app.util;

public final class IndexChecks {
    public static void checkPosition(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index " + index + " out of [0, " + size + "]");
        }
    }
}

/*
 * Rejects a zero int by throwing NullPointerException, with the given name at the end of its
 * message.
 */
package util;

public final class Checks {
    /** A value of 0 stands for a missing argument and throws, naming the parameter. */
    public static void checkParameter(int value, String name) {
        if (value == 0) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}

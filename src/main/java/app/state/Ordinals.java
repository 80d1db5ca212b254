/*
 * Subtracts one, e.g. state 3 is ordinal 2; nothing checks the range.
 */
package app.state;

public final class Ordinals {
    /** States are numbered from 1; their ordinals from 0. */
    public static int ordinalOf(int value) {
        return value - 1;
    }
}

/*
 * Plain concatenation, e.g. numbered(3, "#", "!") gives #3!.
 */
package app.strings;

public final class MessageText {
    public static String numbered(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }
}

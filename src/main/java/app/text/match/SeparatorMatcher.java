/*
 * Compares by exact char equality, so matching is case-sensitive and accepts only the one
 * character given.
 */
package app.text.match;

/** Matches one character. */
public final class SeparatorMatcher extends CharMatcher {
    public final char match;

    public SeparatorMatcher(char match) {
        this.match = match;
    }

    @Override
    public final boolean matches(char c) {
        return c == this.match;
    }
}

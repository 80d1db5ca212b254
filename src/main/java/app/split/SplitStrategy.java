/*
 * Adds only the separator object, set once, to SplitterBase; no method is overridden here.
 */
package app.split;

import app.text.match.SplitterBase;

/** Splits on each character that its separator matches. */
public final class SplitStrategy extends SplitterBase {
    public final Object separator;

    public SplitStrategy(Object separator) {
        this.separator = separator;
    }
}

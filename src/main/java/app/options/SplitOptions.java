/*
 * Both values are fixed at construction; nothing here checks the limit or the trimmer's type.
 */
package app.options;

/** What is trimmed from each item, and the most items a split gives. */
public final class SplitOptions {
    public final Object trimmer;
    public final int limit;

    public SplitOptions(Object trimmer, int limit) {
        this.trimmer = trimmer;
        this.limit = limit;
    }
}

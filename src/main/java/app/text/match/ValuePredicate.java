/*
 * A single test on any object, answering whether the value passes.
 */
package app.text.match;

public interface ValuePredicate {
    boolean apply(Object value);
}

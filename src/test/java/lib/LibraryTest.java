/*
 * Checks three runtime helpers: a splitting iterator that cuts text at commas, trims spaces from
 * each item and stops cutting at a limit; property and class references that give equality and
 * text but refuse to run without Kotlin reflection; and a lambda's printed function type.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.KotlinReflectionNotSupportedError;

import org.junit.Test;

import app.options.SplitOptions;
import app.split.SplitStrategy;
import app.text.match.SeparatorMatcher;
import app.text.match.SplittingIterator;
import runtime.reflect.ClassReference;
import runtime.reflect.JavaSyntheticPropertyReference;

public class LibraryTest {
    static List<Object> split(String text, int limit) {
        // Commas separate the items, spaces are trimmed from both ends of each one, and limit caps
        // how many items there are, with the last one keeping the rest of the text.
        SplittingIterator items = new SplittingIterator(new SplitStrategy(new SeparatorMatcher(',')),
                new SplitOptions(new SeparatorMatcher(' '), limit), text);
        List<Object> out = new ArrayList<>();
        items.forEachRemaining(out::add);
        return out;
    }

    @Test
    public void splittingTrimsEachItemAndKeepsTheRestPastTheLimit() {
        // " a, b ,,c " cuts to " a", " b ", "" and "c ", which trim to a, b, empty and c; the
        // empty item between the two commas is kept.
        assertEquals(List.of("a", "b", "", "c"), split(" a, b ,,c ", Integer.MAX_VALUE));
        // With limit 2, the second item is everything after the first comma, " b ,,c ", trimmed
        // only at its ends.
        assertEquals(List.of("a", "b ,,c"), split(" a, b ,,c ", 2));
        SplittingIterator items = new SplittingIterator(new SplitStrategy(new SeparatorMatcher(',')),
                new SplitOptions(new SeparatorMatcher(' '), Integer.MAX_VALUE), "x");
        assertEquals("x", items.next());
        assertThrows(NoSuchElementException.class, items::next);
        assertThrows(UnsupportedOperationException.class, items::remove);
    }

    @Test
    public void propertyReferencesCompareByOwnerNameAndSignature() {
        // The first argument is null for all three. Equality and hash come from owner class, name
        // and signature, so name and same match, while other differs in name and signature.
        JavaSyntheticPropertyReference name = new JavaSyntheticPropertyReference(null, String.class, "bytes", "getBytes()[B");
        JavaSyntheticPropertyReference same = new JavaSyntheticPropertyReference(null, String.class, "bytes", "getBytes()[B");
        JavaSyntheticPropertyReference other = new JavaSyntheticPropertyReference(null, String.class, "empty", "isEmpty()Z");
        assertEquals(name, same);
        assertEquals(name.hashCode(), same.hashCode());
        assertFalse(name.equals(other));
        assertEquals("property bytes (Kotlin reflection is not available)", name.toString());
        assertEquals("class java.lang.String (Kotlin reflection is not available)", new ClassReference(String.class).toString());
        // Reading the property through the reference throws, just as its toString says that
        // reflection is not available.
        assertThrows(KotlinReflectionNotSupportedError.class, () -> name.invoke("x"));
    }

    @Test
    public void lambdaRendersItsFunctionType() {
        // Sum's two Int parameters and Any? result print as boxed Java names, with Any? becoming
        // java.lang.Object.
        assertEquals("Function2<java.lang.Integer, java.lang.Integer, java.lang.Object>", new Sum().toString());
    }
}

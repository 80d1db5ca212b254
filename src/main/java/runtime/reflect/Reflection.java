/*
 * Builds a new ClassReference around the given Class on every call and caches nothing.
 */
package runtime.reflect;

/** Entry point of the reflection in use; without kotlin-reflect it only wraps classes. */
public final class Reflection {
    public static final Object factory = new Object();

    public static DeclarationContainer getOrCreateKotlinClass(Class jClass) {
        return new ClassReference(jClass);
    }
}

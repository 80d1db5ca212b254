/*
 * Wraps a Java Class as a declaration container for use without a full reflection library.
 * Equality and hashCode depend only on the wrapped class, so two wrappers of the same class are
 * interchangeable, for example as map keys.
 */
package runtime.reflect;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReference implements DeclarationContainer {

    public final Class jClass;
    @Override
    public final Class getJClass() {
        return jClass;
    }

    public ClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ClassReference && Intrinsics.areEqual(this.jClass, ((ClassReference) other).jClass);
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}

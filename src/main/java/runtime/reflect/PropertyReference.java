/*
 * Base for property references. Equality and hashing combine the declaring container, the name and
 * the signature, and the reflected form is computed lazily and cached in the inherited reflected
 * field. Subclasses supply computeReflected, and toString falls back to a fixed text when that
 * returns the reference itself.
 */
package runtime.reflect;

import kotlin.jvm.internal.Intrinsics;

import reflect.KCallable;
import reflect.KProperty;

/**
 * Superclass for implementations of [KProperty].
 */
public abstract class PropertyReference extends CallableReference implements KProperty {

    public final boolean ignoreReflection = false;

    public PropertyReference(Object receiver, Class owner, String name, String signature) {
        // isTopLevel is passed as true, so reflect() always wraps owner in a new ClassReference
        // and container comparison reduces to comparing owner classes.
        super(receiver, owner, name, signature, true);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof PropertyReference) {
            PropertyReference that = (PropertyReference) other;
            // The receiver takes part in equality but not in the hash. That is consistent, because
            // references that are equal still share the same container, name and signature hash.
            return this.reflect().equals(that.reflect()) && this.name.equals(that.name) && this.signature.equals(that.signature) && Intrinsics.areEqual(this.receiver, that.receiver);
        } else if (other instanceof KProperty) {
            // For any other KProperty, the comparison is handed to that object's equals, with this
            // reference's reflected form as the argument.
            return other.equals(this.getReflected());
        } else {
            return false;
        }
    }

    /**
     * ignoreReflection is false, so computeReflected runs on the first call and its result is
     * reused from the reflected field afterwards.
     */
    public final KCallable getReflected() {
        if (this.ignoreReflection) {
            return this;
        } else {
            KCallable cached = this.reflected;
            if (cached == null) {
                cached = this.reflected = this.computeReflected();
            }

            return cached;
        }
    }

    @Override
    public final int hashCode() {
        // Mixes the three parts with a multiplier of 31: with parts c, n and s the result is (c*31
        // + n)*31 + s, in int arithmetic that may wrap.
        return ((this.reflect().hashCode() * 31 + this.name.hashCode()) * 31 + this.signature.hashCode());
    }

    @Override
    public final String toString() {
        KCallable reflected = this.getReflected();
        // When the reflected form is this object, the fallback text is returned, for example
        // "property size (Kotlin reflection is not available)" for a property named size.
        return reflected != this ? reflected.toString() : "property " + this.name + " (Kotlin reflection is not available)";
    }
}

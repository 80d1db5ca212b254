package runtime.reflect;

import java.io.Serializable;

import reflect.KCallable;

/**
 * Base for callable references. The reflected form is computed lazily and cached in the transient
 * field, so after deserialization it is computed again.
 */
public abstract class CallableReference implements KCallable, Serializable {

    public transient KCallable reflected;

    /** The underlying object that the property or the function belongs to. */
    public final Object receiver;

    /** The class that declares the property or the function. */
    public final Class owner;

    /** The name of the property or the function. */
    public final String name;

    /** The signature of the property or the function. */
    public final String signature;

    /**
     * PropertyReference always passes true here.
     */
    public final boolean isTopLevel;

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    /** Computes the callable this reference delegates to. */
    public abstract KCallable computeReflected();

    /** Returns the container that declares the function or the property. */
    public final DeclarationContainer reflect() {
        if (isTopLevel) {
            // Only throws if Reflection.factory is null; the returned Class is discarded.
            Reflection.factory.getClass();
            return new ClassReference(owner);
        } else {
            return Reflection.getOrCreateKotlinClass(owner);
        }
    }
}

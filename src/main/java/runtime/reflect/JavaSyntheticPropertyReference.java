/*
 * Property reference for synthetic Java properties that cannot be read here. invoke first calls
 * throwIfUnsupported. Because computeReflected returns this object, getReflected yields itself,
 * and the identity check then throws KotlinReflectionNotSupportedError.
 */
package runtime.reflect;

import kotlin.jvm.KotlinReflectionNotSupportedError;
import kotlin.jvm.functions.Function1;

import reflect.KCallable;
import reflect.KProperty;

public final class JavaSyntheticPropertyReference extends PropertyReference implements KProperty, Function1 {

    @Override
    public final Object invoke(Object receiver) {
        this.throwIfUnsupported();

        throw null;
    }

    @Override
    public final KCallable computeReflected() {
        Reflection.factory.getClass();
        return this;
    }

    /**
     * Checks run in order: the ignoreReflection flag, then the identity test. Only a different
     * reflected object leads to recursion, and the cast requires that object to be this same type.
     */
    public final void throwIfUnsupported() {
        if (this.ignoreReflection) {
            throw new UnsupportedOperationException("Kotlin reflection is not yet supported for synthetic Java properties. Please follow/upvote https://youtrack.jetbrains.com/issue/KT-55980");
        }
        KCallable reflected = this.getReflected();
        if (reflected == this) {
            throw new KotlinReflectionNotSupportedError("Kotlin reflection implementation is not found at runtime. Make sure you have kotlin-reflect.jar in the classpath");
        } else {
            ((JavaSyntheticPropertyReference) reflected).throwIfUnsupported();
        }
    }

    public JavaSyntheticPropertyReference(Object receiver, Class owner, String name, String signature) {
        super(receiver, owner, name, signature);
    }

}

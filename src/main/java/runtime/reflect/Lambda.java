/*
 * Base for function objects that stores a fixed arity. Its toString shows the concrete subclass's
 * first generic interface, with the kotlin.jvm.functions. package prefix removed.
 */
package runtime.reflect;

import java.io.Serializable;
import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public abstract class Lambda implements FunctionWithArity, Serializable {
    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return arity;
    }

    @Override
    public final String toString() {
        Reflection.factory.getClass();
        // Index 0 requires the subclass itself to declare at least one interface; otherwise this
        // throws ArrayIndexOutOfBoundsException.
        Type reflectedType = getClass().getGenericInterfaces()[0];
        String rendered = reflectedType.toString();
        // If the types are from kotlin.jvm.functions package, remove this prefix to make the result nicer
        if (rendered.startsWith("kotlin.jvm.functions.")) rendered = rendered.substring(21);
        Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(...)");
        return rendered;
    }
}

package runtime.reflect;

import kotlin.Function;

/**
 * The arity is fixed at construction and never changes afterwards.
 */
public interface FunctionWithArity<R> extends Function<R> {
    /** Returns the number of arguments to this function. */
    int getArity();
}

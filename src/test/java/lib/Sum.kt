/*
 * A two-argument Lambda that adds its ints, used to check its printed function type.
 */
package lib

import runtime.reflect.Lambda

/** A lambda of two arguments, as the Kotlin compiler would write it. */
class Sum : Lambda(2), (Int, Int) -> Any? {
    override fun invoke(a: Int, b: Int): Any? = a + b
}

/*
 * Mutable int box with a public element field; toString prints the current value.
 */
package runtime.reflect;

import java.io.Serializable;

/**
 * Wrapper class for Int.
 */
public final class IntRef implements Serializable {
    public int element;

    @Override
    public final String toString() {
        return String.valueOf(this.element);
    }
}

/*
 * Mutable boolean box whose public element field can be read and written in place; toString prints
 * the current value.
 */
package runtime.reflect;

import java.io.Serializable;

/**
 * Wrapper class for Boolean.
 */
public final class BooleanRef implements Serializable {
    public boolean element;

    @Override
    public final String toString() {
        return String.valueOf(this.element);
    }
}

/*
 * Mutable object box whose public element field may hold null; toString prints the value or
 * "null".
 */
package runtime.reflect;

import java.io.Serializable;

/**
 * Wrapper class for Object type.
 */
public final class ObjectRef implements Serializable {
    public Object element;

    @Override
    public final String toString() {
        return String.valueOf(this.element);
    }
}

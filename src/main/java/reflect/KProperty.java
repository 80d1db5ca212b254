package reflect;

/** A property: a callable whose value can be read. */
public interface KProperty extends KCallable {
}

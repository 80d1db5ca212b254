package reflect;

/** A callable entity: a function or a property. */
public interface KCallable {
}

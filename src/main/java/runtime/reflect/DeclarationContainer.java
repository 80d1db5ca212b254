/*
 * Gives back the Java Class behind a class or file that declares functions and properties.
 */
package runtime.reflect;

/** A class or a file that declares functions and properties. */
public interface DeclarationContainer {
    Class getJClass();
}

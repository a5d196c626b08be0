/*
 * A function whose apply may throw a checked exception of type E.
 */
package de.fenbetia.commons.azure.upload;

@FunctionalInterface

public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}

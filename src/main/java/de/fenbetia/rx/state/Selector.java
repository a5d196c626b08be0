/*
 * Names a function from a state to a derived value and adds no methods.
 */
package de.fenbetia.rx.state;

import java.util.function.Function;

@FunctionalInterface
public interface Selector<T, K> extends Function<T, K> {
}

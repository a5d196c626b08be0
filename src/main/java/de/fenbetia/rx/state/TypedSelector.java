/*
 * A selector that also reports the state class it reads from.
 */
package de.fenbetia.rx.state;

public interface TypedSelector<V extends State, T> extends Selector<V, T> {
    Class<V> stateClass();
}

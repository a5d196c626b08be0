/*
 * Marks state values; by default copy returns the same instance, not a new one.
 */
package de.fenbetia.rx.state;

public interface StateObject {
    default StateObject copy() {
        return this;
    }
}

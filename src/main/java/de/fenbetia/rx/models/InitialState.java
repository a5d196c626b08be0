/*
 * The empty state a store starts from.
 */
package de.fenbetia.rx.models;

public class InitialState {

    public InitialState() {
    }
}

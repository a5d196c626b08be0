/*
 * Anything that is kept in state by its id.
 */
package de.fenbetia.rx.state;

public interface IEntity {
    String getId();
}

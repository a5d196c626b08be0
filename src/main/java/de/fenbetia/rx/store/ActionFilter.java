/*
 * Decides whether an action passes.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.models.IAction;

import java.util.function.Predicate;

public interface ActionFilter<T extends IAction> extends Predicate<T> {
}

/*
 * Functional reducer: from the current state and an action it returns the resulting state, and it
 * may throw a checked exception.
 */
package de.fenbetia.rx.models;

import de.fenbetia.rx.state.StateObject;

import io.reactivex.rxjava3.functions.BiFunction;

/**
 * Reducer used to carry out state and action changes.
 *
 * @param <S> State class
 * @param <A> Action class
 */
@FunctionalInterface
public interface OnReducer<S extends StateObject, A extends Action> extends BiFunction<S, A, S> {
    @Override
    S apply(S state, A action) throws Exception;
}

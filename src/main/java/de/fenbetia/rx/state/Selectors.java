/*
 * Builds selectors from projector functions: a base selector reads a state class directly, and
 * derived ones apply a projector to the results of one or two parents. No result is cached, so
 * each call reruns the whole chain.
 */
package de.fenbetia.rx.state;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class Selectors {

    private Selectors() {
    }

    /**
     * The projector receives the state as is, and its result, null included, is returned
     * unchanged.
     */
    public static <S extends State, R> TypedSelector<S, R> createSelector(
            Class<S> stateClass,
            Function<S, R> projector
    ) {
        return new TypedSelector<>() {
            @Override
            public Class<S> stateClass() {
                return stateClass;
            }

            @Override
            public R apply(S state) {
                return projector.apply(state);
            }
        };
    }

    /**
     * A null parent result yields null without calling the projector; the state class is taken
     * from the parent.
     */
    public static <S extends State, P, R> TypedSelector<S, R> createSelector(
            TypedSelector<S, P> parent,
            Function<P, R> projector
    ) {
        return new TypedSelector<>() {
            @Override
            public Class<S> stateClass() {
                return parent.stateClass();
            }

            @Override
            public R apply(S state) {
                P parentValue = parent.apply(state);
                return parentValue != null ? projector.apply(parentValue) : null;
            }
        };
    }

    /**
     * Both parents always run; if either gives null, the result is null and the projector is
     * skipped. The state class comes from selectorA only.
     */
    public static <S extends State, A, B, R> TypedSelector<S, R> createSelector(
            TypedSelector<S, A> selectorA,
            TypedSelector<S, B> selectorB,
            java.util.function.BiFunction<A, B, R> projector
    ) {
        return new TypedSelector<>() {
            @Override
            public Class<S> stateClass() {
                return selectorA.stateClass();
            }

            @Override
            public R apply(S state) {
                A a = selectorA.apply(state);
                B b = selectorB.apply(state);
                return a != null && b != null ? projector.apply(a, b) : null;
            }
        };
    }

    /**
     * Untyped forms without stateClass; their null handling matches the typed ones.
     */
    @Deprecated
    public static <S, R> Selector<S, R> createSelector(Function<S, R> projector) {
        return projector::apply;
    }

    @Deprecated
    public static <S, P, R> Selector<S, R> createSelector(Selector<S, P> parent, Function<P, R> projector) {
        return state -> {
            P parentValue = parent.apply(state);
            return parentValue != null ? projector.apply(parentValue) : null;
        };
    }

    @Deprecated
    public static <S, A, B, R> Selector<S, R> createSelector(
            Selector<S, A> selectorA,
            Selector<S, B> selectorB,
            java.util.function.BiFunction<A, B, R> projector
    ) {
        return state -> {
            A a = selectorA.apply(state);
            B b = selectorB.apply(state);
            return a != null && b != null ? projector.apply(a, b) : null;
        };
    }
}

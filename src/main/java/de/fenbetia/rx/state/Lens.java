/*
 * Pairs a getter that reads a sub-state from a root with a setter that returns a root for a given
 * sub-state.
 */
package de.fenbetia.rx.state;

import java.util.function.BiFunction;
import java.util.function.Function;

public record Lens<R, S>(Function<R, S> getter, BiFunction<R, S, R> setter) {

    public S get(R root) {
        return getter.apply(root);
    }

    public R set(R root, S subState) {
        return setter.apply(root, subState);
    }
}

/*
 * Defines a predicate over WorkflowContext that also reports which context keys it reads, plus
 * ways to build and combine such guards while keeping those key sets. The factories of and
 * requiring attach keys to a plain predicate. The methods and, or and negate wrap guards in new
 * anonymous guards that evaluate the operands lazily and union or pass through their keys.
 * WorkflowDefinition gathers these key sets across all transitions.
 */
package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Guard condition for a workflow transition.
 *
 * <p>A guard is a predicate that checks whether a transition is allowed.
 * It can declare dependencies on context keys.
 *
 * <p><strong>Semantics:</strong>
 * <ul>
 *   <li>test(context) returns true → transition allowed</li>
 *   <li>test(context) returns false → transition blocked</li>
 * </ul>
 */
@FunctionalInterface
public interface TransitionGuard extends Predicate<WorkflowContext> {

    /**
     * Evaluates the transition against the context.
     *
     * @param context The workflow context
     * @return true if the transition is allowed
     */
    @Override
    boolean test(WorkflowContext context);

    /**
     * Returns context keys that this guard depends on.
     *
     * @return Set of required keys (empty = no restriction)
     */
    default Set<String> requiredKeys() {
        // Guards written as plain lambdas, including alwaysTrue and alwaysFalse, report no keys
        // through this default.
        return Set.of();
    }

    /**
     * Creates a guard with explicit required keys.
     *
     * @param predicate    The evaluation predicate
     * @param requiredKeys The context keys on which this guard depends
     * @return A new guard with specified required keys
     * @throws NullPointerException if predicate is null
     */
    static TransitionGuard of(Predicate<WorkflowContext> predicate, String... requiredKeys) {
        Objects.requireNonNull(predicate, "predicate must not be null");
        // Set.of throws IllegalArgumentException on a duplicate key and NullPointerException on a
        // null key, so of(p, "a", "a") fails here. A null varargs array fails at the length check.
        Set<String> keys = requiredKeys.length > 0 ? Set.of(requiredKeys) : Set.of();
        return new TransitionGuard() {
            @Override
            public boolean test(WorkflowContext context) {
                return predicate.test(context);
            }

            @Override
            public Set<String> requiredKeys() {
                return keys;
            }
        };
    }

    /**
     * Creates a builder for guards with required keys.
     *
     * <p>Fluent API:
     * <pre>{@code
     * TransitionGuard.requiring("userId", "emailVerified")
     *     .test(ctx -> ctx.getString("userId").isPresent());
     * }</pre>
     *
     * @param requiredKeys The context keys on which this guard depends
     * @return A RequiresBuilder for terminal test() call
     * @throws NullPointerException if keys is null
     */
    static RequiresBuilder requiring(String... requiredKeys) {
        Objects.requireNonNull(requiredKeys, "keys must not be null");
        // Same key rules as in of: a duplicate or null entry throws while the set is built, before
        // any predicate is given.
        Set<String> keys = requiredKeys.length > 0 ? Set.of(requiredKeys) : Set.of();
        return new RequiresBuilder(keys);
    }

    /**
     * Builder for guards with explicit required keys.
     */
    record RequiresBuilder(Set<String> keys) {
        /**
         * Terminal step: the predicate passed here is wrapped together with the keys captured by
         * requiring, so the keys are fixed before the predicate is known.
         */
        public TransitionGuard test(Predicate<WorkflowContext> predicate) {
            Objects.requireNonNull(predicate, "predicate must not be null");
            return new TransitionGuard() {
                @Override
                public boolean test(WorkflowContext context) {
                    return predicate.test(context);
                }

                @Override
                public Set<String> requiredKeys() {
                    return keys;
                }
            };
        }
    }

    /**
     * Combines with AND logic.
     *
     * <p>Required keys are combined (union).
     *
     * @param other The other guard
     * @return A combined guard (AND)
     */
    default TransitionGuard and(TransitionGuard other) {
        // This overloads rather than overrides Predicate.and, so only a TransitionGuard argument
        // lands here. A plain Predicate argument goes to Predicate.and, whose result is not a
        // TransitionGuard and carries no keys.
        Objects.requireNonNull(other);
        TransitionGuard self = this;
        // The union is computed once, when the guards are combined, so it reflects each operand's
        // keys at this moment; for example {userId} and {userId, emailVerified} give {userId,
        // emailVerified}.
        Set<String> combinedKeys = combineKeys(self.requiredKeys(), other.requiredKeys());
        return new TransitionGuard() {
            @Override
            public boolean test(WorkflowContext ctx) {
                // Short-circuits: when self is false, other is never tested.
                return self.test(ctx) && other.test(ctx);
            }

            @Override
            public Set<String> requiredKeys() {
                return combinedKeys;
            }
        };
    }

    /**
     * Combines with OR logic.
     *
     * <p>Required keys are combined (union).
     *
     * @param other The other guard
     * @return A combined guard (OR)
     */
    default TransitionGuard or(TransitionGuard other) {
        Objects.requireNonNull(other);
        TransitionGuard self = this;
        Set<String> combinedKeys = combineKeys(self.requiredKeys(), other.requiredKeys());
        return new TransitionGuard() {
            @Override
            public boolean test(WorkflowContext ctx) {
                // Short-circuits: when self passes, other is not evaluated, so other runs only
                // when self fails.
                return self.test(ctx) || other.test(ctx);
            }

            @Override
            public Set<String> requiredKeys() {
                return combinedKeys;
            }
        };
    }

    /**
     * Negates this guard.
     *
     * <p>Required keys remain the same.
     *
     * @return The negated guard
     */
    @Override
    default TransitionGuard negate() {
        TransitionGuard self = this;
        return new TransitionGuard() {
            @Override
            public boolean test(WorkflowContext ctx) {
                return !self.test(ctx);
            }
            @Override
            public Set<String> requiredKeys() {
                // Delegates on every call rather than capturing a copy, so the keys are always
                // those the wrapped guard reports.
                return self.requiredKeys();
            }
        };
    }

    private static Set<String> combineKeys(Set<String> keys1, Set<String> keys2) {
        // When one side has no keys, the other set is returned as is without copying; otherwise
        // the union is frozen with Set.copyOf.
        if (keys1.isEmpty()) return keys2;
        if (keys2.isEmpty()) return keys1;
        Set<String> combined = new HashSet<>(keys1);
        combined.addAll(keys2);
        return Set.copyOf(combined);
    }

    static TransitionGuard alwaysTrue() {
        return ctx -> true;
    }

    static TransitionGuard alwaysFalse() {
        return ctx -> false;
    }
}

/*
 * Wraps a Set.copyOf snapshot so the contents can never change in place. plus and minus copy into
 * a HashSet, edit the copy and wrap it as a new instance. Inherited mutators such as add and
 * remove are not overridden and throw UnsupportedOperationException. Empty results from of() and
 * copyOf share EMPTY, and Jackson reads and writes instances through ImmutableSetDeserializer and
 * ImmutableSetSerializer.
 */
package de.fenbetia.commons;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * An immutable {@link java.util.Set} wrapper that follows functional principles.
 * All mutation operations return new instances rather than modifying existing ones.
 * Supports serialization via {@link Serializable} and Jackson databind annotations.
 *
 * @param <T> the element type
 */

@JsonDeserialize(using = ImmutableSetDeserializer.class)
@JsonSerialize(using = ImmutableSetSerializer.class)
public final class ImmutableSet<T> extends AbstractSet<T> implements Serializable {

    /**
     * Shared empty instance handed out by of() under any element type; it holds nothing, so the
     * unchecked cast cannot produce a wrongly typed element.
     */
    private static final ImmutableSet<?> EMPTY = new ImmutableSet<>(Set.of());
    private final Set<T> delegate;

    private ImmutableSet(Set<T> delegate) {
        // Set.copyOf rejects null elements with NullPointerException and has no fixed iteration
        // order, which is why the serializer sorts before writing.
        this.delegate = Set.copyOf(delegate);
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    /**
     * Returns a new set with the given element added.
     *
     * @param element the element to add
     * @return a new immutable set with the added element
     */
    public ImmutableSet<T> plus(T element) {
        // Adding an element already present gives a new instance with the same contents.
        var set = new HashSet<>(delegate);
        set.add(element);
        return new ImmutableSet<>(set);
    }

    /**
     * Returns a new set with all given elements added.
     *
     * @param elements the elements to add
     * @return a new immutable set with the added elements
     */
    public ImmutableSet<T> plus(Collection<? extends T> elements) {
        var set = new HashSet<>(delegate);
        set.addAll(elements);
        return new ImmutableSet<>(set);
    }

    /**
     * Returns a new set with the given element removed.
     *
     * @param element the element to remove
     * @return a new immutable set without the element
     */
    public ImmutableSet<T> minus(T element) {
        var set = new HashSet<>(delegate);
        set.remove(element);
        return new ImmutableSet<>(set);
    }

    /**
     * Returns a new set with all given elements removed.
     *
     * @param elements the elements to remove
     * @return a new immutable set without the elements
     */
    @SafeVarargs
    public final ImmutableSet<T> minus(T... elements) {
        // Each argument is removed if present; arguments that are absent are ignored.
        var set = new HashSet<>(delegate);
        for (var element : elements) {
            set.remove(element);
        }
        return new ImmutableSet<>(set);
    }

    /**
     * Returns an empty immutable set.
     *
     * @param <T> the element type
     * @return an empty immutable set
     */
    @SuppressWarnings("unchecked")
    public static <T> ImmutableSet<T> of() {
        return (ImmutableSet<T>) EMPTY;
    }

    /**
     * Returns an immutable set containing the given elements.
     *
     * @param elements the elements to include
     * @param <T> the element type
     * @return an immutable set with the given elements
     */
    @SafeVarargs
    public static <T> ImmutableSet<T> of(T... elements) {
        if (elements.length == 0) return ImmutableSet.of();
        // Set.of throws IllegalArgumentException on duplicate arguments, so of("a", "a") fails,
        // while copyOf with the same elements gives a one-element set.
        return new ImmutableSet<>(Set.of(elements));
    }

    /**
     * Creates an immutable set containing the elements from the given collection.
     *
     * @param collection the collection to copy
     * @param <T> the element type
     * @return an immutable set with the copied elements
     */
    public static <T> ImmutableSet<T> copyOf(Collection<? extends T> collection) {
        // An existing ImmutableSet is returned as is, since it can no longer change.
        if (collection instanceof ImmutableSet<? extends T> immutable) {
            return (ImmutableSet<T>) immutable;
        }
        if (collection.isEmpty()) {
            return ImmutableSet.of();
        }
        // The HashSet step merges duplicates before Set.copyOf takes its snapshot.
        return new ImmutableSet<>(new HashSet<>(collection));
    }

    /**
     * Returns a Collector that accumulates elements into an ImmutableSet.
     *
     * <p>Usage example:
     * <pre>{@code
     * Stream.of("a", "b", "c")
     *     .collect(ImmutableSet.collector());
     * }</pre>
     *
     * @param <T> the element type
     * @return a collector that collects stream elements into an ImmutableSet
     */
    public static <T> Collector<T, ?, ImmutableSet<T>> collector() {
        // Collectors.toSet merges duplicates, and copyOf then gives EMPTY for an empty stream.
        return Collectors.collectingAndThen(
                Collectors.toSet(),
                ImmutableSet::copyOf
        );
    }
}

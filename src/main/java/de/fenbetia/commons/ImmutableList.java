/*
 * Wraps a List.copyOf snapshot so the contents can never change in place. Every "change" builds a
 * mutable copy, edits it and wraps the result as a new instance. Read methods forward to the
 * snapshot. Mutators inherited from AbstractList, such as add, set and remove, are not overridden
 * and throw UnsupportedOperationException. Empty results from of() and copyOf share the single
 * EMPTY instance, and JSON reading goes through ImmutableListDeserializer.
 */
package de.fenbetia.commons;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * An immutable {@link java.util.List} wrapper that follows functional principles.
 * All mutation operations return new instances rather than modifying existing ones.
 * Supports serialization via {@link Serializable} and Jackson databind annotations.
 *
 * @param <T> the element type
 */
@JsonDeserialize(using = ImmutableListDeserializer.class)
public final class ImmutableList<T> extends AbstractList<T> implements Serializable {

    /**
     * One shared empty instance; of() hands it out under any element type through an unchecked
     * cast, which works because no element can ever be read from it.
     */
    private static final ImmutableList<?> EMPTY = new ImmutableList<>(List.of());
    private final List<T> delegate;

    private ImmutableList(List<T> delegate) {
        // List.copyOf throws NullPointerException on null elements, so no instance, including
        // results of plus, ever holds null.
        this.delegate = List.copyOf(delegate);
    }

    @Override
    public T get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public int indexOf(Object o) {
        return delegate.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return delegate.lastIndexOf(o);
    }

    /**
     * Returns a new list with the given element added.
     *
     * @param element the element to add
     * @return a new immutable list with the added element
     */
    public ImmutableList<T> plus(T element) {
        var copy = new ArrayList<>(delegate);
        copy.add(element);
        return new ImmutableList<>(copy);
    }

    /**
     * Returns a new list with all given elements added.
     *
     * @param elements the elements to add
     * @return a new immutable list with the added elements
     */
    public ImmutableList<T> plus(Collection<? extends T> elements) {
        var copy = new ArrayList<>(delegate);
        copy.addAll(elements);
        return new ImmutableList<>(copy);
    }

    /**
     * Returns a new list with the first occurrence of the given element removed.
     *
     * @param element the element to remove
     * @return a new immutable list without the element
     */
    public ImmutableList<T> minus(T element) {
        // ArrayList.remove(Object) drops only the first equal element: [a, b, a] minus a gives [b,
        // a]. A call with one non-array argument picks this overload over the varargs one.
        var copy = new ArrayList<>(delegate);
        copy.remove(element);
        return new ImmutableList<>(copy);
    }

    /**
     * Returns a new list with all occurrences of the given elements removed.
     *
     * @param elements the elements to remove
     * @return a new immutable list without the elements
     */
    @SafeVarargs
    public final ImmutableList<T> minus(T... elements) {
        // Every element equal to any argument is dropped, so [a, b, a] minus (a, b) gives [];
        // matching uses equals and hashCode through the HashSet.
        Set<T> toRemove = new HashSet<>(Arrays.asList(elements));
        var filtered = delegate.stream()
                .filter(e -> !toRemove.contains(e))
                .toList();
        return new ImmutableList<>(filtered);
    }

    /**
     * Returns a new list with all elements that match the predicate removed.
     *
     * @param filter the predicate selecting the elements to remove
     * @return a new immutable list with filtered elements
     */
    public ImmutableList<T> minus(Predicate<T> filter) {
        // Keeps the elements for which the predicate is false, in their original order.
        var filtered = delegate.stream()
                .filter(filter.negate())
                .toList();
        return new ImmutableList<>(filtered);
    }

    /**
     * Returns a new list with elements matching the predicate replaced by the mapper function.
     *
     * @param predicate the predicate to test elements against
     * @param mapper the function to apply to matching elements
     * @return a new immutable list with replaced elements
     */
    public ImmutableList<T> replace(Predicate<T> predicate, UnaryOperator<T> mapper) {
        // Order and size are kept; only matching elements are passed through mapper, and a null
        // result from mapper makes the constructor throw.
        return new ImmutableList<>(
                delegate.stream()
                        .map(e -> predicate.test(e) ? mapper.apply(e) : e)
                        .toList()
        );
    }

    /**
     * Returns an empty immutable list.
     *
     * @param <T> the element type
     * @return an empty immutable list
     */
    @SuppressWarnings("unchecked")
    public static <T> ImmutableList<T> of() {
        return (ImmutableList<T>) EMPTY;
    }

    /**
     * Returns an immutable list containing the given elements.
     *
     * @param elements the elements to include
     * @param <T> the element type
     * @return an immutable list with the given elements
     */
    @SafeVarargs
    public static <T> ImmutableList<T> of(T... elements) {
        // An empty call returns the shared EMPTY; otherwise List.of rejects null elements with
        // NullPointerException.
        if (elements.length == 0) return ImmutableList.of();
        return new ImmutableList<>(List.of(elements));
    }

    /**
     * Creates an immutable list containing the elements from the given collection.
     *
     * @param collection the collection to copy
     * @param <T> the element type
     * @return an immutable list with the copied elements
     */
    public static <T> ImmutableList<T> copyOf(Collection<? extends T> collection) {
        // An existing ImmutableList is already unmodifiable, so it is returned as is rather than
        // copied.
        if (collection instanceof ImmutableList<? extends T> immutable) {
            return (ImmutableList<T>) immutable;
        }
        if (collection.isEmpty()) {
            return ImmutableList.of();
        }
        return new ImmutableList<>(new ArrayList<>(collection));
    }

    /**
     * Returns a Collector that accumulates elements into an ImmutableList.
     *
     * <p>Usage example:
     * <pre>{@code
     * Stream.of("a", "b", "c")
     *     .collect(ImmutableList.collector());
     * }</pre>
     *
     * @param <T> the element type
     * @return a collector that collects stream elements into an ImmutableList
     */
    public static <T> Collector<T, ?, ImmutableList<T>> collector() {
        // Collects into an ordinary list first and then wraps it through copyOf, so an empty
        // stream gives the shared EMPTY.
        return Collectors.collectingAndThen(
                Collectors.toList(),
                ImmutableList::copyOf
        );
    }
}

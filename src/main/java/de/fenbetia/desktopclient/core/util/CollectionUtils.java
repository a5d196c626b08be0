/*
 * Static helpers that build a new collection from an existing one with elements added, removed or
 * replaced, and leave the argument untouched. Every result is unmodifiable, either wrapped with
 * Collections.unmodifiable* or produced by Stream.toList.
 */
package de.fenbetia.desktopclient.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    @SafeVarargs
    public static <T> List<T> add(List<T> list, T... elements)
    {
        final var copy = new ArrayList<T>(list);
        Collections.addAll(copy, elements);
        return Collections.unmodifiableList(copy);
    }

    public static <T> List<T> add(List<T> a, List<T> b)
    {
        final var copy = new ArrayList<T>(a);
        copy.addAll(b);
        return Collections.unmodifiableList(copy);
    }

    /**
     * The copy is a HashSet, so the result has no defined order. Elements that are already
     * present, or are repeated in elements, appear only once.
     */
    @SafeVarargs
    public static <T> Set<T> add(Set<T> set, T... elements)
    {
        final var copy = new HashSet<T>(set);
        Collections.addAll(copy, elements);
        return Collections.unmodifiableSet(copy);
    }

    @SafeVarargs
    public static <T> List<T> remove(List<T> list, T... elements)
    {
        // Set.of throws IllegalArgumentException when elements holds a duplicate and
        // NullPointerException when it holds a null, so each value to remove must be given once
        // and non-null. Every occurrence of a matched value is dropped from the list.
        final Set<T> toRemove = Set.of(elements);
        return list.stream().filter(e -> !toRemove.contains(e)).toList();
    }

    public static <T> List<T> replace(List<T> list, Predicate<T> predicate, UnaryOperator<T> mapper)
    {
        return list.stream()
                .map(e -> predicate.test(e) ? mapper.apply(e) : e)
                .toList();
    }

    @SafeVarargs
    public static <T> Set<T> remove(Set<T> set, T... elements)
    {
        final var copy = new HashSet<T>(set);
        for (final var element : elements)
        {
            copy.remove(element);
        }
        return Collections.unmodifiableSet(copy);
    }
}

package de.fenbetia.commons;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Writes an ImmutableSet as a JSON array whose order is fixed by the elements' own JSON text, so
 * the same contents give the same output.
 */
public class ImmutableSetSerializer extends StdSerializer<ImmutableSet<?>> {

    @SuppressWarnings("unchecked")
    public ImmutableSetSerializer() {
        super((Class<ImmutableSet<?>>) (Class<?>) ImmutableSet.class);
    }

    @Override
    public void serialize(ImmutableSet<?> value, JsonGenerator gen, SerializationContext ctxt) {
        // With zero or one element there is nothing to order, so the extra conversion to trees is
        // skipped.
        ctxt.writeValue(gen, value.size() < 2 ? List.copyOf(value) : sortedStably(value, ctxt));
    }

    // Orders the elements by their JSON form so the output does not depend on set iteration order
    private <E> List<E> sortedStably(final Collection<E> value, final SerializationContext ctxt) {
        // Each element's JSON text is computed once and stored, so the comparator does not convert
        // elements again on every comparison.
        final Map<E, String> keys = new HashMap<>();
        for (var e : value) {
            JsonNode node = ctxt.valueToTree(e);
            keys.put(e, node.toString());
        }
        // Sorts by string comparison of that JSON text: {"b", "a"} has keys "\"b\"" and "\"a\""
        // and is written as ["a","b"]. Elements with identical JSON text compare as ties.
        return value.stream().sorted(Comparator.comparing(keys::get)).toList();
    }
}

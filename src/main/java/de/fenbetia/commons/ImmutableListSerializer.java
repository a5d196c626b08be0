package de.fenbetia.commons;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Writes an ImmutableList as a JSON array by copying it into a plain list and letting the context
 * serialize that, so element order is kept and each element uses its usual serializer.
 */
public class ImmutableListSerializer extends StdSerializer<ImmutableList<?>> {

    @SuppressWarnings("unchecked")
    public ImmutableListSerializer() {
        super((Class<ImmutableList<?>>) (Class<?>) ImmutableList.class);
    }

    @Override
    public void serialize(ImmutableList<?> value, JsonGenerator gen, SerializationContext ctxt) {
        ctxt.writeValue(gen, value.stream().toList());
    }
}

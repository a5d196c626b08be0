/*
 * Turns a JSON array into an ImmutableList for Jackson, which ImmutableList's @JsonDeserialize
 * annotation selects. Jackson first calls createContextual with the property being read; when the
 * declared type has a type argument, it returns a new instance that remembers that element type.
 * deserialize then reads the array as an ArrayList of that type, or as an untyped List when no
 * type is known, and wraps the result through ImmutableList.copyOf.
 */
package de.fenbetia.commons;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Custom Jackson deserializer for {@link ImmutableList} that supports type-aware deserialization.
 *
 * <p>This deserializer overrides {@code createContextual}
 * to extract the element type from the property's type at deserialization time,
 * enabling proper deserialization of typed elements (e.g., polymorphic types).
 *
 * @see ImmutableList
 */
public class ImmutableListDeserializer extends StdDeserializer<ImmutableList<?>> {

    /**
     * Null on the default instance; set only through the private constructor, so each typed
     * variant is a separate object and the shared default stays untyped.
     */
    private JavaType elementType;

    /**
     * Creates a default ImmutableListDeserializer for the base case.
     * This constructor is used when no context is available or for standalone usage.
     */
    @SuppressWarnings("exports")
    public ImmutableListDeserializer() {
        super(ImmutableList.class);
    }

    /**
     * Creates a contextual deserializer with a specific element type.
     *
     * @param elementType the JavaType of the list elements
     */
    private ImmutableListDeserializer(JavaType elementType) {
        this();
        this.elementType = elementType;
    }

    /**
     * Creates a contextual version of this deserializer with type information
     * from the property being deserialized.
     *
     * <p>Extracts the element type from the contextual type's generic type parameter
     * (e.g., {@code ImmutableList<String>} yields {@code String} as element type).
     * If no element type can be determined, returns the default instance.
     *
     * @param ctxt the deserialization context
     * @param property the property being deserialized, or null for root-level
     * @return a contextual deserializer (this or a new instance with element type)
     */
    @Override
    @SuppressWarnings("exports")
    public ValueDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        var type = ctxt.getContextualType();
        if (type == null && property != null) {
            type = property.getType();
        }
        if (type != null) {
            // For a property declared as ImmutableList<Foo>, containedType(0) is Foo; a raw
            // declaration has no type argument and gives null.
            var contained = type.containedType(0);
            if (contained != null) {
                return new ImmutableListDeserializer(contained);
            }
        }
        // Values with no known type and raw declarations fall back to untyped reading.
        return this;
    }

    /**
     * Deserializes JSON array content into an ImmutableList.
     *
     * <p>If an element type is available (from contextual deserialization),
     * deserializes elements as that type. Otherwise, uses raw types.
     *
     * @param p the parser positioned at the start of the array
     * @param ctxt the deserialization context
     * @return an ImmutableList containing the deserialized elements
     */
    @Override
    @SuppressWarnings("exports")
    public ImmutableList<?> deserialize(JsonParser p, DeserializationContext ctxt) {
        if (elementType != null) {
            var listType = ctxt.getTypeFactory()
                    .constructCollectionType(ArrayList.class, elementType);
            // Reading through the typed collection lets Jackson apply the element type's own
            // deserializer, including any polymorphic handling.
            List<?> list = ctxt.readValue(p, listType);
            // A JSON null inside the array reaches List.copyOf and throws NullPointerException; an
            // empty array gives the shared EMPTY.
            return ImmutableList.copyOf(list);
        } else {
            // Without a type, elements come back in Jackson's untyped forms: maps, lists, strings,
            // numbers and booleans.
            List<?> list = ctxt.readValue(p, List.class);
            return ImmutableList.copyOf(list);
        }
    }
}

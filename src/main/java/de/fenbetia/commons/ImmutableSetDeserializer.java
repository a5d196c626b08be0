/*
 * Turns a JSON array into an ImmutableSet for Jackson, which ImmutableSet's annotation selects.
 * createContextual reads the element type from the declared property type and returns a new typed
 * instance. deserialize reads the array as a HashSet of that type, or as an untyped Set when no
 * type is known, and wraps it through ImmutableSet.copyOf. Duplicate array entries collapse, so
 * [1, 1, 2] becomes a two-element set.
 */
package de.fenbetia.commons;

import java.util.HashSet;
import java.util.Set;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Custom Jackson deserializer for {@link ImmutableSet} that supports type-aware deserialization.
 *
 * <p>This deserializer overrides {@code createContextual}
 * to extract the element type from the property's type at deserialization time,
 * enabling proper deserialization of typed elements (e.g., polymorphic types).
 *
 * @see ImmutableSet
 */
public class ImmutableSetDeserializer extends StdDeserializer<ImmutableSet<?>> {

    /**
     * Null on the default instance and set only by the private constructor, so the typed variants
     * never change the shared default.
     */
    private JavaType elementType;

    /**
     * Creates a default ImmutableSetDeserializer for the base case.
     * This constructor is used when no context is available or for standalone usage.
     */
    public ImmutableSetDeserializer() {
        super(ImmutableSet.class);
    }

    /**
     * Creates a contextual deserializer with a specific element type.
     *
     * @param elementType the JavaType of the set elements
     */
    private ImmutableSetDeserializer(JavaType elementType) {
        this();
        this.elementType = elementType;
    }

    /**
     * Creates a contextual version of this deserializer with type information
     * from the property being deserialized.
     *
     * <p>Extracts the element type from the property's generic type parameter
     * (e.g., {@code ImmutableSet<String>} yields {@code String} as element type).
     * If no element type can be determined, returns the default instance.
     *
     * @param ctxt the deserialization context
     * @param property the property being deserialized, or null for root-level
     * @return a contextual deserializer (this or a new instance with element type)
     */
    @Override
    public ValueDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        if (property != null) {
            var type = ctxt.getContextualType() != null ? ctxt.getContextualType() : property.getType();
            // For ImmutableSet<Foo> this is Foo; a raw declaration gives null and the untyped path
            // is used.
            var contained = type.containedType(0);
            if (contained != null) {
                return new ImmutableSetDeserializer(contained);
            }
        }
        return this;
    }

    /**
     * Deserializes JSON array content into an ImmutableSet.
     *
     * <p>If an element type is available (from contextual deserialization),
     * deserializes elements as that type. Otherwise, uses raw types.
     *
     * @param p the parser positioned at the start of the array
     * @param ctxt the deserialization context
     * @return an ImmutableSet containing the deserialized unique elements
     */
    @Override
    public ImmutableSet<?> deserialize(JsonParser p, DeserializationContext ctxt) {
        if (elementType != null) {
            var setType = ctxt.getTypeFactory()
                    .constructCollectionType(HashSet.class, elementType);
            // Element equality decides what counts as a duplicate, so elements whose equals does
            // not compare content are all kept.
            Set<?> set = ctxt.readValue(p, setType);
            // A JSON null element reaches Set.copyOf and throws NullPointerException; an empty
            // array gives the shared EMPTY.
            return ImmutableSet.copyOf(set);
        } else {
            // Untyped reading yields Jackson's generic values, such as maps for objects, so typed
            // elements are only restored through a declared property type.
            Set<?> set = ctxt.readValue(p, Set.class);
            return ImmutableSet.copyOf(set);
        }
    }
}

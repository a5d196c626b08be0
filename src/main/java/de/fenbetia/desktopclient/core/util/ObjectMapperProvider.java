/*
 * Exposes one JSON mapper that is built once when the class loads and returned by get to every
 * caller.
 */
package de.fenbetia.desktopclient.core.util;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Provides a shared, preconfigured ObjectMapper instance.
 */
public final class ObjectMapperProvider
{
    /**
     * Alphabetical property order and key-sorted maps make the output deterministic. Unknown JSON
     * properties are ignored on read, and empty beans serialize without error. Dates and durations
     * are written as text, and parse error locations leave out the source content.
     */
    private static final ObjectMapper objectMapper = JsonMapper.builder()
        .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
        .disable(MapperFeature.SORT_CREATOR_PROPERTIES_FIRST)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(MapperFeature.SORT_CREATOR_PROPERTIES_FIRST)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(DateTimeFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
        .disable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .build();

    private ObjectMapperProvider()
    {
    }

    /**
     * Gets the shared preconfigured ObjectMapper.
     *
     * @return a preconfigured ObjectMapper instance
     */
    public static ObjectMapper get()
    {
        return objectMapper;
    }
}

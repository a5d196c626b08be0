/*
 * Converts entities to and from JSON trees with one ObjectMapper, without any migration. Reading
 * accepts only data whose type name equals the entity class's simple name and whose version lies
 * between 1 and the class's @ModelVersion.
 */
package de.fenbetia.depositbox;

import java.io.IOException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public class DefaultDepositConverter<T extends DepositableObject> implements DepositConverter<T> {
    private final Class<T> entityClass;
    private final ObjectMapper objectMapper;
    private final int modelVersion;

    public DefaultDepositConverter(Class<T> entityClass, ObjectMapper objectMapper) {
        this.entityClass = entityClass;
        this.objectMapper = objectMapper;
        // entityClass must carry @ModelVersion itself, because getDeclaredAnnotation ignores
        // inherited annotations.
        this.modelVersion = entityClass.getDeclaredAnnotation(ModelVersion.class).value();
    }

    @Override
    public JsonNode write(T data) {
        return objectMapper.valueToTree(data);
    }

    @Override
    public T read(final JsonNode data, final String typeName, final Integer version) throws InvalidMetaDataException, IOException {
        if (!entityClass.getSimpleName().equals(typeName)) {
            throw new InvalidMetaDataException("Invalid type name %s, expecting %s".formatted(typeName, entityClass.getSimpleName()));
        }
        // A newer version raises NewerVersionDetectedException, which is an IOException, while a
        // null or zero version falls through to InvalidMetaDataException. For example, with model
        // version 3, version 4 is newer, 2 deserializes directly and 0 is rejected.
        if (version != null && version > modelVersion) {
            throw new NewerVersionDetectedException(version, modelVersion);
        }
        if (null != version && version >= 1) {
            return objectMapper.treeToValue(data, entityClass);
        }
        throw new InvalidMetaDataException("%s: Found version %s, expecting 1 <= version <= %d".formatted(typeName, version, modelVersion));
    }
}

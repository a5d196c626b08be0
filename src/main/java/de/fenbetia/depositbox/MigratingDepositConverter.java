/*
 * Reads stored entity JSON at any version from 1 up to the entity's current @ModelVersion. Data at
 * the current version goes straight to DefaultDepositConverter; older data passes through
 * single-step migrators in ascending order before deserialization. The constructor sorts the
 * migrators, checks them for a duplicate fromVersion and keeps them as an unmodifiable list.
 * Writing always goes through the delegate.
 */
package de.fenbetia.depositbox;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Decorator around {@link DefaultDepositConverter} that adds migration support.
 * When reading data with a version older than the current model version,
 * applies registered migrators in sequence to bring the data up to date.
 *
 * @param <T> the entity type
 */
public class MigratingDepositConverter<T extends DepositableObject> implements DepositConverter<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MigratingDepositConverter.class);

    private final DefaultDepositConverter<T> delegate;
    private final ObjectMapper objectMapper;
    private final Class<T> entityClass;
    private final int currentModelVersion;
    private final List<DepositMigrator> migrators;

    public MigratingDepositConverter(final Class<T> entityClass, final ObjectMapper objectMapper,
                                     final List<DepositMigrator> migrators) {
        this.entityClass = entityClass;
        this.objectMapper = objectMapper;
        this.delegate = new DefaultDepositConverter<>(entityClass, objectMapper);
        // Requires @ModelVersion to be declared directly on entityClass, as the delegate does.
        this.currentModelVersion = entityClass.getDeclaredAnnotation(ModelVersion.class).value();

        var sorted = new ArrayList<>(migrators);
        // Sorting gives a fixed order, but findMigratorFor still looks a migrator up by its
        // fromVersion.
        sorted.sort(Comparator.comparingInt(DepositMigrator::fromVersion));
        this.migrators = List.copyOf(sorted);

        validateMigratorChain();
    }

    /**
     * Rejects two migrators with the same fromVersion by throwing IllegalArgumentException. Gaps
     * in the chain are not detected here; they only fail when a read needs the missing step.
     */
    private void validateMigratorChain() {
        migrators.stream()
                .collect(Collectors.groupingBy(DepositMigrator::fromVersion))
                .entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .findFirst()
                .ifPresent(e -> {
                    throw new IllegalArgumentException(
                            "Duplicate migrator for fromVersion=" + e.getKey());
                });
    }

    @Override
    public JsonNode write(T data) {
        return delegate.write(data);
    }

    @Override
    public T read(final JsonNode data, final String typeName, final Integer version) throws InvalidMetaDataException, IOException {
        return read(data, typeName, version, null);
    }

    @Override
    public T read(final JsonNode data, final String typeName, final Integer version, final Path objectDir) throws InvalidMetaDataException, IOException {
        if (!entityClass.getSimpleName().equals(typeName)) {
            throw new InvalidMetaDataException("Invalid type name %s, expecting %s".formatted(typeName, entityClass.getSimpleName()));
        }

        // The checks run in order: type name, then null or below 1, then newer than the model.
        // Unlike the delegate, a newer version raises InvalidMetaDataException, not
        // NewerVersionDetectedException.
        if (null == version || version < 1) {
            throw new InvalidMetaDataException("%s: Found version %s, expecting version >= 1".formatted(typeName, version));
        }

        if (version > currentModelVersion) {
            throw new InvalidMetaDataException("%s: Found version %d, but current model version is %d -- downgrade not supported"
                    .formatted(typeName, version, currentModelVersion));
        }

        // Same version: no migration needed
        if (version == currentModelVersion) {
            return delegate.read(data, typeName, version);
        }

        // Older version: apply migration chain, then deserialize
        var migrated = applyMigratorChain(data, version, typeName, objectDir);
        // The migrated tree is deserialized directly, bypassing the delegate's version checks,
        // because it is now at the current version.
        return objectMapper.treeToValue(migrated, entityClass);
    }

    /**
     * Example with current version 4 and stored version 2: the migrator with fromVersion 2 runs,
     * then the one with fromVersion 3, and the result is v4 JSON. If the migrator for 3 is
     * missing, the error names the step 3 -> 4.
     */
    private JsonNode applyMigratorChain(final JsonNode data, final int fromVersion,
                                        final String typeName, final Path objectDir)
            throws InvalidMetaDataException {
        JsonNode current = data;
        int currentVersion = fromVersion;

        while (currentVersion < currentModelVersion) {
            var migrator = findMigratorFor(currentVersion);
            if (migrator == null) {
                throw new InvalidMetaDataException(
                        "%s: No migrator registered for version %d -> %d (current model version: %d)"
                                .formatted(typeName, currentVersion, currentVersion + 1, currentModelVersion));
            }

            LOGGER.info("Migrating {} from v{} to v{}", typeName, currentVersion, currentVersion + 1);
            try {
                current = migrator.migrate(current, objectMapper, objectDir);
                currentVersion++;
            } catch (MigrationFailedException e) {
                throw new InvalidMetaDataException(
                        "%s: Migration from v%d to v%d failed: %s"
                                .formatted(typeName, currentVersion, currentVersion + 1, e.getMessage()));
            }
        }

        return current;
    }

    /**
     * Returns null when no migrator starts at that version; the caller turns this into an
     * InvalidMetaDataException.
     */
    private DepositMigrator findMigratorFor(final int fromVersion) {
        return migrators.stream()
                .filter(m -> m.fromVersion() == fromVersion)
                .findFirst()
                .orElse(null);
    }
}

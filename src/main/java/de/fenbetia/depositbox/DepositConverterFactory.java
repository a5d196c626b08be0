/*
 * Takes all injected migrators once and builds, per entity class, a MigratingDepositConverter that
 * gets only that class's migrators and the shared ObjectMapper.
 */
package de.fenbetia.depositbox;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import io.avaje.inject.Component;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;

@Component
public class DepositConverterFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DepositConverterFactory.class);

    private final List<DepositMigrator> allMigrators;
    private final ObjectMapper objectMapper;

    public DepositConverterFactory(final List<DepositMigrator> migrators) {
        // A null list counts as no migrators. Each migrator is logged as Type vN->vN+1, so a
        // fromVersion of 2 prints v2->v3.
        this.allMigrators = migrators != null ? migrators : List.of();
        this.objectMapper = ObjectMapperProvider.get();
        if (!allMigrators.isEmpty()) {
            LOGGER.info("DepositConverterFactory initialized with {} migrator(s): {}",
                    allMigrators.size(),
                    allMigrators.stream()
                            .map(m -> "%s v%d->v%d".formatted(m.getEntityType().getSimpleName(), m.fromVersion(), m.fromVersion() + 1))
                            .toList());
        }
    }

    public <T extends DepositableObject> DepositConverter<T> create(final Class<T> entityClass) {
        // Matching uses exact class equality, so migrators registered for a superclass or subclass
        // are not included. The converter's constructor rejects two migrators with the same
        // fromVersion.
        var entityMigrators = allMigrators.stream()
                .filter(m -> m.getEntityType().equals(entityClass))
                .toList();
        LOGGER.debug("Creating converter for {} with {} migrator(s)", entityClass.getSimpleName(), entityMigrators.size());
        return new MigratingDepositConverter<>(entityClass, objectMapper, entityMigrators);
    }
}

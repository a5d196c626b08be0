/*
 * Keeps EntityPermissionSet values in the inherited EntityState container, with an empty initial
 * state from the builder.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.rx.state.EntityState;
import de.fenbetia.rx.state.IEntity;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
public class EntityPermissionState extends EntityState<EntityPermissionSet> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityPermissionState.class);


    public static EntityPermissionState initialState() {
        return EntityPermissionState.builder().build();
    }

    /**
     * Derives the set's key from the entity with EntityPermissionSet.id and reuses the inherited
     * key lookup.
     */
    @Override
    public Optional<EntityPermissionSet> find(IEntity entity) {
        return find(EntityPermissionSet.id(entity));
    }
}

/*
 * Store feature registered as entityPermission that holds permission sets per entity. Its reducer
 * starts from the initial state and handles successful permission-set updates by upserting the
 * incoming set.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.EntityPermissionSetUpdateSuccessfulAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EntityPermissionFeature extends Feature<EntityPermissionState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityPermissionFeature.class);

    public EntityPermissionFeature() {
        super("entityPermission");

        createReducer(
                EntityPermissionState.initialState(),
                on(EntityPermissionSetUpdateSuccessfulAction.class, (state, action) -> {
                    final var incoming = action.getEntityPermissionSet();
                    LOGGER.debug("EntityPermissionFeature::updateSuccess {}", incoming.getId());
                    // The incoming set's id, which joins entity type and entity id, decides which
                    // entry the upsert targets.
                    return state.upsertAs(incoming);
                })
        );
    }

    @Override
    public Class<?> getEntityClass() {
        // Reports the entity type this feature stores.
        return EntityPermissionSet.class;
    }
}

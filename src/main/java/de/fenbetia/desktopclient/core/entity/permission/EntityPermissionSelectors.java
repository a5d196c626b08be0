/*
 * Selectors for the entity permission slice of the store. One yields the whole state unchanged;
 * the other yields only its collection of permission sets through EntityState::getEntities.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.rx.state.EntityState;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

import java.util.Collection;

public final class EntityPermissionSelectors {

    private EntityPermissionSelectors() {
    }

    public static final TypedSelector<EntityPermissionState, EntityPermissionState> selectState = Selectors.createSelector(EntityPermissionState.class, s -> s);
    public static final TypedSelector<EntityPermissionState, Collection<EntityPermissionSet>> selectEntities = Selectors.createSelector(EntityPermissionState.class, EntityState::getEntities);

}

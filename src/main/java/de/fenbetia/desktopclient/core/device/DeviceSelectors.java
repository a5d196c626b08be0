/*
 * Two selectors on the device slice: one returns the whole DeviceState, the other only its stored
 * devices as a collection.
 */
package de.fenbetia.desktopclient.core.device;

import de.fenbetia.rx.state.EntityState;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

import java.util.Collection;

public final class DeviceSelectors {

    private DeviceSelectors() {
    }

    public static final TypedSelector<DeviceState, DeviceState> selectState = Selectors.createSelector(DeviceState.class, s -> s);
    /**
     * Returns the entity collection straight from the state, without filtering or sorting.
     */
    public static final TypedSelector<DeviceState, Collection<Device>> selectEntities = Selectors.createSelector(DeviceState.class, EntityState::getEntities);
}

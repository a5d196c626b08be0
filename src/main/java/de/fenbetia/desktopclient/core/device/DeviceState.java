/*
 * Holds the store's device entities and filters them by device class. Instances are built through
 * a Lombok builder, and equality includes the inherited entity state.
 */
package de.fenbetia.desktopclient.core.device;

import de.fenbetia.rx.state.EntityState;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@EqualsAndHashCode(callSuper = true)
@SuperBuilder(toBuilder = true)
public class DeviceState extends EntityState<Device> {

    public List<Device> getDevicesByDeviceClass(final DeviceClass deviceClass) {
        // Device classes are compared by identity.
        return getEntities(d -> d.getDeviceType().getDeviceClass() == deviceClass);
    }

    public static DeviceState initialState() {
        return DeviceState.builder()
                .build();
    }
}

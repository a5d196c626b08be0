/*
 * Fluent builder of a DeviceType with its interfaces and speeds.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.commons.api.DeviceType;

import java.util.List;

public class DeviceTypeBuilder {

    private final DeviceType deviceType = new DeviceType();

    /**
     * Name, manufacturer and hardware revision are set here because the builder has no setters for
     * them.
     */
    public DeviceTypeBuilder(String name, String manufacturer, int hardwareRevision) {
        deviceType.setName(name);
        deviceType.setManufacturer(manufacturer);
        deviceType.setHardwareRevision(hardwareRevision);
    }

    public DeviceTypeBuilder addInterface(DeviceType.INTERFACE_TYPE type, DeviceType.INTERFACE_SPEED... speeds) {
        // computeIfAbsent makes repeated calls for one interface type add speeds to the same entry
        // rather than replace it; a call without speeds still creates the entry.
        deviceType.getInterfaces().computeIfAbsent(type, t -> new DeviceType.DeviceInterface())
                  .getSpeeds().addAll(List.of(speeds));
        return this;
    }

    public DeviceTypeBuilder description(String description) {
        deviceType.setDescription(description);
        return this;
    }

    public DeviceType build() {
        // Returns the builder's own instance each time, so builder calls after build also change
        // the DeviceType already returned.
        return deviceType;
    }
}

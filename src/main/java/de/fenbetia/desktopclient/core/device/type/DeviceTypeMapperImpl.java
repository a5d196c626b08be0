/*
 * Hand-written form of the mapper that works the same way in both directions: it returns null for
 * null input and copies fields one by one. The name goes through the label helpers, and the
 * matcher lists go through mapToImmutableList.
 */
package de.fenbetia.desktopclient.core.device.type;

import de.fenbetia.desktopclient.core.device.DeviceClass;

import java.util.LinkedHashMap;

public class DeviceTypeMapperImpl implements DeviceTypeMapper {

    @Override
    public DeviceType fromDC(final de.fenbetia.dc.commons.api.DeviceType externalModel, final DeviceClass deviceClass) {
        if (externalModel == null) {
            return null;
        }
        final var deviceType = DeviceType.builder();

        // A label that matches no DeviceTypeName leaves the name null instead of failing.
        deviceType.name(this.map(externalModel.getName()));
        deviceType.description(externalModel.getDescription());
        deviceType.manufacturer(externalModel.getManufacturer());
        deviceType.hardwareRevision(externalModel.getHardwareRevision());

        // If the external map is null, the builder's default empty EnumMap is kept. Otherwise its
        // entries are copied into a new LinkedHashMap, so later changes to the external map do not
        // reach this object.
        final var map = externalModel.getInterfaces();
        if (map != null) {
            deviceType.interfaces(new LinkedHashMap<>(map));
        }
        deviceType.serialNumberMatchers(this.mapToImmutableList(externalModel.getSerialNumberMatchers()));
        deviceType.firmwareMatchers(this.mapToImmutableList(externalModel.getFirmwareMatchers()));

        deviceType.deviceClass(deviceClass);

        return deviceType.build();
    }

    @Override
    public de.fenbetia.dc.commons.api.DeviceType toDC(final DeviceType wrapper) {
        if (wrapper == null) {
            return null;
        }
        var deviceType = new de.fenbetia.dc.commons.api.DeviceType();
        deviceType.setName(this.map(wrapper.getName()));

        deviceType.setDescription(wrapper.getDescription());
        deviceType.setManufacturer(wrapper.getManufacturer());
        deviceType.setSerialNumberMatchers(this.mapToImmutableList(wrapper.getSerialNumberMatchers()));
        deviceType.setFirmwareMatchers(this.mapToImmutableList(wrapper.getFirmwareMatchers()));
        deviceType.setHardwareRevision(wrapper.getHardwareRevision());

        // Interfaces are transferred only when the new external object already provides a map, and
        // they are added into that map rather than replacing it.
        if (deviceType.getInterfaces() != null) {
            final var interfaces = wrapper.getInterfaces();
            if (interfaces != null) {
                deviceType.getInterfaces().putAll(interfaces);
            }
        }
        return deviceType;
    }
}

/*
 * Declares the MapStruct conversion between this package's DeviceType and the external API
 * DeviceType, along with helpers that the generated code uses for the name and list fields.
 */
package de.fenbetia.desktopclient.core.device.type;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.device.DeviceClass;

import java.util.List;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface DeviceTypeMapper {

    /**
     * The external model has no device class, so the caller passes it in as context.
     */
    @Mapping(target = "deviceClass", expression = "java(deviceClass)")
    DeviceType fromDC(final de.fenbetia.dc.commons.api.DeviceType externalModel, @Context final DeviceClass deviceClass);

    de.fenbetia.dc.commons.api.DeviceType toDC(final DeviceType wrapper);

    default DeviceTypeName map(final String value) {
        return DeviceTypeName.ofLabel(value).orElse(null);
    }

    default String map(final DeviceTypeName value) {
        return value == null ? null : value.getLabel();
    }

    /**
     * A null list becomes an empty list, so the mapped matcher fields are not left null.
     */
    default ImmutableList<String> mapToImmutableList(List<String> list) {
        return list == null ? ImmutableList.of() : ImmutableList.copyOf(list);
    }

}

/*
 * Immutable embeddable description of a device type, holding its class, name, vendor data and
 * matcher lists, plus an interface map that is never persisted or serialized. Instances come from
 * the generated builder, and with() derives changed copies, so an existing value is never
 * modified.
 */
package de.fenbetia.desktopclient.core.device.type;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.commons.api.DeviceType.DeviceInterface;
import de.fenbetia.dc.commons.api.DeviceType.INTERFACE_TYPE;
import de.fenbetia.desktopclient.core.device.DeviceClass;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.jackson.Jacksonized;

@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder(
         toBuilder = true
)
@Jacksonized
@Embeddable
@EqualsAndHashCode
public class DeviceType implements Serializable {

    @Enumerated(EnumType.STRING)
    DeviceClass deviceClass;

    @Enumerated(EnumType.STRING)
    DeviceTypeName name;

    String description;
    String manufacturer;
    Integer hardwareRevision;
    /**
     * Defaults to an empty EnumMap and is excluded from equality, so two types that differ only in
     * their interfaces compare equal.
     */
    @Transient
    @JsonIgnore
    @Builder.Default
    @EqualsAndHashCode.Exclude
    Map<INTERFACE_TYPE, DeviceInterface> interfaces = new EnumMap<>(INTERFACE_TYPE.class);


    @ElementCollection
    @Builder.Default
    ImmutableList<String> serialNumberMatchers = ImmutableList.of();
    @ElementCollection
    @Builder.Default
    ImmutableList<String> firmwareMatchers = ImmutableList.of();


    /**
     * Copies every field into a builder, lets the updater change some of them, and builds a new
     * instance; for example, with(b -> b.description("x")) returns a copy where only the
     * description is replaced.
     */
    public DeviceType with(final UnaryOperator<DeviceTypeBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }

}

/*
 * Immutable snapshot of the values read from a device, persisted with joined-table inheritance and
 * read from JSON through its builder; the "__type" property names the concrete class. Subclasses
 * add the values of their device family. Changes are made by copying through with.
 */
package de.fenbetia.desktopclient.core.device.information;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "__type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = DeviceInformation.class, name = "device-information"),
    @JsonSubTypes.Type(value = AbpmDeviceInformation.class, name = "abpm-device-information"),
    @JsonSubTypes.Type(value = ECGDeviceInformation.class, name = "ecg-device-information"),
})
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@JsonDeserialize(builder = DeviceInformation.DeviceInformationBuilderImpl.class)
public class DeviceInformation implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private final String id;

    private final String firmwareVersion;
    private final Float accumulatorVoltage;
    /**
     * True when the accumulator voltage is below the device family's minimum.
     */
    private final boolean accumulatorVoltageLow;
    private final Integer measurementCount;
    /**
     * The patient key the device was prepared with.
     */
    private final String referenceToken;
    /**
     * The device clock when read.
     */
    private final LocalDateTime time;
    /**
     * The device these values were read from (serial number only).
     */
    @Transient
    private final Device device;

    public DeviceInformation with(UnaryOperator<DeviceInformationBuilder<?, ?>> updater) {
        return updater.apply(toBuilder()).build();
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "__type")
    @JsonSubTypes(value = {
        @JsonSubTypes.Type(value = DeviceInformation.class, name = "device-information"),
        @JsonSubTypes.Type(value = AbpmDeviceInformation.class, name = "abpm-device-information"),
        @JsonSubTypes.Type(value = ECGDeviceInformation.class, name = "ecg-device-information"),
    })
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class DeviceInformationBuilderImpl extends DeviceInformationBuilder<DeviceInformation, DeviceInformationBuilderImpl> {
    }
}

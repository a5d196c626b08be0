/*
 * Adds the values of an ABPM device to DeviceInformation: license, whether pulse wave data is
 * encrypted, the programmed protocol as JSON, firmware number and main version, memory battery
 * voltage and calibration date. Immutable; copied through its builder.
 */
package de.fenbetia.desktopclient.core.device.information.abpm;

import de.fenbetia.desktopclient.core.device.information.DeviceInformation;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Entity
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder = AbpmDeviceInformation.AbpmDeviceInformationBuilderImpl.class)
public class AbpmDeviceInformation extends DeviceInformation {

    private final boolean pwaEncrypted;
    @Enumerated(EnumType.STRING)
    private final License license;
    /**
     * The device's protocol as JSON.
     */
    private final String nativeDeviceProtocol;
    private final int firmwareNumber;
    private final int mainFirmwareVersionNumber;
    private final Float memoryVoltage;
    private final LocalDateTime dateOfCalibration;

    @Override
    public AbpmDeviceInformation with(UnaryOperator<DeviceInformationBuilder<?, ?>> updater) {
        return (AbpmDeviceInformation) updater.apply(this.toBuilder()).build();
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class AbpmDeviceInformationBuilderImpl
            extends AbpmDeviceInformationBuilder<AbpmDeviceInformation, AbpmDeviceInformationBuilderImpl> {
    }
}

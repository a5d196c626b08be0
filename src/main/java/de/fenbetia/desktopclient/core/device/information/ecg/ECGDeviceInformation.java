/*
 * Adds ECG recorder status fields to DeviceInformation as an immutable JPA entity that is copied
 * through its builder instead of being mutated. Jackson deserializes it through the builder class,
 * and with applies changes to a copy.
 */
package de.fenbetia.desktopclient.core.device.information.ecg;

import de.fenbetia.desktopclient.core.device.information.DeviceInformation;

import jakarta.persistence.Entity;

import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Entity
@SuperBuilder( toBuilder = true )
@Getter
@EqualsAndHashCode( callSuper = true )
@JsonDeserialize( builder = ECGDeviceInformation.ECGDeviceInformationBuilderImpl.class )
public class ECGDeviceInformation extends DeviceInformation {

    /**
     * Wrapper types allow each value to be absent as null.
     */
    private final Boolean recording;
    private final Integer recordTimeInMinutes;
    private final String recorderState;
    private final Integer batteryLevelPercentage;
    private final Integer recordingDaysAtCurrentCharge;
    private final Integer recordingDaysAtMaximumCharge;
    private final Boolean recordingDaysFromLookupTable;

    @Override
    public ECGDeviceInformation with( UnaryOperator<DeviceInformationBuilder<?, ?>> updater ) {
        // Works on a toBuilder copy, leaving this instance unchanged; the cast succeeds when the
        // updater returns a builder of this subclass, such as the one it was given.
        return (ECGDeviceInformation) updater.apply( this.toBuilder() ).build();
    }

    /**
     * An empty prefix makes Jackson match JSON property names to builder methods named exactly
     * like the fields.
     */
    @JsonPOJOBuilder( withPrefix = "", buildMethodName = "build" )
    static final class ECGDeviceInformationBuilderImpl
            extends ECGDeviceInformationBuilder<ECGDeviceInformation, ECGDeviceInformationBuilderImpl> {
    }
}

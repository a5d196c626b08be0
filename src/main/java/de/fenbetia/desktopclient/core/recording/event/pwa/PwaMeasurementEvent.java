package de.fenbetia.desktopclient.core.recording.event.pwa;

import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Blood pressure measurement with pulse wave analysis data: the raw ADC samples of the pulse
 * wave, the battery voltage and the amplification while they were recorded. Stored as a JPA
 * subtype joined to its parent's table and built through a Lombok SuperBuilder that Jackson also
 * uses.
 */
@Entity
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@Jacksonized
@PrimaryKeyJoinColumn
public class PwaMeasurementEvent extends BPMeasurementEvent {

    private final byte[] pwaADC;
    private final Float battery;
    private final int amp;

    @Override
    public PwaMeasurementEvent with(UnaryOperator<RecordingEventBuilder<?, ?>> updater) {
        return (PwaMeasurementEvent) updater.apply(toBuilder()).build();
    }
}

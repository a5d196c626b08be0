package de.fenbetia.desktopclient.core.recording.event.bp;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Recording event carrying sys, dias, map and hr readings, stored as a JPA subtype joined to its
 * parent entity's table by primary key and built through a Lombok SuperBuilder that Jackson also
 * uses. Readings are nullable Integers, so an absent value stays null, while measurementValid is
 * false unless set.
 */
@Entity
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@Jacksonized
@PrimaryKeyJoinColumn
public class BPMeasurementEvent extends RecordingEvent {

    /**
     * Systolic in mmHg
     */
    private final Integer sys;
    /**
     * Diastolic in mmHg
     */
    private final Integer dias;
    /**
     * MAP mmHg
     */
    private final Integer map;
    /**
     * Heart rate bpm
     */
    private final Integer hr;
    /**
     * True if measurement values are valid or not.
     */
    @Builder.Default
    private final boolean measurementValid = false;

    @Override
    public BPMeasurementEvent with(UnaryOperator<RecordingEventBuilder<?, ?>> updater) {
        // Copies this event into a builder, lets updater change it and builds; the cast holds as
        // long as updater returns the builder it was given.
        return (BPMeasurementEvent) updater.apply(toBuilder()).build();
    }
}

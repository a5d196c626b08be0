/*
 * Immutable record of one imported recording: its events, import times, connection kind, device
 * and patient data. It is persisted as an embeddable and built through a Jackson-aware builder.
 * with produces changed copies, and hasPwaMeasurements derives a flag from the events' return
 * codes.
 */
package de.fenbetia.desktopclient.core.recording;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ReturnCode;
import de.fenbetia.desktopclient.model.patient.PatientData;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder(toBuilder = true)
@EqualsAndHashCode
@Embeddable
@Jacksonized
public class Recording implements Serializable {

    @Id
    private final String id;

    /**
     * Builder.Default makes events an empty list instead of null when the builder never sets it,
     * so hasPwaMeasurements can stream it directly.
     */
    @Builder.Default
    @OneToMany(mappedBy = "recording")
    private final ImmutableList<RecordingEvent> events = ImmutableList.of();

    private final LocalDateTime importedAt;

    private final LocalDateTime importFinishedAt;

    @Enumerated(EnumType.STRING)
    private final InterfaceType connectionType;

    /**
     * Device is left out of equals and hashCode, so two recordings that differ only in their
     * device compare equal.
     */
    @EqualsAndHashCode.Exclude
    @Embedded
    private final Device device;

    @Embedded
    private final PatientData patientData;

    /**
     * True when at least one event's return code is PWA-related; an empty event list gives false.
     */
    public boolean hasPwaMeasurements() {
        return this.getEvents()
                .stream()
                .map(RecordingEvent::getReturnCode)
                .anyMatch(ReturnCode::isPwaRelated);
    }

    /**
     * Copies every field into a builder, lets the caller change some of them, and builds a new
     * instance while this one stays the same, e.g. r.with(b -> b.importFinishedAt(now)).
     */
    public Recording with(final UnaryOperator<RecordingBuilder> updater) {
        return updater.apply(this.toBuilder()).build();
    }
}

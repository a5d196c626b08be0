/*
 * Recording event subtype carrying three optional blob references for an ECG recording, persisted
 * in a table joined to the base event by primary key. Updates are copy-on-write through the
 * generated builder.
 */
package de.fenbetia.desktopclient.core.recording.event.ecg;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Recording event holding references to the blobs produced for an ECG recording.
 *
 * <p>Each blob reference is optional; use {@link #hasGtmBlob()}, {@link #hasEdfBlob()} and
 * {@link #hasLogBlob()} to check whether a valid blob is present.</p>
 */
@Entity
@PrimaryKeyJoinColumn
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class EcgRecordingEvent extends RecordingEvent {
    private final BlobFileReference gtmBlob;
    private final BlobFileReference edfBlob;
    private final BlobFileReference logBlob;

    /**
     * True only when the reference is set and reports itself valid, so a null reference yields
     * false instead of an exception. The EDF and log checks below follow the same rule.
     */
    public boolean hasGtmBlob() {
        return gtmBlob != null && gtmBlob.isValid();
    }

    public boolean hasEdfBlob() {
        return edfBlob != null && edfBlob.isValid();
    }

    public boolean hasLogBlob() {
        return logBlob != null && logBlob.isValid();
    }

    /**
     * Copies this event into a builder via toBuilder, lets the updater change it and builds a new
     * instance, leaving this one untouched. The cast succeeds only if the updater returns a
     * builder that still builds an EcgRecordingEvent, such as the one it was given.
     */
    @Override
    public EcgRecordingEvent with(final UnaryOperator<RecordingEventBuilder<?, ?>> updater) {
        return (EcgRecordingEvent) updater.apply(toBuilder()).build();
    }
}

/*
 * Base persistent recording event, immutable after construction and stored with joined-table
 * inheritance so subtypes add their own tables. JSON carries a "__type" property whose name
 * selects the concrete class, and deserialization goes through the nested builder, which repeats
 * the same subtype names. Changes are made by copying through the Lombok super-builder rather than
 * by mutation.
 */
package de.fenbetia.desktopclient.core.recording.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.pwa.PwaMeasurementEvent;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Inheritance(strategy = InheritanceType.JOINED)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "__type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = RecordingEvent.class, name = "recording-event"),
    @JsonSubTypes.Type(value = BPMeasurementEvent.class, name = "bp-measurement-event"),
    @JsonSubTypes.Type(value = PwaMeasurementEvent.class, name = "pwa-measurement-event"),
    @JsonSubTypes.Type(value = EcgRecordingEvent.class, name = "ecg-recording-event"),
})
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@Entity(name = "RecordingEvent")
@JsonDeserialize(builder = RecordingEvent.RecordingEventBuilderImpl.class)
public class RecordingEvent implements Serializable {
    // Final like every field, so it is only ever filled through the builder. It is part of equals
    // and hashCode, so two otherwise equal events with different ids compare unequal.
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private final String id;

    // Left out of JSON and of equals and hashCode, so comparing events never touches the lazily
    // loaded Recording and events from different recordings can still be equal.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    public final Recording recording;

    // These boxed fields stay null when the builder never sets them.
    private final Integer index;
    private final ReturnCode returnCode;
    private final Float voltage;
    private final LocalDateTime timestamp;

    // Returns a modified copy and leaves this instance unchanged: event.with(b -> b.voltage(3.7f))
    // copies every field, replaces voltage and builds a new object. Because toBuilder dispatches
    // on the runtime class, calling this on a subtype instance yields that subtype, typed as
    // RecordingEvent.
    public RecordingEvent with(UnaryOperator<RecordingEventBuilder<?, ?>> updater) {
        return updater.apply(toBuilder()).build();
    }

    /**
     * Builder used by Jackson to deserialize recording events.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "__type")
    @JsonSubTypes(value = {
        @JsonSubTypes.Type(value = RecordingEvent.class, name = "recording-event"),
        @JsonSubTypes.Type(value = BPMeasurementEvent.class, name = "bp-measurement-event"),
        @JsonSubTypes.Type(value = PwaMeasurementEvent.class, name = "pwa-measurement-event"),
        @JsonSubTypes.Type(value = EcgRecordingEvent.class, name = "ecg-recording-event"),
    })
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class RecordingEventBuilderImpl extends RecordingEventBuilder<RecordingEvent, RecordingEventBuilderImpl> {
    }
}

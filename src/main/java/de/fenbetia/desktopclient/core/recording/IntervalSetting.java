/*
 * Holds a recording's sleep and awake boundaries as two immutable transitions, each with a
 * timestamp and the source that set it. ofProtocol builds both from protocol times. Later, update
 * takes times read from the recording and manualUpdate takes times the user enters; each returns a
 * new transition and never changes the old one. isEventInSleepInterval tests a time or an event
 * against the range from sleep start up to awake start.
 */
package de.fenbetia.desktopclient.core.recording;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/**
 * Contains all information for this recording, related to the configured times.
 */
@Getter
@Builder(toBuilder = true)
@Embeddable
@Jacksonized
public class IntervalSetting implements Serializable {
    private final IntervalTransition toSleepInterval;

    private final IntervalTransition toAwakeInterval;

    /**
     * Both transitions start as PROTOCOL, so times read later from the recording can still replace
     * them.
     */
    public static IntervalSetting ofProtocol(final LocalDateTime startSleep, final LocalDateTime startAwake) {
        return IntervalSetting.builder()
                .toSleepInterval(IntervalTransition.builder().timestamp(startSleep).source(IntervalTransition.SOURCE.PROTOCOL).build())
                .toAwakeInterval(IntervalTransition.builder().timestamp(startAwake).source(IntervalTransition.SOURCE.PROTOCOL).build())
                .build();
    }

    /**
     * Kept out of JSON because the value is derived from the nested transition, which is written
     * anyway.
     */
    @JsonIgnore
    public LocalDateTime getToSleepTime() {
        return this.toSleepInterval.getTimestamp();
    }

    @JsonIgnore
    public LocalDateTime getToAwakeTime() {
        return this.toAwakeInterval.getTimestamp();
    }

    public boolean isEventInSleepInterval(final RecordingEvent recordingEvent) {
        return isEventInSleepInterval(recordingEvent.getTimestamp());
    }

    public boolean isEventInSleepInterval(final LocalDateTime tom) {
        // The range is half-open: sleep start is included and awake start is not. With sleep at
        // 22:00 and awake at 06:00 the next day, 22:00 is inside and 06:00 is outside. If awake is
        // not after sleep, no time meets both tests and the result is always false.
        return (tom.isEqual(this.toSleepInterval.getTimestamp()) || tom.isAfter(this.toSleepInterval.getTimestamp())) && tom.isBefore(this.toAwakeInterval.getTimestamp());
    }

    @Embeddable
    @Getter
    @Builder(toBuilder = true)
    @Jacksonized
    public static class IntervalTransition implements Serializable {
        private final LocalDateTime timestamp;
        private final SOURCE source;

        /**
         * Update this transition with a user provided timestamp.
         *
         * @param timestamp updated timestamp
         * @return new immutable instance.
         */
        public IntervalTransition manualUpdate(final LocalDateTime timestamp) {
            // Returning the same instance for an unchanged time keeps its current source, so
            // re-entering an identical protocol time does not turn it into USER.
            if (this.timestamp.isEqual(timestamp)) {
                // equal, no need for update
                return this;
            }

            // Any different time marks the transition USER, and update will then never overwrite
            // it.
            return this.toBuilder().timestamp(timestamp).source(SOURCE.USER).build();
        }

        /**
         * Update this transition with a new timestamp obtained from the recording.
         * This is only useful if the transition was previously set to use the timestamp from the protocol
         * or the button press in the recording. User manually entered timestamps won't be updated.
         *
         * @param timestamp updated timestamp
         * @return new immutable instance.
         */
        public IntervalTransition update(final LocalDateTime timestamp) {
            // Only PROTOCOL and BUTTON sources can be replaced; a USER source or a null source
            // comes back unchanged.
            if (this.source != SOURCE.PROTOCOL && this.source != SOURCE.BUTTON) {
                // won't update the timestamp, because this was manually entered by the user.
                return this;
            }

            // The timestamp is replaced even when it is equal, and a PROTOCOL source becomes
            // BUTTON either way.
            return this.toBuilder().timestamp(timestamp).source(SOURCE.BUTTON).build();
        }

        public enum SOURCE {
            PROTOCOL, BUTTON, USER
        }
    }
}

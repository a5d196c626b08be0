/*
 * Settings of an ABPM examination: its phases, the hour the first sleep interval starts and
 * whether the device shows the figures after each measurement. The defaults measure four times an
 * hour while awake and twice an hour during eight hours of sleep from 22 o'clock.
 */
package de.fenbetia.desktopclient.model.job.exam;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.model.job.JobType;

import jakarta.persistence.Embeddable;

import java.time.Duration;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public class AbpmExamSettings implements ExamSettings {

    @Builder.Default
    private final ImmutableList<AbpmExamPhase> phases = ImmutableList.of(
            AbpmExamPhase.builder().phaseType(ExamPhaseType.ASLEEP).duration(Duration.ofHours(8))
                    .measurementsPerHour(2).buzzer(false).pwaEnabled(false).build(),
            AbpmExamPhase.builder().phaseType(ExamPhaseType.AWAKE).duration(Duration.ofHours(16))
                    .measurementsPerHour(4).buzzer(true).pwaEnabled(false).build());

    @Builder.Default
    private final int startOfFirstSleepIntervalHour = 22;

    private final boolean showFiguresAfterMeasurement;

    @Override
    public JobType getExamType() {
        return JobType.ABPM;
    }

    public AbpmExamPhase firstAsleepPhase() {
        return firstPhaseOf(ExamPhaseType.ASLEEP);
    }

    public AbpmExamPhase firstAwakePhase() {
        return firstPhaseOf(ExamPhaseType.AWAKE);
    }

    private AbpmExamPhase firstPhaseOf(ExamPhaseType type) {
        return phases.stream().filter(phase -> phase.getPhaseType() == type).findFirst().orElse(null);
    }

    /**
     * A phase of an ABPM examination with its measurement rate, buzzer and PWA switch.
     */
    @Getter
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class AbpmExamPhase extends ExamPhase {
        private final Boolean buzzer;
        private final Boolean pwaEnabled;
        private final int measurementsPerHour;
    }
}

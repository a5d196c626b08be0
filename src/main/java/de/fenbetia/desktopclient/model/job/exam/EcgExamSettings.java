/*
 * Settings of an ECG examination: its phases, of which the first one's duration is the recording
 * time, and whether the patient has a pacemaker.
 */
package de.fenbetia.desktopclient.model.job.exam;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.model.job.JobType;

import jakarta.persistence.Embeddable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public class EcgExamSettings implements ExamSettings {

    @Builder.Default
    private final ImmutableList<ExamPhase> phases = ImmutableList.of();

    private final boolean pacemaker;

    @Override
    public JobType getExamType() {
        return JobType.ECG;
    }
}

/*
 * One examination job: who created it and where it came from, the patient, the exam settings, the
 * prepared device, the recording, its report and where it stands in the job workflow. Instances
 * never change: with() derives changed copies through toBuilder(), and Jackson reads through the
 * same builder, so a property missing from the JSON keeps its default.
 */
package de.fenbetia.desktopclient.model.job;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.ModelVersion;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowEntity;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.desktopclient.model.patient.PatientData;

import jakarta.persistence.Entity;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder = Job.JobBuilderImpl.class)
@ModelVersion(10)
@Entity
public class Job extends DepositableObject implements WorkflowEntity {

    private final String responsibleInstallationId;
    private final String createdBy;
    @Builder.Default
    private final Instant createdAt = Instant.now();
    private final JobSource jobSource;
    /**
     * Read through getType(): a job with exam settings is of their type.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final JobType type;
    @Builder.Default
    private final JobStage stage = JobStage.CREATE;
    private final Integration integration;
    @Builder.Default
    private final HxhAiAnalysis hxhAiAnalysis = HxhAiAnalysis.builder().build();
    private final Instant scheduledFor;
    private final PatientData patientData;
    @Builder.Default
    private final Instant jobStageChangedAt = Instant.now();
    private final LocalDateTime sentToDeviceDate;
    private final ExamSettings examSettings;
    @Builder.Default
    private final JobFindings findings = JobFindings.builder().build();
    private final Device preparedDevice;
    private final Recording recording;
    private final String recordingReadOutBy;
    private final boolean hidden;
    private final BlobFileReference reportBlobFileReference;

    /**
     * Builds a new job from a copy of this one and leaves this one unchanged.
     */
    public Job with(final UnaryOperator<JobBuilder<?, ?>> updater) {
        return updater.apply(toBuilder()).build();
    }

    public JobType getType() {
        return examSettings != null ? examSettings.getExamType() : type;
    }

    /**
     * The workflow state is the stage's name; a job without a stage is still being created.
     */
    @Override
    @JsonIgnore
    public String getWorkflowState() {
        return (stage != null ? stage : JobStage.CREATE).name();
    }

    @JsonIgnore
    public boolean isOnIntegration(final IntegrationMode mode) {
        return integration != null && integration.mode() == mode;
    }

    @JsonIgnore
    public boolean isFrom(final IntegrationMode mode) {
        return jobSource != null && jobSource.integrationMode() == mode;
    }

    @JsonIgnore
    public boolean isExternallySourced() {
        return jobSource != null && jobSource.isExternallySourced();
    }

    @JsonIgnore
    public boolean isManuallyExportable() {
        return integration != null && integration.isManuallyExportable();
    }

    @JsonPOJOBuilder(withPrefix = "")
    static final class JobBuilderImpl extends JobBuilder<Job, JobBuilderImpl> {
    }
}

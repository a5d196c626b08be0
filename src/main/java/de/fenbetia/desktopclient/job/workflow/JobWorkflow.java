/*
 * Builds the job stage state machine once and gives the same definition to every caller of get.
 * buildWorkflow sets the initial CREATE stage and a factory that turns each transition into a
 * JobStageTransitionAction. It then appends transitions in groups for creation, readout, report
 * and validation, result processing and recovery. Within a from block, several on clauses for the
 * same action are listed from the most specific guard down to an unguarded fallback.
 */
package de.fenbetia.desktopclient.job.workflow;

import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceHolterRecordingTooShortAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadFailureAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationExportPreparedAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtWorkflowCompletedAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7WorkflowCompletedAction;
import de.fenbetia.desktopclient.core.report.effect.ready.JobReportReadyAction;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowBuilder;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowDefinition;
import de.fenbetia.desktopclient.job.actions.EdfExportSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobChangeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobResetPreparedAction;
import de.fenbetia.desktopclient.job.actions.JobReworkSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.job.effect.recover.JobRecordingRecoveredAction;
import de.fenbetia.desktopclient.model.job.JobStage;

/**
 * Defines the stage workflow of a job.
 */
public final class JobWorkflow {

  /**
   * Built in the static initializer, so an exception from build() surfaces when the class is first
   * loaded.
   */
  private static final WorkflowDefinition INSTANCE = buildWorkflow();

  private JobWorkflow() {
    // utility
  }

  public static WorkflowDefinition get() {
    return INSTANCE;
  }

  /**
   * @return the id of the workflow definition
   */
  public static String getId() {
    // Matches the id passed to WorkflowBuilder.create; the two literals must change together.
    return "job-workflow";
  }

  private static WorkflowDefinition buildWorkflow() {
    // JobStage.valueOf requires every state name to be a JobStage constant and throws
    // IllegalArgumentException otherwise.
    var workflowBuilder = WorkflowBuilder.create("job-workflow")
        .version("2.0.0")
        .name("Standard Job Workflow")
        // Every transition emits a JobStageTransitionAction carrying the entity id, both stages and
        // the triggering action
        .withTransitionActionFactory((entityId, fromState, toState, context) ->
            new JobStageTransitionAction(
                entityId,
                JobStage.valueOf(fromState),
                JobStage.valueOf(toState),
                context.getAction()
            ))
        .initial(JobStage.CREATE);

    // Each group begins its chain with from, so none depends on the stage the previous group ended
    // on.
    creation(workflowBuilder);
    readout(workflowBuilder);
    reportAndValidation(workflowBuilder);
    resultProcessing(workflowBuilder);
    recovery(workflowBuilder);

    return workflowBuilder.build();
  }

  /**
   * A JobCreateSuccessAction for a job that is not externally sourced has no transition from
   * CREATE here, while any JobChangeSuccessAction moves a CREATE job to assignment.
   * CREATE_FROM_MEASUREMENTS skips assignment entirely.
   */
  private static void creation(final WorkflowBuilder workflowBuilder) {
    workflowBuilder
        // Externally sourced jobs wait for device assignment right after creation
        .from(JobStage.CREATE)
        .on(JobCreateSuccessAction.class)
        .when(JobGuards::isExternallySourced)
        .then(JobStage.READY_FOR_ASSIGNMENT)
        .on(JobChangeSuccessAction.class)
        .then(JobStage.READY_FOR_ASSIGNMENT)
        .from(JobStage.CREATE_FROM_MEASUREMENTS)
        .on(JobChangeSuccessAction.class)
        .then(JobStage.DEVICE_PREPARED)
        .from(JobStage.READY_FOR_ASSIGNMENT)
        .on(DevicePrepareSuccessAction.class)
        .then(JobStage.DEVICE_PREPARED);
  }

  /**
   * The recording clauses overlap, because every ABPM job also satisfies awaitsReport. The ABPM
   * clause is the only one carrying JobReportCreateAction. A 10-minute AI holter recording fails
   * awaitsReport and falls through to RESULT_PROCEESSING.
   */
  private static void readout(final WorkflowBuilder workflowBuilder) {
    workflowBuilder
        // A too-short holter recording sends the job back to device assignment
        .from(JobStage.DEVICE_PREPARED)
        .on(DeviceHolterRecordingTooShortAction.class)
        .then(JobStage.READY_FOR_ASSIGNMENT)
        // Read or recovered recording: ABPM jobs wait for the report and request its creation
        .on(DeviceReadRecordingSuccessAction.class, JobRecordingRecoveredAction.class)
        .when(JobGuards::isAbpmJob)
        .then(JobStage.WAITING_FOR_REPORT, JobReportCreateAction.class)
        // Long enough AI holter recordings wait for the report
        .on(DeviceReadRecordingSuccessAction.class, JobRecordingRecoveredAction.class)
        .when(JobGuards::awaitsReport)
        .then(JobStage.WAITING_FOR_REPORT)
        // All other recordings proceed to result processing
        .on(DeviceReadRecordingSuccessAction.class, JobRecordingRecoveredAction.class)
        .then(JobStage.RESULT_PROCEESSING)
        .on(JobResetPreparedAction.class)
        .then(JobStage.READY_FOR_ASSIGNMENT);
  }

  /**
   * The two JobValidateSuccessAction clauses use the guard and its negation, so exactly one
   * matches for any job. Rework from COMPLETED is offered only to jobs that require validation.
   */
  private static void reportAndValidation(final WorkflowBuilder workflowBuilder) {
    workflowBuilder
        // A ready report moves the job to validation, but only once the job references the report
        // document
        .from(JobStage.WAITING_FOR_REPORT)
        .on(JobReportReadyAction.class)
        .when(JobGuards::hasReportDocument)
        .then(JobStage.READY_FOR_VALIDATION)
        // Validation leaves the job in result processing while the integration export is not
        // settled
        .from(JobStage.READY_FOR_VALIDATION)
        .on(JobValidateSuccessAction.class)
        .when(JobGuards.isIntegrationExportSettled.negate())
        .then(JobStage.RESULT_PROCEESSING)
        .on(JobValidateSuccessAction.class)
        .when(JobGuards.isIntegrationExportSettled)
        .then(JobStage.COMPLETED)
        // Completed jobs requiring validation can be sent back for rework
        .from(JobStage.COMPLETED)
        .on(JobReworkSuccessAction.class)
        .when(JobGuards::requiresValidation)
        .then(JobStage.READY_FOR_VALIDATION);
  }

  /**
   * Completing on EDF export needs both a recording and a settled export. A GDT job with a pending
   * integration stays here until GdtWorkflowCompletedAction arrives with a complete GDT stage.
   * Completed jobs return here unguarded when an integration export is prepared.
   */
  private static void resultProcessing(final WorkflowBuilder workflowBuilder) {
    workflowBuilder
        .from(JobStage.RESULT_PROCEESSING)
        .on(EdfExportSuccessAction.class)
        .when(JobGuards::hasRecording)
        .and()
        .when(JobGuards.isIntegrationExportSettled)
        .then(JobStage.COMPLETED)
        // A created report must pass validation first
        .on(JobReportCreateSuccessAction.class)
        .when(JobGuards::hasReportDocument)
        .then(JobStage.READY_FOR_VALIDATION)
        // GDT jobs complete once the GDT integration is complete and a result exists
        .on(GdtWorkflowCompletedAction.class)
        .when(JobGuards::isGdtStageComplete)
        .and()
        .when(JobGuards::hasResult)
        .then(JobStage.COMPLETED)
        // Same for HL7 jobs
        .on(Hl7WorkflowCompletedAction.class)
        .when(JobGuards::isHl7StageComplete)
        .and()
        .when(JobGuards::hasResult)
        .then(JobStage.COMPLETED)
        // A prepared integration export reopens completed jobs for result processing
        .from(JobStage.COMPLETED)
        .on(IntegrationExportPreparedAction.class)
        .then(JobStage.RESULT_PROCEESSING);
  }

  /**
   * In this group, then names an action class rather than a stage. For example, a DEVICE_PREPARED
   * job that holds a recording and is owned here maps to JobRecordingRecoveredAction, which
   * readout handles from that stage. hasReportFile is reached only for ABPM jobs, so the supplier
   * must be in the context whenever such a job is checked. An ABPM job with the file maps to
   * JobReportReadyAction, and one without it maps to report creation.
   */
  private static void recovery(final WorkflowBuilder workflowBuilder) {
    workflowBuilder
        // Prepared jobs that already hold a recording and are owned by this installation are
        // recovered after the deposit box initialized
        .from(JobStage.DEVICE_PREPARED)
        .on(JobDepositBoxInitializeSuccessAction.class)
        .when(JobGuards::hasRecording)
        .and()
        .when(JobGuards::isOwnedByThisInstallation)
        .then(JobRecordingRecoveredAction.class)
        // Waiting ABPM jobs: an existing report file signals readiness, otherwise the report is
        // requested again
        .from(JobStage.WAITING_FOR_REPORT)
        .on(JobDepositBoxInitializeSuccessAction.class)
        .when(JobGuards::isAbpmJob)
        .and()
        .when(JobGuards::hasReportFile)
        .then(JobReportReadyAction.class)
        .on(JobDepositBoxInitializeSuccessAction.class)
        .when(JobGuards::isAbpmJob)
        .then(JobReportCreateAction.class)
        // Missed uploads of HxH AI jobs are reported as upload failures
        .on(JobDepositBoxInitializeSuccessAction.class)
        .when(JobGuards::isMissedUpload)
        .then(EcgGtmUploadFailureAction.class)
        // ABPM jobs in later stages whose report file is missing regenerate the report
        .from(JobStage.READY_FOR_VALIDATION, JobStage.RESULT_PROCEESSING, JobStage.COMPLETED)
        .on(JobDepositBoxInitializeSuccessAction.class)
        .when(JobGuards::isAbpmJob)
        .whenNot(JobGuards::hasReportFile)
        .then(JobReportCreateAction.class);
  }
}

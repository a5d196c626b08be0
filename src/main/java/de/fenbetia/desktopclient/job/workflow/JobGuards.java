/*
 * Holds the static predicates that the job workflow uses as transition guards. Each reads the Job
 * entity and optional keyed values from a WorkflowContext. Context-based guards mostly delegate to
 * device- or job-based variants, so the same rules can be checked without a context. The key
 * constants name the values callers put into the context before evaluation: a missing token flag
 * or installation id falls back to false, while a missing report-file supplier throws.
 */
package de.fenbetia.desktopclient.job.workflow;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.desktopclient.core.workflow.model.TransitionGuard;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guard predicates evaluated against the entity carried by the {@link WorkflowContext}.
 */
public final class JobGuards {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobGuards.class);

  /**
   * Inclusive lower bound: a 20-minute recording is long enough, a 19-minute one is not.
   */
  public static final int MIN_HOLTER_DURATION_MINUTES = 20;

  /**
   * Context key: whether a token for the HxH API is configured. HXR_EDF devices qualify for the AI
   * report flow only when it is.
   */
  public static final String KEY_HXH_TOKEN_CONFIGURED = "hxhTokenConfigured";

  /**
   * Context key of this installation's id. Without it, isOwnedByThisInstallation is always false.
   */
  public static final String KEY_INSTALLATION_ID = "installationId";

  /**
   * Context key of the legacy installation id that is accepted as owner as well.
   */
  public static final String KEY_LEGACY_INSTALLATION_ID = "legacyInstallationId";

  /**
   * Context key of a BooleanSupplier; hasReportFile throws when it is absent.
   */
  public static final String KEY_REPORT_FILE_PRESENT = "reportFilePresent";

  private JobGuards() {
    // utility
  }

  /**
   * @return true for HEARTX recordings with a known device type name; HXR_EDF devices count only
   *     when a token is configured
   */
  public static boolean isAiHolter(WorkflowContext context) {
    // A missing token flag counts as no token configured.
    var hasHxhToken = context.get(KEY_HXH_TOKEN_CONFIGURED, Boolean.class).orElse(false);
    return isAiHolter(readOutDevice(context), hasHxhToken);
  }

  private static Device readOutDevice(final WorkflowContext context) {
    // The job must hold a recording with a device, because both are dereferenced without checks.
    return context.getEntity(Job.class).getRecording().getDevice();
  }

  /**
   * Variant of {@link #isAiHolter(Device, boolean)} assuming no configured token.
   */
  public static boolean isAiHolter(final Device device) {
    return isAiHolter(device, false);
  }

  /**
   * Variant acting on the device directly: HXR_EDF counts as AI holter only when a token is
   * configured.
   */
  public static boolean isAiHolter(final Device device, final boolean hasHxhToken) {
    var deviceType = device.getDeviceType();
    var deviceClass = deviceType.getDeviceClass();
    var deviceTypeName = deviceType.getName();
    // Non-HEARTX devices are rejected before the name is read, and a null name is rejected before
    // the switch, which would throw on null.
    if (deviceClass != DeviceClass.HEARTX) {
      return false;
    }
    if (deviceTypeName == null) {
      return false;
    }
    return switch (deviceTypeName) {
      // For example, HXR_EDF gives false without a token and true with one; every other HEARTX
      // type name gives true.
      case HXR_EDF -> hasHxhToken;
      default -> true;
    };
  }

  /**
   * @return true when the recording meets the minimum duration, or when the device is no AI holter
   */
  public static boolean isRecordingLongEnough(WorkflowContext context) {
    var hasHxhToken = context.get(KEY_HXH_TOKEN_CONFIGURED, Boolean.class).orElse(false);
    return isRecordingLongEnough(readOutDevice(context), hasHxhToken);
  }

  /**
   * @see #isAiHolter(Device)
   */
  public static boolean isRecordingLongEnough(final Device device) {
    return isRecordingLongEnough(device, false);
  }

  /**
   * Variant acting on the device directly.
   */
  public static boolean isRecordingLongEnough(final Device device, final boolean hasHxhToken) {
    // Non-AI devices always pass, so the duration rule restricts only the AI report flow.
    if (!isAiHolter(device, hasHxhToken)) {
      return true;
    }
    // Only ECG device information carries a record time: 25 minutes passes, and a null record time
    // fails. Other information types pass.
    if (device.getDeviceInformation() instanceof ECGDeviceInformation ecgInfo) {
      Integer recordTime = ecgInfo.getRecordTimeInMinutes();
      return recordTime != null && recordTime >= MIN_HOLTER_DURATION_MINUTES;
    }
    return true;
  }

  public static boolean isHidden(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    return job.isHidden();
  }

  public static boolean hasRecording(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    return job.getRecording() != null;
  }

  /**
   * @return true once the job references a report blob file
   */
  public static boolean hasReportDocument(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    return job.getReportBlobFileReference() != null;
  }

  /**
   * @return true for jobs fed in from an external source
   */
  public static boolean isExternallySourced(WorkflowContext context) {
    return context.getEntity(Job.class).isExternallySourced();
  }

  /**
   * @return true for jobs from a GDT interface
   */
  public static boolean isGdtSource(WorkflowContext context) {
    return context.getEntity(Job.class).isFrom(IntegrationMode.GDT);
  }

  /**
   * @return true once the GDT integration of this job is finished or consumed
   */
  public static boolean isGdtStageComplete(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    // A null integration or one of another type never counts as complete.
    if (job.getIntegration() instanceof GdtIntegration gdtIntegration) {
      var gdtStage = gdtIntegration.getStage();
      return gdtStage == Integration.STAGE.FINISHED || gdtStage == Integration.STAGE.CONSUMED;
    }
    return false;
  }

  /**
   * @return true for jobs from an HL7 interface
   */
  public static boolean isHl7Source(WorkflowContext context) {
    return context.getEntity(Job.class).isFrom(IntegrationMode.HL7);
  }

  /**
   * @return true once the HL7 integration of this job is finished
   */
  public static boolean isHl7StageComplete(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    // Unlike GDT, only FINISHED counts for HL7; CONSUMED does not.
    return job.getIntegration() instanceof Hl7Integration hl7Integration
        && hl7Integration.getStage() == Integration.STAGE.FINISHED;
  }

  /**
   * True when the GDT or HL7 integration of the job is complete; vacuously true when neither is
   * involved.
   */
  public static final TransitionGuard isIntegrationExportSettled =
      JobGuards::integrationExportSettled;

  /**
   * Exposed above as a TransitionGuard field rather than a method reference, so the workflow can
   * call negate() on it. GDT is checked before HL7, and a job from neither passes.
   */
  private static boolean integrationExportSettled(final WorkflowContext context) {
    var job = context.getEntity(Job.class);
    if (job.isFrom(IntegrationMode.GDT)) {
      return isGdtStageComplete(context);
    }
    if (job.isFrom(IntegrationMode.HL7)) {
      return isHl7StageComplete(context);
    }
    return true;
  }

  public static boolean isOwnedByThisInstallation(WorkflowContext context) {
    // The legacy id is optional and passed as null when absent. JobState decides ownership.
    return context.get(KEY_INSTALLATION_ID, String.class)
        .map(installationId -> JobState.isJobOwnedByThisInstallation(
            context.getEntity(Job.class),
            installationId,
            context.get(KEY_LEGACY_INSTALLATION_ID, String.class).orElse(null)))
        .orElse(false);
  }

  /**
   * @return true when a report file is present; the presence is checked lazily through the
   *     supplier in the context, which must be set
   */
  public static boolean hasReportFile(WorkflowContext context) {
    // The supplier is called on every evaluation, and an absent key throws instead of being
    // treated as false.
    return context.get(KEY_REPORT_FILE_PRESENT, BooleanSupplier.class)
        .orElseThrow(() -> new IllegalStateException("Context lacks " + KEY_REPORT_FILE_PRESENT))
        .getAsBoolean();
  }

  /**
   * @return true for jobs of an HxH AI device without an analysis stage that are owned by this
   *     installation
   */
  public static boolean isMissedUpload(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    var hasHxhToken = context.get(KEY_HXH_TOKEN_CONFIGURED, Boolean.class).orElse(false);
    // The job must have a non-null hxhAiAnalysis. Ownership is checked last, only after the stage
    // and device checks have passed.
    return job.getHxhAiAnalysis().getStage() == null
        && isHxrAiDevice(job, hasHxhToken)
        && isOwnedByThisInstallation(context);
  }

  /**
   * Whether the prepared device feeds the HxH AI flow: HXR_KI and HXR_HOLTER always, HXR_EDF only
   * with a configured token.
   */
  public static boolean isHxrAiDevice(Job job, boolean hasHxhToken) {
    // Uses the prepared device, not the recording's device that isAiHolter reads, and does not
    // check the device class.
    var device = job.getPreparedDevice();
    if (device == null) {
      return false;
    }
    var deviceTypeName = device.getDeviceType().getName();
    if (deviceTypeName == DeviceTypeName.HXR_KI || deviceTypeName == DeviceTypeName.HXR_HOLTER) {
      return true;
    }
    // For example, HXR_EDF with a token gives true; any other name, including null, gives false.
    return hasHxhToken && deviceTypeName == DeviceTypeName.HXR_EDF;
  }

  /**
   * @return true for jobs whose exam type is ABPM
   */
  public static boolean isAbpmJob(WorkflowContext context) {
    var job = context.getEntity(Job.class);
    return job.getExamSettings().getExamType() == JobType.ABPM;
  }

  /**
   * @return true when a report is expected: for ABPM jobs, or for AI holter recordings that are
   *     long enough
   */
  public static boolean awaitsReport(WorkflowContext context) {
    // ABPM is checked first. Otherwise both AI checks share the token flag: an HXR_EDF recording
    // of 30 minutes with a token awaits a report, while one of 10 minutes does not.
    return isAbpmJob(context) || (isAiHolter(context) && isRecordingLongEnough(context));
  }

  /**
   * @return true for all jobs which shall be manually reviewed before entering {@code COMPLETED}
   */
  public static boolean requiresValidation(WorkflowContext context) {
    return requiresValidation(context.getEntity(Job.class));
  }

  /**
   * Variant acting on the job directly instead of a workflow context.
   */
  public static boolean requiresValidation(Job job) {
    // Compares job.getType(), whereas isAbpmJob reads the exam type from the exam settings.
    return job.getType() == JobType.ABPM || hasHxhAnalysis(job);
  }

  public static boolean hasHxhAnalysis(Job job) {
    // Any non-null stage counts, so a job whose upload stage JobV7ToV8Migrator removed has no
    // analysis here.
    return job.getHxhAiAnalysis().getStage() != null;
  }

  /**
   * @return the report document for jobs requiring validation, the recording otherwise
   */
  public static boolean hasResult(final WorkflowContext context) {
    // For example, an ABPM job needs a report blob reference, while a job that needs no validation
    // only needs a recording.
    return requiresValidation(context) ? hasReportDocument(context) : hasRecording(context);
  }
}

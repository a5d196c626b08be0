/*
 * The helper afterBoxOpened puts an installation id, a legacy installation id, an HXH token flag
 * and a report-file supplier into the context under the JobGuards keys. It then evaluates
 * JobWorkflow for JobDepositBoxInitializeSuccessAction and reduces the emitted actions to their
 * classes. Each test varies one of those inputs and checks which single action, if any, the guards
 * choose: recording recovery, a ready or re-created report, or a failed ECG upload.
 */
package de.fenbetia.desktopclient.job.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadFailureAction;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.job.actions.JobReportCreateAction;
import de.fenbetia.desktopclient.core.report.effect.ready.JobReportReadyAction;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowActionFactory;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowEngine;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.effect.recover.JobRecordingRecoveredAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The guards that read what JobWorkflowEffects puts into the context, when the job deposit box has opened. */
class JobGuardsTest {

    private final WorkflowEngine engine = new WorkflowEngine(new WorkflowActionFactory());

    /**
     * Returns classes only, so tests compare which kind of action is emitted, not its contents.
     */
    private List<Class<?>> afterBoxOpened(Job job, String installation, String legacy, boolean token, boolean reportFile) {
        var context = new WorkflowContext().forAction(new JobDepositBoxInitializeSuccessAction()).withEntity(job)
                .with(JobGuards.KEY_INSTALLATION_ID, installation)
                .with(JobGuards.KEY_LEGACY_INSTALLATION_ID, legacy)
                .with(JobGuards.KEY_HXH_TOKEN_CONFIGURED, token)
                .with(JobGuards.KEY_REPORT_FILE_PRESENT, (BooleanSupplier) () -> reportFile);
        return engine.evaluate(JobWorkflow.get(), context).stream().<Class<?>>map(Object::getClass).toList();
    }

    @Test
    void aPreparedJobWithARecordingIsRecoveredOnlyByItsOwner() {
        var responsible = Job.builder().id("j").stage(JobStage.DEVICE_PREPARED).recording(Recording.builder().build())
                .responsibleInstallationId("me").build();
        // When the responsible installation "me" is the current one, the recording is recovered.
        // When the current one is "other", nothing is emitted, even though the legacy id equals
        // the responsible one.
        assertEquals(List.of(JobRecordingRecoveredAction.class), afterBoxOpened(responsible, "me", null, false, false));
        assertEquals(List.of(), afterBoxOpened(responsible, "other", "me", false, false));
        // With no responsible installation, recordingReadOutBy "old" counts when the legacy id is
        // "old", and does not count when the legacy id is null.
        var legacy = responsible.with(j -> j.responsibleInstallationId(null).recordingReadOutBy("old"));
        assertEquals(List.of(JobRecordingRecoveredAction.class), afterBoxOpened(legacy, "me", "old", false, false));
        assertEquals(List.of(), afterBoxOpened(legacy, "me", null, false, false));
    }

    @Test
    void aWaitingAbpmJobIsReadyWithItsReportFileAndRecreatesItWithout() {
        var waiting = Job.builder().id("j").stage(JobStage.WAITING_FOR_REPORT).examSettings(AbpmExamSettings.builder().build()).build();
        // A waiting ABPM job becomes ready when the report file is present. Without the file it
        // gets JobReportCreateAction.
        assertEquals(List.of(JobReportReadyAction.class), afterBoxOpened(waiting, "me", null, false, true));
        assertEquals(List.of(JobReportCreateAction.class), afterBoxOpened(waiting, "me", null, false, false));
    }

    @Test
    void anEdfHolterCountsAsMissedUploadOnlyWithAnHxhToken() {
        var device = Device.builder().deviceType(DeviceType.builder().deviceClass(DeviceClass.HEARTX).name(DeviceTypeName.HXR_EDF).build()).build();
        var prepared = Job.builder().id("j").stage(JobStage.WAITING_FOR_REPORT).examSettings(EcgExamSettings.builder().build())
                .preparedDevice(device).responsibleInstallationId("me").build();
        // A waiting ECG job prepared with an HXR EDF device yields EcgGtmUploadFailureAction only
        // when the HXH token flag is true.
        assertEquals(List.of(EcgGtmUploadFailureAction.class), afterBoxOpened(prepared, "me", null, true, false));
        assertEquals(List.of(), afterBoxOpened(prepared, "me", null, false, false));
    }
}

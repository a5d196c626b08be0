/*
 * Checks how JobEntityPermissionPolicy turns a job's stage and exam settings into field and entity
 * permissions, and how JobMerger copies only the named fields from a partial job. The helper
 * rejected passes the policy's permissions for a job to FieldAuthorization.rejected and gets back
 * the requested field names that are refused. The helper entityPermissions collects the
 * entity-level permissions, such as VALIDATE and REWORK. The jobs in each test differ only in
 * stage or exam settings, so any change in the outcome comes from those fields.
 */
package de.fenbetia.desktopclient.job;

import static de.fenbetia.desktopclient.job.JobEntityPermissionPolicy.JobAccessFields.LASTNAME;
import static de.fenbetia.desktopclient.job.JobEntityPermissionPolicy.JobAccessFields.REPORT_BLOB_FILE_REFERENCE;
import static de.fenbetia.desktopclient.job.JobEntityPermissionPolicy.JobAccessFields.SUMMARY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.desktopclient.core.entity.permission.FieldAuthorization;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobFindings;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;

import java.util.Set;

import org.junit.jupiter.api.Test;

class JobEntityPermissionPolicyTest {

    private final JobEntityPermissionPolicy policy = new JobEntityPermissionPolicy();

    /**
     * Returns the subset of the given field names that the policy refuses for this job. The result
     * is copied into a Set so equality ignores order and the collection type FieldAuthorization
     * returns.
     */
    private Set<String> rejected(Job job, String... fields) {
        return Set.copyOf(FieldAuthorization.rejected(Set.of(fields), policy.getPermissions(job)));
    }

    private Set<Object> entityPermissions(Job job) {
        return Set.copyOf(policy.getPermissions(job).getEntityPermissions());
    }

    /**
     * Builds a job with a fixed id and only the stage set, so every other field keeps its builder
     * default.
     */
    private static Job job(JobStage stage) {
        return Job.builder().id("j").stage(stage).build();
    }

    @Test
    void fieldsAreWritableByStageAndClientKeptFieldsNever() {
        // In CREATE the last name and summary pass. The report reference is rejected even at this
        // earliest stage, and so is "hidden", a name the policy does not grant.
        assertEquals(Set.of(REPORT_BLOB_FILE_REFERENCE, "hidden"), rejected(job(JobStage.CREATE), LASTNAME, SUMMARY, REPORT_BLOB_FILE_REFERENCE, "hidden"));
        // After the device is prepared, the last name is locked but the summary stays writable. At
        // COMPLETED both are refused.
        assertEquals(Set.of(LASTNAME), rejected(job(JobStage.DEVICE_PREPARED), LASTNAME, SUMMARY));
        assertEquals(Set.of(LASTNAME, SUMMARY), rejected(job(JobStage.COMPLETED), LASTNAME, SUMMARY));
    }

    @Test
    void validationAndReworkFollowStageAndType() {
        assertTrue(entityPermissions(job(JobStage.READY_FOR_VALIDATION)).contains(JobPermission.VALIDATE));
        assertFalse(entityPermissions(job(JobStage.READY_FOR_ASSIGNMENT)).contains(JobPermission.VALIDATE));
        // REWORK is granted for a completed job that has ABPM exam settings. The same stage
        // without exam settings gets no REWORK.
        var abpm = job(JobStage.COMPLETED).with(j -> j.examSettings(AbpmExamSettings.builder().build()));
        assertTrue(entityPermissions(abpm).contains(JobPermission.REWORK));
        assertFalse(entityPermissions(job(JobStage.COMPLETED)).contains(JobPermission.REWORK));
    }

    @Test
    void theMergeTakesOnlyTheGivenFields() {
        var original = job(JobStage.CREATE).with(j -> j
                .patientData(PatientData.builder().masterData(MasterData.builder().firstname("Ann").lastname("Lee").build()).build())
                .findings(JobFindings.builder().summary("old").build()));
        var partial = job(JobStage.CREATE).with(j -> j
                .patientData(PatientData.builder().masterData(MasterData.builder().firstname("Bob").lastname("Kim").build()).build())
                .findings(JobFindings.builder().summary("new").build()));

        // Only LASTNAME is in the field set. The merged job therefore keeps the original first
        // name "Ann" and summary "old", but takes the last name "Kim" from the partial job.
        var merged = new JobMerger().merge(original, partial, Set.of(LASTNAME));
        assertEquals("Ann", merged.getPatientData().getMasterData().getFirstname());
        assertEquals("Kim", merged.getPatientData().getMasterData().getLastname());
        assertEquals("old", merged.getFindings().getSummary());
    }
}

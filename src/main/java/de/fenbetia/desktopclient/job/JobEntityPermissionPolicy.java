/*
 * Computes the permissions of a Job from its stage. Every listed field can be read. Patient data,
 * exam settings and the scheduled date can be written only until a device is prepared, because
 * from then on they have been sent to the device. The findings summary can be written until the
 * job is completed. The report reference and the integration are kept by the client itself and
 * stay read-only; fields that are not listed cannot be written at all. A job can always be
 * deleted, validated when it is ready for validation, and sent back to rework when it is completed
 * and requires validation. The field names are the paths JobMerger understands.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.entity.permission.AbstractEntityPermissionPolicy;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSetFactory;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Set;

@Singleton
public class JobEntityPermissionPolicy extends AbstractEntityPermissionPolicy<Job, JobPermission> {

	private static final Set<JobStage> BEFORE_DEVICE_PREPARED =
		Set.of(JobStage.CREATE, JobStage.CREATE_FROM_MEASUREMENTS, JobStage.READY_FOR_ASSIGNMENT);

	@Override
	public String getIdentifier() {
		return Job.class.getSimpleName();
	}

	@Override
	public EntityPermissionSet getPermissions(Job job) {
		EntityPermissionSetFactory factory = new EntityPermissionSetFactory(Job.class.getSimpleName(), job.getId())
			.withFields(JobAccessFields.ALL)
			.doSetReadOnlyPermission(JobAccessFields.ALL.toArray(String[]::new))
			.doGrantEntityPermission(EntityPermissionSet.Permission.READ, EntityPermissionSet.Permission.DELETE);

		JobStage stage = job.getStage() == null ? JobStage.CREATE : job.getStage();
		if (BEFORE_DEVICE_PREPARED.contains(stage)) {
			grantWrite(factory, JobAccessFields.PREPARATION_FIELDS);
		}
		if (stage != JobStage.COMPLETED) {
			grantWrite(factory, JobAccessFields.FINDINGS_FIELDS);
		}
		if (stage == JobStage.READY_FOR_VALIDATION) {
			factory.doGrantEntityPermission(JobPermission.VALIDATE);
		}
		if (stage == JobStage.COMPLETED && JobGuards.requiresValidation(job)) {
			factory.doGrantEntityPermission(JobPermission.REWORK);
		}
		return factory.build();
	}

	private static void grantWrite(EntityPermissionSetFactory factory, List<String> fields) {
		fields.forEach(field -> factory.doGrantFieldPermission(field, EntityPermissionSet.Permission.WRITE));
	}

	/**
	 * Field names used for permissions, as dotted paths.
	 */
	public static final class JobAccessFields {
		public static final String SCHEDULED_FOR = "scheduledFor";
		public static final String REPORT_BLOB_FILE_REFERENCE = "reportBlobFileReference";
		public static final String INTEGRATION = "integration";
		public static final String PATIENT_DATA = "patientData";
		public static final String PATIENT_IDENTIFIER = "patientData.patientIdentifier";
		public static final String MASTER_DATA = "patientData.masterData";
		public static final String FIRSTNAME = "patientData.masterData.firstname";
		public static final String LASTNAME = "patientData.masterData.lastname";
		public static final String VITAL_PARAMETER = "patientData.vitalParameter";
		public static final String DATE_OF_BIRTH = "patientData.vitalParameter.dateOfBirth";
		public static final String SEX = "patientData.vitalParameter.sex";
		public static final String WEIGHT = "patientData.vitalParameter.weight";
		public static final String HEIGHT = "patientData.vitalParameter.height";
		public static final String EXAM_SETTINGS = "examSettings";
		public static final String PHASES = "examSettings.phases";
		public static final String START_OF_FIRST_SLEEP_INTERVAL_HOUR = "examSettings.startOfFirstSleepIntervalHour";
		public static final String SHOW_FIGURES_AFTER_MEASUREMENT = "examSettings.showFiguresAfterMeasurement";
		public static final String PACEMAKER = "examSettings.pacemaker";
		public static final String FINDINGS = "findings";
		public static final String SUMMARY = "findings.summary";

		private JobAccessFields() {
		}

		/** Writable until a device is prepared. */
		static final List<String> PREPARATION_FIELDS = List.of(SCHEDULED_FOR, PATIENT_DATA, PATIENT_IDENTIFIER,
			MASTER_DATA, FIRSTNAME, LASTNAME, VITAL_PARAMETER, DATE_OF_BIRTH, SEX, WEIGHT, HEIGHT,
			EXAM_SETTINGS, PHASES, START_OF_FIRST_SLEEP_INTERVAL_HOUR, SHOW_FIGURES_AFTER_MEASUREMENT, PACEMAKER);

		/** Writable until the job is completed. */
		static final List<String> FINDINGS_FIELDS = List.of(FINDINGS, SUMMARY);

		public static final List<String> ALL = List.of(SCHEDULED_FOR, REPORT_BLOB_FILE_REFERENCE, INTEGRATION,
			PATIENT_DATA, PATIENT_IDENTIFIER, MASTER_DATA, FIRSTNAME, LASTNAME, VITAL_PARAMETER, DATE_OF_BIRTH,
			SEX, WEIGHT, HEIGHT, EXAM_SETTINGS, PHASES, START_OF_FIRST_SLEEP_INTERVAL_HOUR,
			SHOW_FIGURES_AFTER_MEASUREMENT, PACEMAKER, FINDINGS, SUMMARY);
	}
}

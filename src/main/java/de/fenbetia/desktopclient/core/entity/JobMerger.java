/*
 * Merges an updated job into the stored job, taking only the fields whose dotted paths appear in
 * the writable set. Plain fields are copied directly. Each nested object (patient data, exam
 * settings, findings) is either replaced whole or, when only deeper paths are listed, rebuilt by a
 * helper from a builder seeded with the original value. Patient data nests further into master
 * data and vital parameters. Exam settings are merged according to their concrete subtype, and
 * both subtypes share the "examSettings." path names.
 */
package de.fenbetia.desktopclient.core.entity;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobFindings;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import io.avaje.inject.Component;

import java.util.Set;

/**
 * Registered for injection as the EntityMerger for Job; it holds no state.
 */
@Component
public final class JobMerger implements EntityMerger<Job> {

	/**
	 * Starts from a copy of original, so unlisted fields keep their stored values. A listed field
	 * takes updated's value even when that value is null.
	 */
	@Override
	public Job merge(final Job original, final Job updated, final Set<String> writableFields) {

		final Job.JobBuilder<?, ? extends Job.JobBuilder<?, ?>> b = original.toBuilder();

		if (writableFields.contains("scheduledFor"))
			b.scheduledFor(updated.getScheduledFor());

		if (writableFields.contains("reportBlobFileReference"))
			b.reportBlobFileReference(updated.getReportBlobFileReference());

		// An exact "integration" entry replaces the whole object.
		if (writableFields.contains("integration")) {
			b.integration(updated.getIntegration());
		} else if (hasAnyWithPrefix(writableFields, "integration.")) {
			b.integration(mergeIntegration(original.getIntegration(), updated.getIntegration(), writableFields));
		}

		// Two nesting levels: "patientData.masterData.firstname" passes this prefix check and then
		// the "patientData.masterData." check inside mergePatientData.
		if (writableFields.contains("patientData")) {
			b.patientData(updated.getPatientData());
		} else if (hasAnyWithPrefix(writableFields, "patientData.")) {
			b.patientData(mergePatientData(original.getPatientData(), updated.getPatientData(), writableFields));
		}

		// Path names are the same for both exam subtypes. For example, "examSettings.phases"
		// applies to whichever subtype the job holds.
		if (writableFields.contains("examSettings")) {
			b.examSettings(updated.getExamSettings());
		} else if (hasAnyWithPrefix(writableFields, "examSettings.")) {
			b.examSettings(mergeExamSettings(original.getExamSettings(), updated.getExamSettings(), writableFields));
		}

		// An exact "findings" entry replaces the whole findings object. Otherwise only nested
		// paths are applied.
		if(writableFields.contains("findings")){
			b.findings(updated.getFindings());
		} else if(hasAnyWithPrefix(writableFields, "findings.")) {
			b.findings(mergeFindings(original.getFindings(), updated.getFindings(), writableFields));
		}

		return b.build();
	}

	private Integration mergeIntegration(Integration original, Integration updated, Set<String> writableFields) {
		return original;
	}

	private PatientData mergePatientData(PatientData original, PatientData updated, Set<String> writableFields) {

		// Seeded from original, so this requires a non-null stored patient data whenever nested
		// paths are listed.
		final PatientData.PatientDataBuilder b = original.toBuilder();

		if (writableFields.contains("patientData.patientIdentifier"))
			b.patientIdentifier(updated.getPatientIdentifier());

		// An exact "patientData.masterData" entry wins over deeper master-data paths.
		if (writableFields.contains("patientData.masterData")) {
			b.masterData(updated.getMasterData());
		} else if (hasAnyWithPrefix(writableFields, "patientData.masterData.")) {
			b.masterData(mergeMasterData(original.getMasterData(), updated.getMasterData(), writableFields));
		}

		// An exact "patientData.vitalParameter" entry likewise replaces the object whole.
		if (writableFields.contains("patientData.vitalParameter")) {
			b.vitalParameter(updated.getVitalParameter());
		} else if (hasAnyWithPrefix(writableFields, "patientData.vitalParameter.")) {
			b.vitalParameter(mergeVitalParameter(original.getVitalParameter(), updated.getVitalParameter(), writableFields));
		}

		return b.build();
	}

	/**
	 * Only first and last name can change; any other master-data field always keeps its stored
	 * value.
	 */
	private MasterData mergeMasterData(MasterData original, MasterData updated, Set<String> writableFields) {

		final MasterData.MasterDataBuilder b = original.toBuilder();

		if (writableFields.contains("patientData.masterData.firstname"))
			b.firstname(updated.getFirstname());

		if (writableFields.contains("patientData.masterData.lastname"))
			b.lastname(updated.getLastname());

		return b.build();
	}

	/**
	 * Weight and height are copied independently, so listing one leaves the other as stored.
	 */
	private VitalParameter mergeVitalParameter(VitalParameter original, VitalParameter updated, Set<String> writableFields) {

		final VitalParameter.VitalParameterBuilder<?, ? extends VitalParameter.VitalParameterBuilder<?, ?>> b = original.toBuilder();

		if (writableFields.contains("patientData.vitalParameter.dateOfBirth"))
			b.dateOfBirth(updated.getDateOfBirth());

		if (writableFields.contains("patientData.vitalParameter.sex"))
			b.sex(updated.getSex());

		if (writableFields.contains("patientData.vitalParameter.weight"))
			b.weight(updated.getWeight());

		if (writableFields.contains("patientData.vitalParameter.height"))
			b.height(updated.getHeight());

		return b.build();
	}

	/**
	 * Dispatches on the runtime type of both arguments with pattern matching, and both must be the
	 * same subtype. With mixed subtypes, a null on either side, or another ExamSettings type,
	 * original is returned unchanged and the listed nested paths have no effect.
	 */
	private ExamSettings mergeExamSettings(ExamSettings original, ExamSettings updated, Set<String> writableFields) {

		if(original instanceof AbpmExamSettings abpmExamSettingsOriginal && updated instanceof AbpmExamSettings abpmExamSettingsUpdated){
			return mergeExamSettingsAsAbpmExamSettings(abpmExamSettingsOriginal, abpmExamSettingsUpdated, writableFields);
		} else if(original instanceof EcgExamSettings ecgExamSettingsOriginal && updated instanceof EcgExamSettings ecgExamSettingsUpdated){
			return mergeExamSettingsAsEcgExamSettings(ecgExamSettingsOriginal, ecgExamSettingsUpdated, writableFields);
		}

		return original;
	}

	/**
	 * Only "findings.summary" is honoured; other findings fields are kept from original.
	 */
	private JobFindings mergeFindings(JobFindings original, JobFindings updated, Set<String> writableFields) {

		final JobFindings.JobFindingsBuilder b = original.toBuilder();

		if(writableFields.contains("findings.summary"))
			b.summary(updated.getSummary());

		return b.build();
	}

	/**
	 * Honours phases, start hour and the figure flag. An ECG-only path such as
	 * "examSettings.pacemaker" is ignored here.
	 */
	private AbpmExamSettings mergeExamSettingsAsAbpmExamSettings(AbpmExamSettings original, AbpmExamSettings updated, Set<String> writableFields) {

		final AbpmExamSettings.AbpmExamSettingsBuilder b = original.toBuilder();

		if(writableFields.contains("examSettings.phases"))
			b.phases(updated.getPhases());

		if(writableFields.contains("examSettings.startOfFirstSleepIntervalHour"))
			b.startOfFirstSleepIntervalHour(updated.getStartOfFirstSleepIntervalHour());

		if(writableFields.contains("examSettings.showFiguresAfterMeasurement"))
			b.showFiguresAfterMeasurement(updated.isShowFiguresAfterMeasurement());

		return b.build();
	}

	/**
	 * Honours phases and the pacemaker flag. ABPM-only paths such as
	 * "examSettings.startOfFirstSleepIntervalHour" are ignored here.
	 */
	private EcgExamSettings mergeExamSettingsAsEcgExamSettings(EcgExamSettings original, EcgExamSettings updated, Set<String> writableFields) {

		final EcgExamSettings.EcgExamSettingsBuilder b = original.toBuilder();

		if(writableFields.contains("examSettings.phases"))
			b.phases(updated.getPhases());

		if(writableFields.contains("examSettings.pacemaker"))
			b.pacemaker(updated.isPacemaker());

		return b.build();
	}

	/**
	 * Stops at the first match and returns false for an empty set. The trailing dot in each prefix
	 * keeps "findingsX" from matching "findings.".
	 */
	private static boolean hasAnyWithPrefix(Set<String> fields, String prefix) {
		for (String field : fields) {
			if (field.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

}

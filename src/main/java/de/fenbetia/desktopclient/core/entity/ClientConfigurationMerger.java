/*
 * Merges an updated client configuration into the stored one, copying only the fields whose names
 * appear in a set of dotted paths. The top-level merge copies plain fields directly. For the GDT
 * and HL7 settings objects it either replaces the whole object or, when only nested paths such as
 * "gdtSettings.encoding" are listed, rebuilds it field by field through a private helper. HL7
 * settings go one level deeper for the file-drop settings. Every level starts from a builder
 * seeded with the original, so unlisted fields always keep their stored values.
 */
package de.fenbetia.desktopclient.core.entity;

import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7FileDropSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import java.util.Set;

/**
 * Registered for injection as the EntityMerger for ClientConfiguration; it keeps no state, so one
 * instance can serve every caller.
 */
@Component
public final class ClientConfigurationMerger implements EntityMerger<ClientConfiguration> {

	/**
	 * Any value read from updated is passed to the builder as it is, including null. Names that
	 * match no branch are ignored, so an empty set yields a copy equal to original.
	 */
	@Override
	public ClientConfiguration merge(ClientConfiguration original, ClientConfiguration updated, Set<String> writableFields) {

		// Because the builder is seeded from original, each field not overwritten below keeps its
		// stored value.
		ClientConfiguration.ClientConfigurationBuilder<?, ? extends ClientConfiguration.ClientConfigurationBuilder<?, ?>> b = original.toBuilder();

		if (writableFields.contains("installationId"))
			b.installationId(updated.getInstallationId());

		if (writableFields.contains("activeIntegrations"))
			b.activeIntegrations(updated.getActiveIntegrations());

		if (writableFields.contains("iemCablePorts"))
			b.iemCablePorts(updated.getIemCablePorts());

		if (writableFields.contains("blacklistedPorts"))
			b.blacklistedPorts(updated.getBlacklistedPorts());

		if (writableFields.contains("language"))
			b.language(updated.getLanguage());

		if (writableFields.contains("jobDataPath"))
			b.jobDataPath(updated.getJobDataPath());

		if (writableFields.contains("reportExportPath"))
			b.reportExportPath(updated.getReportExportPath());

		// An exact "gdtSettings" entry replaces the whole object and wins over any nested entries.
		// For example, {"gdtSettings.encoding"} skips this branch and matches the prefix, so only
		// encoding changes while the other GDT fields stay as stored.
		if (writableFields.contains("gdtSettings")) {
			b.gdtSettings(updated.getGdtSettings());
		} else if (hasAnyWithPrefix(writableFields, "gdtSettings.")) {
			// Here original.getGdtSettings() must be non-null, because the nested merge calls
			// toBuilder on it. Updated's settings are read only for the paths actually listed.
			b.gdtSettings(mergeGdtSettings(original.getGdtSettings(), updated.getGdtSettings(), writableFields));
		}

		// Same precedence as for GDT: the whole-object path overrides nested "hl7Settings." paths.
		if (writableFields.contains("hl7Settings")) {
			b.hl7Settings(updated.getHl7Settings());
		} else if (hasAnyWithPrefix(writableFields, "hl7Settings.")) {
			b.hl7Settings(mergeHl7Settings(original.getHl7Settings(), updated.getHl7Settings(), writableFields));
		}

		return b.build();
	}

	/**
	 * The helper receives the full, unmodified set and matches the complete dotted paths, so names
	 * from other objects never collide with these. Boolean flags are read through their
	 * is-getters.
	 */
	private GdtSettings mergeGdtSettings(GdtSettings original, GdtSettings updated, Set<String> writableFields) {

		GdtSettings.GdtSettingsBuilder<?, ? extends GdtSettings.GdtSettingsBuilder<?, ?>> b = original.toBuilder();

		if (writableFields.contains("gdtSettings.encoding"))
			b.encoding(updated.getEncoding());

		if (writableFields.contains("gdtSettings.importDirectory"))
			b.importDirectory(updated.getImportDirectory());

		if (writableFields.contains("gdtSettings.exportDirectory"))
			b.exportDirectory(updated.getExportDirectory());

		if (writableFields.contains("gdtSettings.importFileName"))
			b.importFileName(updated.getImportFileName());

		if (writableFields.contains("gdtSettings.exportFileName"))
			b.exportFileName(updated.getExportFileName());

		if (writableFields.contains("gdtSettings.includeFindingsInGdt"))
			b.includeFindingsInGdt(updated.isIncludeFindingsInGdt());

		if (writableFields.contains("gdtSettings.numberedExport"))
			b.numberedExport(updated.isNumberedExport());

		if (writableFields.contains("gdtSettings.importDirectoryPollingInterval"))
			b.importDirectoryPollingInterval(updated.getImportDirectoryPollingInterval());

		return b.build();
	}

	/**
	 * Follows the same pattern as the GDT merge for the flat HL7 fields, then recurses once more
	 * for the file-drop settings.
	 */
	private Hl7Settings mergeHl7Settings(Hl7Settings original, Hl7Settings updated, Set<String> writableFields) {

		Hl7Settings.Hl7SettingsBuilder<?, ? extends Hl7Settings.Hl7SettingsBuilder<?, ?>> b = original.toBuilder();

		if (writableFields.contains("hl7Settings.transport"))
			b.transport(updated.getTransport());

		if (writableFields.contains("hl7Settings.hl7Version"))
			b.hl7Version(updated.getHl7Version());

		if (writableFields.contains("hl7Settings.acceptedMessageTypes"))
			b.acceptedMessageTypes(updated.getAcceptedMessageTypes());

		if (writableFields.contains("hl7Settings.fallbackCharset"))
			b.fallbackCharset(updated.getFallbackCharset());

		if (writableFields.contains("hl7Settings.sendAcknowledgement"))
			b.sendAcknowledgement(updated.isSendAcknowledgement());

		if (writableFields.contains("hl7Settings.exportMessageType"))
			b.exportMessageType(updated.getExportMessageType());

		if (writableFields.contains("hl7Settings.documentMode"))
			b.documentMode(updated.getDocumentMode());

		if (writableFields.contains("hl7Settings.sendingApplication"))
			b.sendingApplication(updated.getSendingApplication());

		if (writableFields.contains("hl7Settings.sendingFacility"))
			b.sendingFacility(updated.getSendingFacility());

		if (writableFields.contains("hl7Settings.receivingApplication"))
			b.receivingApplication(updated.getReceivingApplication());

		if (writableFields.contains("hl7Settings.receivingFacility"))
			b.receivingFacility(updated.getReceivingFacility());

		if (writableFields.contains("hl7Settings.abpmServiceCodes"))
			b.abpmServiceCodes(updated.getAbpmServiceCodes());

		if (writableFields.contains("hl7Settings.ecgServiceCodes"))
			b.ecgServiceCodes(updated.getEcgServiceCodes());

		// Third level of nesting. "hl7Settings.fileDrop.importDirectory" reaches mergeFileDrop
		// because the outer check sees the "hl7Settings." prefix and this one sees
		// "hl7Settings.fileDrop.". An exact "hl7Settings.fileDrop" entry instead replaces the
		// whole object.
		if (writableFields.contains("hl7Settings.fileDrop")) {
			b.fileDrop(updated.getFileDrop());
		} else if (hasAnyWithPrefix(writableFields, "hl7Settings.fileDrop.")) {
			b.fileDrop(mergeFileDrop(original.getFileDrop(), updated.getFileDrop(), writableFields));
		}

		return b.build();
	}

	/**
	 * Here original.getFileDrop() must be non-null, since toBuilder is called on it. Only the five
	 * listed directory and interval paths are applied.
	 */
	private Hl7FileDropSettings mergeFileDrop(Hl7FileDropSettings original, Hl7FileDropSettings updated, Set<String> writableFields) {

		Hl7FileDropSettings.Hl7FileDropSettingsBuilder b = original.toBuilder();

		if (writableFields.contains("hl7Settings.fileDrop.importDirectory"))
			b.importDirectory(updated.getImportDirectory());

		if (writableFields.contains("hl7Settings.fileDrop.exportDirectory"))
			b.exportDirectory(updated.getExportDirectory());

		if (writableFields.contains("hl7Settings.fileDrop.quarantineDirectory"))
			b.quarantineDirectory(updated.getQuarantineDirectory());

		if (writableFields.contains("hl7Settings.fileDrop.documentReferenceDirectory"))
			b.documentReferenceDirectory(updated.getDocumentReferenceDirectory());

		if (writableFields.contains("hl7Settings.fileDrop.importDirectoryPollingInterval"))
			b.importDirectoryPollingInterval(updated.getImportDirectoryPollingInterval());

		return b.build();
	}

	/**
	 * A linear scan that stops at the first match and returns false for an empty set. It decides
	 * whether a nested object needs a field-by-field rebuild, so nested objects with no listed
	 * paths are left exactly as in original.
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

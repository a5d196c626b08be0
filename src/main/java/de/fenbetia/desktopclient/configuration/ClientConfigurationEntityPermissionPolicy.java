/*
 * Gives every ClientConfiguration the same permissions: read and write on all listed fields plus
 * DELETE, keyed by the simple class name and the configuration's id. The nested access-fields
 * class names the fields, using dotted paths for the GDT sub-settings, and its ALL list is the
 * single source for both declaring and granting fields. The result does not depend on any value in
 * the configuration beyond its id.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.entity.permission.AbstractEntityPermissionPolicy;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSetFactory;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import jakarta.inject.Singleton;

import java.util.List;

@Singleton
public class ClientConfigurationEntityPermissionPolicy extends AbstractEntityPermissionPolicy<ClientConfiguration, EntityPermissionSet.Permission> {
	@Override
	public String getIdentifier() {
		// Uses the same simple class name as the entity type passed to the factory in
		// getPermissions.
		return ClientConfiguration.class.getSimpleName();
	}

	@Override
	public EntityPermissionSet getPermissions(ClientConfiguration configuration) {
		// Declares the full field list on the set before any grant is made.
		EntityPermissionSetFactory builder = new EntityPermissionSetFactory(ClientConfiguration.class.getSimpleName(), configuration.getId())
			.withFields(ClientConfigurationAccessFields.ALL);

		// Grants read and write on exactly the declared list, so no declared field is ever
		// read-only.
		builder.doGrantReadWritePermission(ClientConfigurationAccessFields.ALL.toArray(String[]::new));
		// DELETE is granted unconditionally, whatever the configuration contains.
		builder.doGrantEntityPermission(EntityPermissionSet.Permission.DELETE);

		return builder.build();

	}

	/**
	 * Field names used for permissions: top-level names, dotted names for GDT sub-settings, and
	 * HL7 settings only as one whole field.
	 */
	public static final class ClientConfigurationAccessFields {
		public static final String IEMCABLEPORTS = "iemCablePorts";
		public static final String BLACKLISTEDPORTS = "blacklistedPorts";
		public static final String JOBDATAPATH = "jobDataPath";
		public static final String REPORTEXPORTPATH = "reportExportPath";
		public static final String LANGUAGE = "language";
		public static final String GDTSETTINGS = "gdtSettings";
		public static final String ACTIVE_INTEGRATIONS = "activeIntegrations";

		public static final String GDTSETTINGS_ENCODING = "gdtSettings.encoding";
		public static final String GDTSETTINGS_IMPORT_DIRECTORY = "gdtSettings.importDirectory";
		public static final String GDTSETTINGS_IMPORT_DIRECTORY_POLLING_INTERVAL = "gdtSettings.importDirectoryPollingInterval";
		public static final String GDTSETTINGS_EXPORT_DIRECTORY = "gdtSettings.exportDirectory";
		public static final String GDTSETTINGS_IMPORT_FILE_NAME = "gdtSettings.importFileName";
		public static final String GDTSETTINGS_EXPORT_FILE_NAME = "gdtSettings.exportFileName";
		public static final String GDTSETTINGS_EXCODING_PROBLEM_SUBSTITUTION = "gdtSettings.encodingProblemSubstitution";
		public static final String GDTSETTINGS_INCLUDE_FINDINGS_IN_GDT = "gdtSettings.includeFindingsInGdt";
		public static final String GDTSETTINGS_NUMBERED_EXPORT = "gdtSettings.numberedExport";

		public static final String HL7SETTINGS = "hl7Settings";

		private ClientConfigurationAccessFields() {
		}

		/**
		 * A constant left out of this list is neither declared nor granted by getPermissions. Its
		 * order differs from the declarations above, with the active integrations placed before
		 * the GDT settings.
		 */
		public static final List<String> ALL = List.of(
			IEMCABLEPORTS,
			BLACKLISTEDPORTS,
			JOBDATAPATH,
			REPORTEXPORTPATH,
			LANGUAGE,
			ACTIVE_INTEGRATIONS,
			GDTSETTINGS,
			GDTSETTINGS_ENCODING,
			GDTSETTINGS_IMPORT_DIRECTORY,
			GDTSETTINGS_IMPORT_DIRECTORY_POLLING_INTERVAL,
			GDTSETTINGS_EXPORT_DIRECTORY,
			GDTSETTINGS_IMPORT_FILE_NAME,
			GDTSETTINGS_EXPORT_FILE_NAME,
			GDTSETTINGS_EXCODING_PROBLEM_SUBSTITUTION,
			GDTSETTINGS_INCLUDE_FINDINGS_IN_GDT,
			GDTSETTINGS_NUMBERED_EXPORT,
			HL7SETTINGS
		);
	}
}

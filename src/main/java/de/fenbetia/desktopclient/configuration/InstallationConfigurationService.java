/*
 * Loads this installation's configuration from installation.json in the .flow directory. On the
 * first start the file does not exist yet: a new random installation id is created and written, so
 * every later start reads the same id. An existing file that cannot be read or holds no id is not
 * replaced; load throws instead, because a new id would disown the installation's jobs.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.configuration.InstallationConfiguration;

import io.avaje.inject.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class InstallationConfigurationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstallationConfigurationService.class);

	static final String INSTALLATION_FILE_NAME = "installation.json";

	private final FileUtils fileUtils;

	public InstallationConfigurationService(FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	/**
	 * @return the stored installation configuration, created with a new id if none exists yet
	 * @throws IOException if the file cannot be read or written, or holds no installation id
	 */
	public InstallationConfiguration load() throws IOException {
		Path path = fileUtils.getFlowConfigurationDirectory().resolve(INSTALLATION_FILE_NAME);
		if (Files.exists(path)) {
			InstallationConfiguration config = ObjectMapperProvider.get()
				.readValue(Files.readString(path), InstallationConfiguration.class);
			if (config == null || StringUtils.isBlank(config.getInstallationId())) {
				throw new IOException("No installation id in " + path);
			}
			return config;
		}
		InstallationConfiguration created = InstallationConfiguration.builder()
			.installationId(UUID.randomUUID().toString())
			.build();
		Files.createDirectories(path.getParent());
		Files.writeString(path, ObjectMapperProvider.get().writeValueAsString(created));
		LOGGER.info("Created installation configuration {}", path);
		return created;
	}
}

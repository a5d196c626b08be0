/*
 * Stores the client configuration on disk through the deposit-box base class, under the owner id
 * "flow-settings". It must be initialised with a root, either the default ".settings" folder or a
 * given path, before the configuration can be read. On Windows the root is also marked hidden. It
 * is registered as a shutdown task with a fixed order value.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.depositbox.AbstractDepositBoxRepository;
import de.fenbetia.depositbox.CrudRepository;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.configuration.effects.ClientConfigurationDepositBoxObserverEffects;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ClientConfigurationRepository} is responsible for storing, retrieving, and managing of application configurations ({@link ClientConfiguration}).
 * It is a {@link CrudRepository} for {@link ClientConfiguration}.
 */
@Singleton
public class ClientConfigurationRepository extends AbstractDepositBoxRepository<ClientConfiguration> implements CrudRepository<ClientConfiguration, String>, GracefulShutdownTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationRepository.class);
	/**
	 * Used both as the owner passed to super.init and, quoted, as the pattern given to the base
	 * constructor.
	 */
	private static final String OWNER_ID = "flow-settings";
	private static final String HIDDEN_FILE_ATTRIBUTE = "dos:hidden";
	/**
	 * Pattern.quote makes the owner id match literally, so none of its characters act as regex
	 * syntax.
	 */
	private static final Pattern OWNER_ID_PATTERN = Pattern.compile(Pattern.quote(OWNER_ID));
	/**
	 * Returned by shutdownOrder to place this task relative to other graceful shutdown tasks.
	 */
	public static final int SHUTDOWN_ORDER = 800;

	public ClientConfigurationRepository(DepositConverterFactory converterFactory, ConflictResolutionService conflictResolutionService, ClientConfigurationDepositBoxObserverEffects observer) {
		// Wires in a converter for ClientConfiguration, the configuration-specific conflict
		// resolution and the observer effects.
		super(converterFactory.create(ClientConfiguration.class), conflictResolutionService.configurationConflictResolution(), observer, OWNER_ID_PATTERN);
	}

	/**
	 * Initializes the repository in the ".settings" folder of the configuration directory.
	 *
	 * @throws IOException if the initialization of the storage location fails
	 */
	public void initDefaultLocation() throws IOException {
		// Builds the path from a new FileUtils on each call and appends ".settings" to the
		// configuration directory.
		Path defaultLocation = new FileUtils().getFlowConfigurationDirectory().resolve(".settings");
		this.init(defaultLocation);
	}

	/**
	 * Initializes the repository with a specified path. On Windows the location is marked hidden.
	 *
	 * @param root the path to the root directory of the configuration storage
	 * @return the result of the underlying initialization
	 * @throws IOException if an I/O error occurs during initialization
	 */
	public boolean init(Path root) throws IOException {
		// The result of the base initialisation is kept so it can still be returned if hiding
		// fails.
		boolean result = super.init(OWNER_ID, root, true);
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				Files.setAttribute(root, HIDDEN_FILE_ATTRIBUTE, true);
			} catch (IOException e) {
				LOGGER.error("Cannot make config storage location hidden", e);
			}
		}
		return result;
	}

	/**
	 * Retrieves the configuration from the storage, if available.
	 *
	 * @return an Optional containing the found configuration or an empty Optional if the configuration does not exist.
	 */
	public Optional<ClientConfiguration> readConfig() {
		// Always reads the entry under the fixed key "Configuration", so this repository holds one
		// configuration.
		return read("Configuration");
	}

	@Override
	public int shutdownOrder() {
		return SHUTDOWN_ORDER;
	}
}

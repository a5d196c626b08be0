/*
 * Base for device drivers: it holds a map from Operation to ICommand, a logger named after the
 * concrete subclass, and the device profile. Subclasses fill the map through addCommands.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDriver {

	protected Map<Operation, ICommand> commands;
	protected LoggerFactory.ExtendedLogger logger;
	protected DeviceProfile deviceProfile;

	protected AbstractDriver(DeviceProfile deviceProfile) {
		this.logger = LoggerFactory.getLogger(getClass());
		this.deviceProfile = deviceProfile;
		commands = new HashMap<>();
	}

	/**
	 * Returns the live map, so changes by callers affect later lookups.
	 */
	public Map<Operation, ICommand> getCommands() {
		return commands;
	}

	public ICommand getCommand(Operation operation) {
		// Returns null when no command is registered for the operation.
		return commands.get(operation);
	}

	public LoggerFactory.ExtendedLogger getLogger() {
		return logger;
	}

	public void addCommands(Map<Operation, ICommand> additionalCommands) {
		// Entries for an operation that is already present replace the earlier command.
		commands.putAll(additionalCommands);
	}
}

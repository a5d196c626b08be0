/*
 * Store slice holding the id of this installation. It is null until the installation
 * configuration has been loaded, so selectors emit nothing before then.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.rx.state.State;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = false)
public class InstallationConfigurationState extends State {

	private final String installationId;

	public static InstallationConfigurationState initialState() {
		return InstallationConfigurationState.builder().build();
	}
}

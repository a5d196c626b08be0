/*
 * Store slice holding the workspace settings as last loaded or saved. Before loading it holds the
 * builder defaults, so readers never see null settings.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.state.State;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = false)
public class WorkspaceSettingsState extends State {

	@Builder.Default
	private final WorkspaceSettings settings = WorkspaceSettings.builder().build();

	public static WorkspaceSettingsState initialState() {
		return WorkspaceSettingsState.builder().build();
	}
}

/*
 * Reducer for the "workspaceSettings" slice: loaded settings and successfully saved settings
 * replace the held settings. A failed save leaves them as they were.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsLoadedAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsUpdateSuccessAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

@Component
public class WorkspaceSettingsFeature extends Feature<WorkspaceSettingsState> {

	public WorkspaceSettingsFeature() {
		super("workspaceSettings");
		createReducer(WorkspaceSettingsState.initialState(),
			on(WorkspaceSettingsLoadedAction.class, (state, action) -> state.toBuilder().settings(action.getEntity()).build()),
			on(WorkspaceSettingsUpdateSuccessAction.class, (state, action) -> state.toBuilder().settings(action.getEntity()).build())
		);
	}
}

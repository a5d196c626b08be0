/*
 * getEntity just returns the public settings field, so a value assigned to the field after
 * construction is what getEntity reports. The field is null after the no-arg constructor.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Carries the workspace settings after {@code workspace.json} has been loaded.
 */
public class WorkspaceSettingsLoadedAction extends SharedAction {

    public WorkspaceSettings settings;

    public WorkspaceSettingsLoadedAction() {
    }

    public WorkspaceSettingsLoadedAction(WorkspaceSettings settings) {
        this.settings = settings;
    }

    public WorkspaceSettings getEntity() {
        return settings;
    }
}

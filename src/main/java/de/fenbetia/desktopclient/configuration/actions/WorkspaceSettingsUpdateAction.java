/*
 * getEntity reads the public settings field directly, so a later assignment to the field changes
 * what it returns. The no-arg constructor leaves it null.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Carries a changed workspace settings entity.
 */
public class WorkspaceSettingsUpdateAction extends SharedAction {

    public WorkspaceSettings settings;

    public WorkspaceSettingsUpdateAction() {
    }

    public WorkspaceSettingsUpdateAction(WorkspaceSettings settings) {
        this.settings = settings;
    }

    public WorkspaceSettings getEntity() {
        return settings;
    }
}

/*
 * getEntity mirrors the public settings field, so the settings can be read either way. The no-arg
 * constructor leaves the field null.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Emitted when an {@link WorkspaceSettingsUpdateAction} was accepted.
 */
public class WorkspaceSettingsUpdateSuccessAction extends SharedAction {

    public WorkspaceSettings settings;

    public WorkspaceSettingsUpdateSuccessAction() {
    }

    public WorkspaceSettingsUpdateSuccessAction(WorkspaceSettings settings) {
        this.settings = settings;
    }

    public WorkspaceSettings getEntity() {
        return settings;
    }
}

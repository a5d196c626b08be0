/*
 * Both fields are public and mutable. getEntity returns only settings, so reason must be read from
 * the field itself. The no-arg constructor leaves both fields null.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Emitted when an {@link WorkspaceSettingsUpdateAction} was rejected;
 * {@link #reason} describes why.
 */
public class WorkspaceSettingsUpdateFailureAction extends SharedAction {

    public WorkspaceSettings settings;
    public String reason;

    public WorkspaceSettingsUpdateFailureAction() {
    }

    public WorkspaceSettingsUpdateFailureAction(WorkspaceSettings settings, String reason) {
        this.settings = settings;
        this.reason = reason;
    }

    public WorkspaceSettings getEntity() {
        return settings;
    }
}

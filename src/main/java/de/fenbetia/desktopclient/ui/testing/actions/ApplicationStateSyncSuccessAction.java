/*
 * Carries a syncId as a SharedAction; the empty constructor leaves it null.
 */
package de.fenbetia.desktopclient.ui.testing.actions;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationStateSyncSuccessAction extends SharedAction {

    public String syncId;

    public ApplicationStateSyncSuccessAction() {
    }

    public ApplicationStateSyncSuccessAction(final String syncId) {
        this.syncId = syncId;
    }
}

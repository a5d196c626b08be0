/*
 * Marks an action after which the carried job is validated again by every IJobValidator.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.IAction;

import java.util.Set;

public interface IValidateJobAction extends IAction {

    Job getEntity();

    /** The fields the action changed; empty when not known. */
    default Set<String> getFields() {
        return Set.of();
    }
}

/*
 * Carries a partial Job along with the names of the fields it changes. The permission-set update,
 * job validation and state refresh handling can then see which fields the update covers.
 */
package de.fenbetia.desktopclient.job.effect.update;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.job.actions.IValidateJobAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;
import de.fenbetia.rx.store.IRefreshEntityFromState;

import java.util.Set;

public class JobUpdateAction extends EntityAwareAction<Job> implements IRefreshEntityFromState, IEntityPermissionSetUpdateAction<Job>, IValidateJobAction {

    private Set<String> fields = Set.of();

    public JobUpdateAction() {
        super();
    }

    public JobUpdateAction(Job partial, Set<String> fields) {
        super(partial);
        // Set.copyOf keeps an unmodifiable snapshot, so later changes to the caller's set do not
        // reach the action. It throws on a null set or null elements. The no-arg constructor
        // leaves the set empty.
        this.fields = Set.copyOf(fields);
    }

    @Override
    public Set<String> getFields() {
        return fields;
    }
}

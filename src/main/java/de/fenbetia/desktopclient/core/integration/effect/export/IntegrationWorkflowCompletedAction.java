/*
 * Base for workflow-trigger actions about a finished integration export of a job; it adds no
 * state, and its protected constructors only let subclasses create instances.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Workflow trigger raised when an integration export completed for a job; dialect-specific
 * subclasses carry the details.
 */
public abstract class IntegrationWorkflowCompletedAction extends WorkflowTriggerAction<Job> {

    protected IntegrationWorkflowCompletedAction() {
    }

    protected IntegrationWorkflowCompletedAction(Job entity) {
        super(entity);
    }

}

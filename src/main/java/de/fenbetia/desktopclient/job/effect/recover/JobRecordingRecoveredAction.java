/*
 * A workflow trigger action carrying the Job whose recording was recovered; the no-argument
 * constructor passes no Job to the superclass.
 */
package de.fenbetia.desktopclient.job.effect.recover;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Signals that the recording of a {@link Job} was recovered.
 */
public class JobRecordingRecoveredAction extends WorkflowTriggerAction<Job> {
	
	public JobRecordingRecoveredAction() {
	}
	
	public JobRecordingRecoveredAction(final Job job) {
		super(job);
	}
	
} //class

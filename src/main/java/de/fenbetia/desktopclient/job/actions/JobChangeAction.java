/*
 * Sent by the web page (job details form) to change a job: the id of the job, a partial job
 * holding the new values, and the names of the fields to take over from it.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

import java.util.Set;

public class JobChangeAction extends SharedAction {

	private String jobId;

	private Job partialJob;

	private Set<String> fields = Set.of();

	public JobChangeAction() {
	}

	public JobChangeAction(String jobId, Job partialJob, Set<String> fields) {
		this.jobId = jobId;
		this.partialJob = partialJob;
		this.fields = Set.copyOf(fields);
	}

	public String getJobId() {
		return jobId;
	}

	public Job getPartialJob() {
		return partialJob;
	}

	public Set<String> getFields() {
		return fields;
	}
}

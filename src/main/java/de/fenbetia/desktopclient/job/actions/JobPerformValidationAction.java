/*
 * Requests a validation run either over all jobs or over an explicit array. The allJobs flag
 * decides which, and toValidate matters only when the flag is false.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * This action should be used to trigger a validation run of jobs.
 *
 */
public class JobPerformValidationAction extends SharedAction {

	/**
	 * If true, all jobs should be validated and
	 * field toValidate is ignored.
	 */
	private boolean allJobs = true;

	/**
	 * Null by default; with the no-argument constructor allJobs stays true, so the default
	 * instance asks for all jobs.
	 */
	private Job[] toValidate;

	public JobPerformValidationAction() {
	}

	/**
	 * Both values are stored as given, and nothing here ties them together.
	 */
	public JobPerformValidationAction(boolean allJobs, Job[] toValidate) {
		this.allJobs = allJobs;
		this.toValidate = toValidate;
	}

	public Job[] getToValidate() {
		return toValidate;
	}

	public void setToValidate(Job[] toValidate) {
		this.toValidate = toValidate;
	}

	public boolean isAllJobs() {
		return allJobs;
	}

	public void setAllJobs(boolean allJobs) {
		this.allJobs = allJobs;
	}

}

/*
 * Records one job's move from one JobStage to another, plus the action that caused it. All fields
 * are public and final, so an instance cannot change after construction.
 */
package de.fenbetia.desktopclient.job.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.IAction;
import de.fenbetia.rx.models.SharedAction;

/**
 * Job Stage Transition Action.
 */
public class JobStageTransitionAction extends SharedAction {

	public final String jobId;

	public final JobStage fromStage;

	public final JobStage toStage;

	/**
	 * Skipped by Jackson, so only the id and stages are serialized; a deserialized instance has no
	 * cause.
	 */
	@JsonIgnore
	public final IAction triggeredBy;

	/**
	 * Final fields must be assigned, so this constructor sets each to null.
	 */
	public JobStageTransitionAction() {
		this.jobId = null;
		this.fromStage = null;
		this.toStage = null;
		this.triggeredBy = null;
	}

	/**
	 * Takes a concrete Action but stores it as IAction.
	 */
	public JobStageTransitionAction(String jobId, JobStage fromStage, JobStage toStage, Action triggeredBy) {
		this.jobId = jobId;
		this.fromStage = fromStage;
		this.toStage = toStage;
		this.triggeredBy = triggeredBy;

		// Inherited call made after the fields are set, linking this action to the same cause.
		followingOn(triggeredBy);
	}

	public String getJobId() {
		return jobId;
	}

	public JobStage getFromStage() {
		return fromStage;
	}

	public JobStage getToStage() {
		return toStage;
	}

	public IAction getTriggeredBy() {
		return triggeredBy;
	}

	@Override
	public String toString() {
		// Prints only the cause's type, or null, rather than the whole cause object.
		return "JobStageTransitionAction{" +
				"jobId='" + jobId + '\'' +
				", fromStage='" + fromStage + '\'' +
				", toStage='" + toStage + '\'' +
				", triggeredBy='" + (triggeredBy == null ? null : triggeredBy.getType()) + '\'' +
				'}';
	}
}

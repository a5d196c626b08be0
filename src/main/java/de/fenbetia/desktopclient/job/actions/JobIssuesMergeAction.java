/*
 * Describes moving a set of JobIssue items, held by the JobIssuesAction superclass, to one or more
 * target jobs. The move can optionally be grouped under a key. Fields are private and can be
 * changed through setters.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.JobIssue;

/**
 * Merge a number of issues to another job.
 * 
 */
public class JobIssuesMergeAction extends JobIssuesAction {

	/**
	 * The job ids the issues should be moved to.
	 */
	private String[] jobIds;

	/**
	 * If a issue with same key exists it should be merged into one representing issue.
	 */
	private String issueGroupKey;

	public JobIssuesMergeAction() {
	}

	/**
	 * Leaves the group key null, so no grouping key is given.
	 */
	public JobIssuesMergeAction(JobIssue[] items, String[] jobIds) {
		super(items);
		this.jobIds = jobIds;
	}

	public JobIssuesMergeAction(JobIssue[] items, String[] jobIds, String issueGroupKey) {
		super(items);
		this.jobIds = jobIds;
		this.issueGroupKey = issueGroupKey;
	}

	public String[] getJobIds() {
		return jobIds;
	}

	/**
	 * Stores the array reference itself, so later changes to the caller's array show through here.
	 */
	public void setJobIds(String[] jobIds) {
		this.jobIds = jobIds;
	}

	public String getIssueGroupKey() {
		return issueGroupKey;
	}

	public void setIssueGroupKey(String issueGroupKey) {
		this.issueGroupKey = issueGroupKey;
	}
}

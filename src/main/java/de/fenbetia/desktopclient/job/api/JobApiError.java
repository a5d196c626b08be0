package de.fenbetia.desktopclient.job.api;

/** Job API error codes: the refusals of the job routes, passed as the
 *  name of the constant. */
public enum JobApiError {
	/** The Job does not exist. */
	JOB_NOT_FOUND,
	/** No Report view is available for the Job. */
	REPORT_VIEW_NOT_AVAILABLE,
	/** The Job was changed by someone else in the meantime. */
	JOB_CHANGED_MEANWHILE,
	/** The Job could not be validated for completion. */
	JOB_NOT_VALIDATABLE,
	/** Completing the Job failed. */
	JOB_COMPLETION_FAILED
}

package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/**
 * Inputs of the effect reporting a failed report as a JobIssue.
 */
record FailureIssueData(HxhReportDownloadFailureAction action,
                        JobIssueState issueState,
                        JobState jobState,
                        String installationId,
                        ClientConfiguration clientConfig) {}

package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/**
 * Inputs of the effect publishing a downloaded report.
 */
record PublishData(HxhReportDownloadSuccessAction action,
                   JobState jobState,
                   String installationId,
                   ClientConfiguration clientConfig) {}

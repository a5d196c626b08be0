package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/** Aggregated context data for the batch report update poll effect. */
record BatchPollData(
        HxhGetReportUpdatesAction action,
        JobState jobState,
        HxhState hxhState,
        String installationId,
        ClientConfiguration clientConfig
) {}

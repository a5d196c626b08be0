package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.desktopclient.job.JobState;

/** Aggregated context data for the report update re-poll effect. */
record ReportUpdatePollData(
        JobState jobState,
        String installationId,
        String legacyInstallationId
) {}

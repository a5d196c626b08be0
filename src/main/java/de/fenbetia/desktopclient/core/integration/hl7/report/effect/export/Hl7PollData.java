package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/**
 * Data class which is used for transporting data between effects.
 */
record Hl7PollData(
        Hl7PollJobListAction action,
        String installationId,
        ClientConfiguration clientConfig,
        JobState jobState
) {}

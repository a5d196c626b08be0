package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/// Select container for GDT export polling: the poll action paired with the installation id,
/// the client configuration and the full job state.
///
/// @param action
///   the triggering poll action
/// @param installationId
///   the current installation id
/// @param clientConfig
///   the current client configuration
/// @param jobState
///   the full job state
record PollJobListData(
    GdtPollJobListAction action,
    String installationId,
    ClientConfiguration clientConfig,
    JobState jobState) {}

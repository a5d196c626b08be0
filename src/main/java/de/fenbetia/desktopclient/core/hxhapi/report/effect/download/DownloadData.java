package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

/**
 * Inputs of the report download effect.
 */
record DownloadData(HxhReportDownloadAction action,
                    HxhCredentials credentials,
                    String installationId,
                    ClientConfiguration clientConfig) {}

/*
 * Firmware update data as the API returns it, including the URL to download the binary from.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware;

public record FirmwareMetadataResponse(
    String id,
    String version,
    String lastCriticalUpdate,
    String downloadUrl
) {}

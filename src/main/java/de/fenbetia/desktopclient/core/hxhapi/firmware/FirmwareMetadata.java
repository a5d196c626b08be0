/*
 * Firmware version data as it is persisted locally, including the stored file's name.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware;

public record FirmwareMetadata(
    String id,
    String version,
    String lastCriticalUpdate,
    String localFileName  // Filename in firmware storage directory
) {}

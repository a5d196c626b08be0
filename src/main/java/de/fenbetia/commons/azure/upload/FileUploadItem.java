package de.fenbetia.commons.azure.upload;

import java.nio.file.Path;

/**
 * Represents a single file to upload with its target blob name.
 *
 * @param sourceFile Path to the source file on disk
 * @param blobName   Target blob name (path in storage, e.g., "folder/file:v1.0")
 */
public record FileUploadItem(Path sourceFile, String blobName) {
}

package de.fenbetia.commons.azure.upload;

/**
 * Target blob configuration for upload.
 *
 * @param endpoint  Azure Blob Storage endpoint URL
 * @param sasToken  Shared Access Signature token for authentication
 * @param container Container name
 * @param blobName  Blob name (path within container)
 */
public record BlobTarget(String endpoint, String sasToken, String container, String blobName) {
}

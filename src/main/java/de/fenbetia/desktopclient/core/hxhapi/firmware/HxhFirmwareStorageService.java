/*
 * Keeps one downloaded firmware binary and a JSON metadata file side by side in a directory under
 * the flow configuration directory. downloadAndStore streams the API download into a temp file
 * there and moves it to a name taken from the firmware id. It then deletes every other file except
 * the metadata file and rewrites the metadata to point at the new file. loadPersistedFirmware and
 * resolveLocalFirmwarePath read that metadata back, and deleteAllFirmwareFiles empties the
 * directory. The directory path is recomputed on every call, and only downloadAndStore creates it.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages firmware download and persistent metadata storage.
 *
 * Storage location: &lt;flow configuration directory&gt;/firmware/heartx/
 * Metadata file: firmware-metadata.json
 */
@Singleton
public class HxhFirmwareStorageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhFirmwareStorageService.class);
    /**
     * Cleanup matches this name exactly, so the metadata file survives cleanup while every other
     * file is removed.
     */
    static final String METADATA_FILE = "firmware-metadata.json";
    /**
     * Covers the whole binary download and is separate from the request timeout the effects pass
     * for update checks.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(5);

    private static final String FIRMWARE_DIR = "firmware";
    private static final String HEARTX_DIR = "heartx";

    private final HxhApiClient hxhApiClient;
    private final FileUtils fileUtils;

    public HxhFirmwareStorageService(HxhApiClient hxhApiClient, FileUtils fileUtils) {
        this.hxhApiClient = hxhApiClient;
        this.fileUtils = fileUtils;
    }

    /**
     * Loads the persisted firmware metadata from disk.
     *
     * @return the metadata if present, empty otherwise
     */
    public Optional<FirmwareMetadata> loadPersistedFirmware() {
        Path metadataFile = getFirmwareDirectory().resolve(METADATA_FILE);

        if (!Files.exists(metadataFile)) {
            LOGGER.debug("No persisted firmware metadata found: {}", metadataFile);
            return Optional.empty();
        }

        try {
            String json = Files.readString(metadataFile);
            FirmwareMetadata metadata = ObjectMapperProvider.get().readValue(json, FirmwareMetadata.class);

            LOGGER.debug("Loaded persisted firmware metadata: version={}", metadata.version());

            return Optional.of(metadata);
        } catch (IOException e) {
            // Read or parse failures are logged and treated like a missing file, so callers cannot
            // tell a corrupt file from none at all.
            LOGGER.warn("Failed to read firmware metadata from {}: {}", metadataFile, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Downloads firmware to a temp file and moves it to the target location
     * after successful completion. Cleans up temp file on failure.
     *
     * @param metadata    the firmware metadata from API response
     * @param credentials credentials for the download request
     * @return the path to the stored firmware file
     * @throws IOException          on download or file operation failure
     * @throws InterruptedException if download is interrupted
     */
    public Path downloadAndStore(
        FirmwareMetadataResponse metadata,
        HxhCredentials credentials
    ) throws IOException, InterruptedException {
        Path firmwareDir = getFirmwareDirectory();
        Files.createDirectories(firmwareDir);

        // The temp file lives in the target directory, so the later move stays inside one
        // directory and a half-written download never carries the final name.
        Path tempFile = Files.createTempFile(firmwareDir, "hxh-fw-", ".tmp");

        try {
            LOGGER.info("Downloading firmware version {} to temp file", metadata.version());

            try (HxhApiClient.DownloadResult result = hxhApiClient.download(
                metadata.downloadUrl(),
                credentials,
                DOWNLOAD_TIMEOUT
            )) {
                // REPLACE_EXISTING is needed because createTempFile already created the empty
                // file; without it the copy would fail because the target exists.
                Files.copy(result.body(), tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            Path targetFile = resolveFirmwareFile(firmwareDir, metadata.id());
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

            LOGGER.info("Firmware stored at {}", targetFile);

            // Runs after the move so the new file is kept by name; it also removes earlier
            // versions and temp files left by failed or interrupted downloads.
            cleanupOldFirmwareFiles(firmwareDir, targetFile.getFileName().toString());

            FirmwareMetadata firmwareMetadata = new FirmwareMetadata(
                metadata.id(),
                metadata.version(),
                metadata.lastCriticalUpdate(),
                targetFile.getFileName().toString()
            );

            // Written last so the metadata names a file already in place; its own IO failures are
            // only logged and do not fail the download.
            persistFirmwareMetadata(firmwareDir, firmwareMetadata);

            return targetFile;
        } catch (IOException | InterruptedException | RuntimeException e) {
            // RuntimeException is caught too, so any failure removes the temp file; after a
            // successful move the delete finds nothing, and the original exception is rethrown.
            LOGGER.warn("Firmware download failed, cleaning up temp file: {}", e.getMessage());

            Files.deleteIfExists(tempFile);

            throw e;
        }
    }

    /**
     * Deletes all files in the firmware storage directory, including firmware metadata.
     * Logs but does not throw exceptions.
     */
    public void deleteAllFirmwareFiles() {
        Path firmwareDir = getFirmwareDirectory();

        // Removes the files but not the directory. A missing directory makes opening the stream
        // throw, which is only logged, and a failure on one entry stops the loop.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(firmwareDir)) {
            for (Path file : stream) {
                LOGGER.info("Deleting firmware file: {}", file.getFileName());
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to delete firmware files: {}", e.getMessage());
        }
    }

    /**
     * Resolves the local path for the given firmware metadata's stored file.
     *
     * @param metadata firmware metadata, may be null
     * @return the local path, or null if no file is stored
     */
    public Path resolveLocalFirmwarePath(FirmwareMetadata metadata) {
        if (metadata == null || metadata.localFileName() == null) {
            return null;
        }
        return getFirmwareDirectory().resolve(metadata.localFileName());
    }

    /**
     * Returns the firmware storage directory path.
     *
     * @return path to &lt;flow configuration directory&gt;/firmware/heartx/
     */
    public Path getFirmwareDirectory() {
        return fileUtils.getFlowConfigurationDirectory()
            .resolve(FIRMWARE_DIR)
            .resolve(HEARTX_DIR);
    }

    /**
     * Normalizes the id against the directory and requires the result's parent to be exactly the
     * directory. Example: with base /cfg/firmware/heartx, id fw-2.bin gives
     * /cfg/firmware/heartx/fw-2.bin and passes. ../fw normalizes to /cfg/firmware/fw, whose parent
     * differs, and a/b has parent /cfg/firmware/heartx/a, so both throw IOException.
     */
    private static Path resolveFirmwareFile(Path firmwareDir, String id) throws IOException {
        Path base = firmwareDir.normalize();
        Path target = base.resolve(id).normalize();
        if (!base.equals(target.getParent())) {
            throw new IOException("Invalid firmware id: " + id);
        }
        return target;
    }

    /**
     * Swallows write failures, so downloadAndStore still returns the stored path even when the
     * metadata was not saved; later reads then see the previous metadata or none usable.
     */
    private void persistFirmwareMetadata(Path firmwareDir, FirmwareMetadata metadata) {
        Path metadataFile = firmwareDir.resolve(METADATA_FILE);

        try {
            String json = ObjectMapperProvider.get().writeValueAsString(metadata);
            Files.writeString(metadataFile, json);
            LOGGER.debug("Persisted firmware metadata: version={}", metadata.version());
        } catch (IOException e) {
            LOGGER.warn("Failed to persist firmware metadata: {}", e.getMessage());
        }
    }

    /**
     * Keeps only currentFileName and the metadata file; an error ends the loop and is only logged.
     */
    private void cleanupOldFirmwareFiles(Path firmwareDir, String currentFileName) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(firmwareDir)) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                if (!name.equals(currentFileName) && !name.equals(METADATA_FILE)) {
                    LOGGER.info("Removing old firmware file: {}", file.getFileName());
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to cleanup old firmware files: {}", e.getMessage());
        }
    }
}

/*
 * Uploads each file of a job to its own Azure block blob so that finished work is skipped and
 * interrupted work resumes. For every file it resolves the target config and creates blob
 * operations. uploadInBlocks then hashes the file and checks the blob's state. It stages every 4
 * MiB block not already staged and commits the ordered id list with the hash as metadata. Block
 * ids carry the file MD5 and the block index, so blocks left staged by an earlier run of identical
 * content are reused. A blob already holding the same size and MD5 is left untouched. Files run
 * one after another, and the first failure stops the rest.
 */
package de.fenbetia.commons.azure.upload;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AzResumableBlobUploader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzResumableBlobUploader.class);
    /**
     * 4 MiB per block, so a 10 MiB file becomes 3 blocks of 4, 4 and 2 MiB.
     */
    private static final int UPLOAD_BLOCK_SIZE_BYTES = 4 * 1024 * 1024;
    /**
     * Azure allows at most 50,000 committed blocks per blob, which with a fixed block size caps
     * the file size.
     */
    private static final int MAX_BLOCK_COUNT = 50_000;
    /**
     * The long cast is required because 50,000 × 4,194,304 = 209,715,200,000 overflows int.
     */
    private static final long MAX_FILE_SIZE_BYTES = (long) MAX_BLOCK_COUNT * UPLOAD_BLOCK_SIZE_BYTES; // ~195GB
    /**
     * Metadata key that holds the source file's lowercase hex MD5. It is written on commit and
     * compared on the next upload to decide whether to skip.
     */
    private static final String METADATA_KEY_MD5 = "sourcemd5";
    private static final int READ_BUFFER_SIZE_BYTES = 8192;

    /**
     * Tracks the state of a blob on Azure Storage.
     *
     * @param exists         true if the blob exists on Azure
     * @param contentMatches true if blob size and MD5 match source file
     */
    private record BlobStatus(boolean exists, boolean contentMatches) {
        /**
         * Returns true if upload should be skipped because the blob already exists with matching content.
         */
        boolean shouldSkipUpload() {
            return exists && contentMatches;
        }

        /**
         * Returns true if If-None-Match optimistic locking should be used for commit.
         * This prevents concurrent uploads from overwriting each other when the blob doesn't exist yet.
         */
        boolean useOptimisticLocking() {
            return !exists;
        }
    }

    private final IBlobOperationsFactory blobOperationsFactory;

    public AzResumableBlobUploader(IBlobOperationsFactory blobOperationsFactory) {
        this.blobOperationsFactory = blobOperationsFactory;
    }

    public void upload(
        FileUploadJob fileUploadJob,
        ThrowingFunction<String, UploadTargetConfig, Exception> configFactory
    ) throws IOException, InterruptedException {

        var files = fileUploadJob.fileList();
        // Every size is checked before any transfer, so one oversized file fails the job before
        // any file is sent.
        long totalSize = validateFilesAndCalculateTotalSize(files);
        LOGGER.debug("Starting blob upload. jobId={}, fileCount={}, totalSize={}",
            fileUploadJob.job().getId(), files.size(), totalSize);

        long uploadedBytesTotal = 0;

        for (var item : files) {
            // resolve target config for this blob
            UploadTargetConfig config;
            try {
                config = configFactory.apply(item.blobName());
            } catch (IOException e) {
                throw e;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }

            // validate config
            if (!config.isValid()) {
                throw new IOException("Invalid target config for: %s".formatted(item.blobName()));
            }

            String storageAccountUrl = buildStorageAccountUrl(config.storageAccount());
            Path sourceFile = item.sourceFile();
            long fileSize = Files.size(sourceFile);

            LOGGER.debug("Uploading file. jobId={}, file={}, size={}", fileUploadJob.job().getId(), sourceFile.toAbsolutePath(), fileSize);

            var target = new BlobTarget(
                storageAccountUrl,
                config.sasToken(),
                config.container(),
                item.blobName()
            );

            // A new operations object is made for each file, since each item may resolve to a
            // different account, container and token.
            var blobOps = blobOperationsFactory.create(target);

            uploadInBlocks(blobOps, sourceFile, fileSize);
            uploadedBytesTotal += fileSize;

            LOGGER.debug("Completed file upload. jobId={}, file={}", fileUploadJob.job().getId(), sourceFile);
        }

        LOGGER.debug("Completed all uploads. jobId={}, fileCount={}, totalBytes={}",
            fileUploadJob.job().getId(), files.size(), uploadedBytesTotal);
    }

    private long validateFilesAndCalculateTotalSize(List<FileUploadItem> files) throws IOException {
        long totalSize = 0;
        for (var item : files) {
            Path sourceFile = item.sourceFile();
            long fileSize = Files.size(sourceFile);
            if (fileSize > MAX_FILE_SIZE_BYTES) {
                throw new IOException(
                    String.format("File size %d bytes exceeds maximum %d bytes (%d blocks * %d bytes/block)",
                        fileSize, MAX_FILE_SIZE_BYTES, MAX_BLOCK_COUNT, UPLOAD_BLOCK_SIZE_BYTES));
            }
            totalSize += fileSize;
        }
        return totalSize;
    }

    private void uploadInBlocks(IBlobOperations blobOps, Path file, long fileSize) throws IOException {
        // The hash comes first because it names the blocks and decides whether the existing blob
        // can be kept, so the file is read twice.
        String sourceMd5 = calculateMd5(file);
        BlobStatus blobStatus = checkBlobStatus(blobOps, fileSize, sourceMd5);
        if (blobStatus.shouldSkipUpload()) {
            LOGGER.debug("Skipping upload; blob already exists with matching size and MD5. file={}", file);
            return;
        }

        // Ceiling division: a zero-byte file gives 0 blocks and commits an empty list.
        int blockCount = (int) ((fileSize + UPLOAD_BLOCK_SIZE_BYTES - 1) / UPLOAD_BLOCK_SIZE_BYTES);
        List<String> blockIds = new ArrayList<>(blockCount);
        // Only uncommitted blocks whose decoded id starts with this file's MD5 are candidates.
        // Blocks staged for other content are left out of the commit.
        var stagedBlocks = loadReusableBlockIds(blobOps, sourceMd5);
        LOGGER.debug("Uploading file in blocks. fileSizeBytes={}, blockCount={}, reusableStagedBlocks={}", fileSize, blockCount,
            stagedBlocks.size());

        try (InputStream inputStream = Files.newInputStream(file)) {
            long remaining = fileSize;
            long uploadedBytes = 0;

            for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                // Every block is full size except possibly the last, and blockCount was derived
                // from fileSize, so remaining reaches exactly 0.
                int blockSize = (int) Math.min(UPLOAD_BLOCK_SIZE_BYTES, remaining);
                // The id is recomputed for every index, for example index 7 gives the Base64 of
                // md5 + "-000007".
                String blockId = encodeBlockId(sourceMd5, blockIndex);
                blockIds.add(blockId);

                // A reused block is skipped rather than read, so the next block still starts at
                // blockIndex × 4 MiB. Reuse rests on the id alone: the same MD5 and index stand
                // for the same bytes.
                if (stagedBlocks.contains(blockId)) {
                    inputStream.skipNBytes(blockSize);
                    LOGGER.debug("Reusing staged block. blockIndex={}, blockId={}", blockIndex, blockId);
                } else {
                    // readNBytes keeps reading until blockSize bytes arrive or the stream ends,
                    // unlike a single read.
                    byte[] buffer = inputStream.readNBytes(blockSize);
                    stageBlock(blobOps, blockId, buffer, blockIndex);
                }

                uploadedBytes += blockSize;
                remaining -= blockSize;
            }
        }
        // The commit runs only after every block is staged or reused. The order of ids in the list
        // sets the byte order of the blob.
        commitBlockList(blobOps, blockIds, sourceMd5, blobStatus, file);
    }

    private BlobStatus checkBlobStatus(IBlobOperations blobOps, long expectedSize, String expectedMd5) {
        IBlobOperations.BlobInfo info = blobOps.getInfo();

        if (!info.exists()) {
            return new BlobStatus(false, false);
        }

        // Check if blob content matches:
        // 1. Size must match (quick check)
        // 2. MD5 must match (content verification)
        boolean sizeMatches = info.size() == expectedSize;
        // A blob without this metadata key, for example one written by another tool, never matches
        // and is overwritten.
        boolean md5Matches = expectedMd5.equals(info.metadata().get(METADATA_KEY_MD5));
        boolean contentMatches = sizeMatches && md5Matches;

        if (!contentMatches) {
            LOGGER.debug("Blob exists but content mismatch. sizeMatch={}, md5Match={}",
                sizeMatches, md5Matches);
        }

        return new BlobStatus(true, contentMatches);
    }

    private void commitBlockList(IBlobOperations blobOps, List<String> blockIds,
                                 String sourceMd5, BlobStatus blobStatus, Path file) throws IOException {
        // Build metadata and determine options based on blob status
        Map<String, String> metadata = Map.of(METADATA_KEY_MD5, sourceMd5);
        try {
            // - If blob doesn't exist: use If-None-Match to prevent other process to overwrite
            // - If blob exists with different content: overwrite (no If-None-Match)
            boolean committed = blobOps.commitBlockList(blockIds, metadata, blobStatus.useOptimisticLocking());
            if (committed) {
                LOGGER.debug("Committed blocks. blockCount={}, md5={}, overwrite={}", blockIds.size(), sourceMd5,
                    blobStatus.exists() && !blobStatus.contentMatches());
            } else {
                LOGGER.info("Blob was created by another process during upload, skipping commit. file={}", file);
            }
        } catch (IBlobOperations.BlobCommitException e) {
            throw new IOException("Failed to commit blocks", e);
        }
    }

    private void stageBlock(IBlobOperations blobOps, String blockId, byte[] data,
                            int blockIndex) {
        blobOps.stageBlock(blockId, data);
        LOGGER.debug("Uploaded block. blockIndex={}, blockSizeBytes={}", blockIndex, data.length);
    }

    private Set<String> loadReusableBlockIds(IBlobOperations blobOps, String sourceMd5) {
        // The dash ends the 32-character hash, so the prefix matches only ids built from this
        // exact MD5.
        String expectedPrefix = sourceMd5 + "-";

        return blobOps.listUncommittedBlockIds().stream()
            .filter(blockId -> decodesWithPrefix(blockId, expectedPrefix))
            .collect(Collectors.toSet());
    }

    private boolean decodesWithPrefix(String blockId, String prefix) {
        try {
            // Ids that are not valid Base64 throw, and are then treated as foreign and never
            // reused.
            String decoded = new String(Base64.getDecoder().decode(blockId), StandardCharsets.UTF_8);
            return decoded.startsWith(prefix);
        } catch (IllegalArgumentException _) {
            return false;
        }
    }

    static String calculateMd5(Path file) throws IOException {
        try {
            // Reads the file in 8 KiB chunks through a DigestInputStream and returns 32 lowercase
            // hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[READ_BUFFER_SIZE_BYTES];
            try (InputStream is = Files.newInputStream(file);
                 DigestInputStream dis = new DigestInputStream(is, md)) {
                while (dis.read(buffer) != -1) {
                    // Reading through DigestInputStream updates MD5
                }
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 algorithm not available", e);
        }
    }

    private String encodeBlockId(String sourceMd5, int blockIndex) {
        // %06d pads the index to six digits so that all ids of one blob have equal length, as
        // Azure requires. 50,000 blocks fit well within six digits.
        String rawId = String.format("%s-%06d", sourceMd5, blockIndex);
        return Base64.getEncoder().encodeToString(rawId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private String buildStorageAccountUrl(String storageAccount) {
        // Only the account name comes from config; the scheme and domain suffix are fixed.
        return "https://" + storageAccount + ".blob.core.windows.net";
    }
}

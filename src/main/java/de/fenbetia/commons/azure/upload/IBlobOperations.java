/*
 * Defines the blob calls the resumable uploader needs, so it can run against Azure or against
 * another implementation. Results are plain values: BlobInfo for properties, strings for block ids
 * and a boolean for commit.
 */
package de.fenbetia.commons.azure.upload;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IBlobOperations {

    record BlobInfo(boolean exists, long size, Map<String, String> metadata) {
        /**
         * An absent blob reports size 0 and empty metadata, so its fields never need null checks.
         */
        public static BlobInfo notExists() {
            return new BlobInfo(false, 0, Map.of());
        }

        public static BlobInfo of(long size, Map<String, String> metadata) {
            // Null metadata becomes an empty map, so metadata().get works on every BlobInfo.
            return new BlobInfo(true, size, metadata != null ? metadata : Map.of());
        }
    }

    /**
     * Checked, so callers must handle a failed commit, while a lost conditional race comes back as
     * false instead.
     */
    class BlobCommitException extends Exception {
        public BlobCommitException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns blob info for the upload target.
     *
     * @return blob info instance
     */
    BlobInfo getInfo();

    /**
     * Opens a blob input stream for reading.
     *
     * @return input stream over the blob content
     * @throws IOException if the blob stream cannot be opened
     */
    InputStream openInputStream() throws IOException;

    /**
     * Lists uncommitted block ids for the upload target.
     *
     * @return set of uncommitted block ids
     */
    Set<String> listUncommittedBlockIds();

    /**
     * Stages a block for the blob.
     *
     * @param blockId  block id
     * @param data     block data
     */
    void stageBlock(String blockId, byte[] data);

    /**
     * Commits a block list for the blob.
     *
     * @param blockIds        block ids to commit
     * @param metadata        blob metadata to apply
     * @param useIfNoneMatch  whether to use If-None-Match conditional
     * @return true if commit succeeded, false if skipped due to conflict
     * @throws BlobCommitException if commit fails unexpectedly
     */
    boolean commitBlockList(List<String> blockIds, Map<String, String> metadata, boolean useIfNoneMatch)
        throws BlobCommitException;
}

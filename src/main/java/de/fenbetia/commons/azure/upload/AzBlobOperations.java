/*
 * Adapts one Azure blob, reached through its BlobClient and block-blob view, to IBlobOperations.
 * Each call maps storage errors its own way. Property reads and block listing fall back to an
 * absent blob or an empty set. Opening a stream turns the error into an IOException. A commit
 * reports a lost If-None-Match race as false and wraps any other failure in BlobCommitException.
 */
package de.fenbetia.commons.azure.upload;

import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockList;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzBlobOperations implements IBlobOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzBlobOperations.class);

    private final BlobClient blobClient;
    private final BlockBlobClient blockBlobClient;

    public AzBlobOperations(BlobClient blobClient) {
        this.blobClient = blobClient;
        this.blockBlobClient = blobClient.getBlockBlobClient();
    }

    @Override
    public BlobInfo getInfo() {
        try {
            BlobProperties properties = blobClient.getProperties();
            return BlobInfo.of(properties.getBlobSize(), properties.getMetadata());
        } catch (BlobStorageException e) {
            // A 404 means nothing has been committed under this name yet. Any other storage error
            // is logged and also reported as absent, so the caller goes on with a full upload and
            // a conditional commit.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return BlobInfo.notExists();
            }
            LOGGER.warn("Failed to check blob properties, treating as non-existent.", e);
            return BlobInfo.notExists();
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        try {
            return blobClient.openInputStream();
        } catch (BlobStorageException e) {
            throw new IOException("Failed to open blob stream (HTTP %d: %s)"
                .formatted(e.getStatusCode(), e.getErrorCode()), e);
        }
    }

    @Override
    public Set<String> listUncommittedBlockIds() {
        try {
            BlockList blockList = blockBlobClient.listBlocks(BlockListType.UNCOMMITTED);
            List<Block> uncommitted = blockList.getUncommittedBlocks();
            // The SDK may give null rather than an empty list when nothing is staged, so both
            // cases become an empty set.
            if (uncommitted == null || uncommitted.isEmpty()) {
                return Set.of();
            }
            return uncommitted.stream()
                .map(Block::getName)
                .collect(Collectors.toSet());
        } catch (BlobStorageException e) {
            // Listing blocks of a blob that was never committed gives 404, which is normal before
            // the first commit. Other failures only mean that no staged block gets reused.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                LOGGER.debug("No uncommitted blocks found (blob does not exist yet).");
                return Set.of();
            }
            LOGGER.warn("Failed to list uncommitted blocks.", e);
            return Set.of();
        }
    }

    @Override
    public void stageBlock(String blockId, byte[] data) {
        blockBlobClient.stageBlock(blockId, new ByteArrayInputStream(data), data.length);
    }

    @Override
    public boolean commitBlockList(List<String> blockIds, Map<String, String> metadata, boolean useIfNoneMatch) 
            throws IBlobOperations.BlobCommitException {
        // If-None-Match "*" lets the commit succeed only while no blob exists at this name.
        // Without the flag, no condition is sent and an existing blob is overwritten.
        BlobRequestConditions conditions = useIfNoneMatch ? new BlobRequestConditions().setIfNoneMatch("*") : null;
        try {
            blockBlobClient.commitBlockListWithResponse(blockIds, null, metadata, null, conditions, null, Context.NONE);
            return true;
        } catch (BlobStorageException e) {
            // A 409 counts as a lost race only when the condition was sent; an unconditional 409
            // is still thrown as a failure.
            if (e.getStatusCode() == HttpURLConnection.HTTP_CONFLICT && useIfNoneMatch) {
                LOGGER.info("Blob was created by another process during upload, skipping commit.");
                return false;
            }
            throw new IBlobOperations.BlobCommitException("Failed to commit blocks", e);
        }
    }
}

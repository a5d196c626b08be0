/*
 * Builds a fresh BlobClient for each target, addressed by endpoint, container and blob name and
 * authenticated by the target's SAS token, then wraps it in AzBlobOperations.
 */
package de.fenbetia.commons.azure.upload;

import com.azure.core.http.policy.ExponentialBackoffOptions;
import com.azure.core.http.policy.RetryOptions;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;

import jakarta.inject.Singleton;

import java.time.Duration;

@Singleton
public class AzBlobOperationsFactory implements IBlobOperationsFactory {

    /**
     * Each request is retried up to 50 times with exponential backoff from 500 ms, capped at 5 s,
     * so transient errors rarely abort a long upload.
     */
    private static final int RETRY_MAX_ATTEMPTS = 50;
    private static final Duration RETRY_BASE_DELAY = Duration.ofMillis(500);
    private static final Duration RETRY_MAX_DELAY = Duration.ofSeconds(5);

    @Override
    public IBlobOperations create(BlobTarget target) {
        BlobClient blobClient = new BlobClientBuilder()
            .endpoint(target.endpoint())
            .sasToken(target.sasToken())
            .containerName(target.container())
            .blobName(target.blobName())
            .retryOptions(new RetryOptions(new ExponentialBackoffOptions()
                .setMaxRetries(RETRY_MAX_ATTEMPTS)
                .setBaseDelay(RETRY_BASE_DELAY)
                .setMaxDelay(RETRY_MAX_DELAY)))
            .buildClient();

        return new AzBlobOperations(blobClient);
    }
}

/*
 * Maps a snake_case JSON payload to an upload target. isValid is true only when account, container
 * and token are all non-null and contain more than whitespace.
 */
package de.fenbetia.commons.azure.upload;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * Upload target configuration with SAS token.
 *
 * @param storageAccount Azure Storage account name
 * @param container      Container name
 * @param sasToken       Shared Access Signature token
 */
public record UploadTargetConfig(
    @JsonProperty("storage_account") String storageAccount,
    @JsonProperty("container_name") String container,
    @JsonProperty("sas_token") String sasToken) {

    public boolean isValid() {
        return !StringUtils.isAnyBlank(storageAccount, container, sasToken);
    }
}

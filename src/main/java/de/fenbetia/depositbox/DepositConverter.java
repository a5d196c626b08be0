/*
 * Contract for turning entities into JSON trees and back; reading checks the stored type name and
 * version.
 */
package de.fenbetia.depositbox;

import java.io.IOException;
import java.nio.file.Path;

import tools.jackson.databind.JsonNode;

public interface DepositConverter<T> {

    JsonNode write(T data);

    T read(final JsonNode data, final String typeName, final Integer version) throws InvalidMetaDataException, IOException;

    /**
     * The default ignores objectDir and delegates to the three-argument read.
     */
    default T read(final JsonNode data, final String typeName, final Integer version, final Path objectDir)
            throws InvalidMetaDataException, IOException {
        return read(data, typeName, version);
    }
}

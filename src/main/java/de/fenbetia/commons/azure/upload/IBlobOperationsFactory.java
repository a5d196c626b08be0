/*
 * Makes one IBlobOperations bound to a single blob; the uploader calls it once per file.
 */
package de.fenbetia.commons.azure.upload;

public interface IBlobOperationsFactory {

    /**
     * Creates blob operations for a target.
     *
     * @param target target configuration
     * @return blob operations implementation
     */
    IBlobOperations create(BlobTarget target);
}

/*
 * Builds the bytes of a command for a job, from its opcode and the job's payload and attributes.
 */
package de.fenbetia.dc.commons.internal;

public interface ICommandConversionPolicy {

    byte[] convert(int opcode, ICommunicationJob job);

    /**
     * @return true if the bytes are signed with a hash from the device's hash store
     */
    default boolean needsEncryptionHashes() {
        return false;
    }
}

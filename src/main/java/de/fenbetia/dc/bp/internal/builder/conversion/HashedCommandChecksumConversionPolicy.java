/*
 * A command signed with a hash key of the device: opcode, index of the key taken from the hash
 * store, payload padded with zeros, and as last byte the checksum of all bytes before plus the
 * key, modulo 256. The whole command has the given length.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.HashStore;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class HashedCommandChecksumConversionPolicy implements ICommandConversionPolicy {

    private final int length;

    public HashedCommandChecksumConversionPolicy(int length) {
        this.length = length;
    }

    @Override
    public boolean needsEncryptionHashes() {
        return true;
    }

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        HashStore hashStore = ((AbpmDeviceInformation) job.getDeviceInformation()).getHashStore();
        int index = hashStore.next();
        byte[] command = new byte[length];
        command[0] = (byte) opcode;
        command[1] = (byte) index;
        byte[] payload = payload(job);
        System.arraycopy(payload, 0, command, 2, payload.length);
        command[length - 1] = (byte) (Frames.checksum(command, 0, length - 2) + hashStore.key(index));
        return command;
    }

    /**
     * @return the bytes after the key index, none by default
     */
    protected byte[] payload(ICommunicationJob job) {
        return new byte[0];
    }
}

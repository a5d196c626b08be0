/*
 * Opcode, the payload time in six bytes and the checksum.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.time.LocalDateTime;

public class SetTimeAndDateCommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        // The payload must be a LocalDateTime, or the cast throws ClassCastException before any
        // frame is built; Frames.dateTime turns it into the six data bytes.
        return Frames.command(opcode, Frames.dateTime((LocalDateTime) job.getPayload()));
    }
}

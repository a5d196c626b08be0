/*
 * A command built by CommandBuilder. Besides the ICommand members it tells the reader how long the
 * reply is, which follow-up data is read after it and whether replies carry an extended status.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.bp.internal.builder.response.AbstractResponsePolicy;
import de.fenbetia.dc.bp.internal.reader.CompositeDataHandler;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Command implements ICommand {

    private final Operation operation;
    /**
     * -1 for data that is only read, nothing is sent.
     */
    private final int opcode;
    private final int retries;
    private final boolean silent;
    private final ICommandConversionPolicy commandConversionPolicy;
    private final IDeviceResponsePolicy responsePolicy;
    private final List<IResponseValidator> responseValidators;
    private final int readBufferSize;
    private final CompositeDataHandler dataHandler;
    private final boolean extendedCodes;

    @Override
    public byte[] getCommand(ICommunicationJob job) {
        return opcode < 0 ? new byte[0] : commandConversionPolicy.convert(opcode, job);
    }

    /**
     * @return the number of reply bytes: the read buffer size if set, else the length the response
     * policy expects (one status byte without policy), plus the extended status byte
     */
    public int getResponseLength() {
        int length = readBufferSize > 0 ? readBufferSize
                : responsePolicy instanceof AbstractResponsePolicy policy ? policy.getResponseLength() : 1;
        return extendedCodes ? length + 1 : length;
    }
}

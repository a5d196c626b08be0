/*
 * Fluent builder of a Command. Without conversion policy a command is sent as its opcode alone;
 * without expectations its reply is one status byte. Value checks compare one reply byte (at
 * position 2, the reply identifier, unless given) with a value; the checksum validation checks the
 * block of a one-block reply.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.bp.internal.builder.conversion.SimpleCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.response.validation.ConfiguredChecksumResponseValidator;
import de.fenbetia.dc.bp.internal.reader.CompositeDataHandler;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

import java.util.ArrayList;
import java.util.List;

public class CommandBuilder {

    private final Operation operation;
    /**
     * -1 means no opcode: Command.getCommand then returns an empty array, and the command only
     * reads.
     */
    private int opcode = -1;
    private int retries = 2;
    private boolean silent;
    private ICommandConversionPolicy conversionPolicy = new SimpleCommandConversionPolicy();
    /**
     * Null means the reply is a single status byte, which Command.getResponseLength counts as 1.
     */
    private IDeviceResponsePolicy responsePolicy;
    private final List<IResponseValidator> validators = new ArrayList<>();
    /**
     * 0 means unset; any positive value overrides the response policy's length in
     * Command.getResponseLength.
     */
    private int readBufferSize;
    private CompositeDataHandler dataHandler;
    private boolean extendedCodes;

    public CommandBuilder(Operation operation) {
        this.operation = operation;
    }

    public CommandBuilder command(int opcode) {
        this.opcode = opcode;
        return this;
    }

    /**
     * The reply is one status byte, ACK or NAK.
     */
    public CommandBuilder expectSuccess() {
        // Clears an earlier expect call, so whichever of expect and expectSuccess runs last
        // decides the reply.
        this.responsePolicy = null;
        return this;
    }

    public CommandBuilder expect(IDeviceResponsePolicy responsePolicy) {
        this.responsePolicy = responsePolicy;
        return this;
    }

    public CommandBuilder retries(int retries) {
        this.retries = retries;
        return this;
    }

    public CommandBuilder silent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public CommandBuilder conversionPolicy(ICommandConversionPolicy conversionPolicy) {
        this.conversionPolicy = conversionPolicy;
        return this;
    }

    public CommandBuilder withValueCheck(int value) {
        // Without index or label the check reads position 2 (Frames.ID) and names the operation in
        // its message.
        return withValueCheck(Frames.ID, value, operation.getOperation());
    }

    public CommandBuilder withValueCheck(int value, String label) {
        return withValueCheck(Frames.ID, value, label);
    }

    public CommandBuilder withValueCheck(int index, int value) {
        return withValueCheck(index, value, operation.getOperation());
    }

    public CommandBuilder withValueCheck(int index, int value, String label) {
        return withValidation((response, job) -> {
            // The reply byte is compared unsigned, so value must be 0 to 255 to ever match; a byte
            // 0x95 reads as 149, not -107. For label "X", value 0x41 and a reply byte 0x42 at 2,
            // the message is "X expected 0x41 at 2, got 0x42".
            if ((response[index] & 0xFF) != value) {
                throw new IDeviceResponsePolicy.ResponseException(
                    CommunicationException.ERROR.COMMUNICATION_INVALID_RESPONSE_DATA,
                    String.format("%s expected 0x%02X at %d, got 0x%02X", label, value, index, response[index] & 0xFF));
            }
        });
    }

    public CommandBuilder withCheckSumValidation() {
        // The positions are 2, 23 and 24; in a one-block reply Frames.block puts the identifier at
        // 2, the last data byte at 23 and the checksum at 24.
        return withValidation(new ConfiguredChecksumResponseValidator(Frames.ID, Frames.ID + Frames.DATA_LENGTH,
                                                                      Frames.ID + Frames.DATA_LENGTH + 1));
    }

    public CommandBuilder withValidation(IResponseValidator validator) {
        // Validators accumulate in call order, and adding the same check twice keeps both.
        validators.add(validator);
        return this;
    }

    public CommandBuilder readBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
        return this;
    }

    public CommandBuilder dataHandler(CompositeDataHandler dataHandler) {
        this.dataHandler = dataHandler;
        return this;
    }

    /**
     * Replies end with an extended status byte, 0 meaning success.
     */
    public CommandBuilder extendedCodes() {
        // Makes getResponseLength count one byte more; the builder has no call to turn it off
        // again.
        this.extendedCodes = true;
        return this;
    }

    public ICommand build() {
        // List.copyOf freezes the validators, so later builder calls don't change a built command;
        // it also rejects a null validator with a NullPointerException. Commands built from one
        // builder share the same policy and data handler instances.
        return new Command(operation, opcode, retries, silent, conversionPolicy, responsePolicy,
                           List.copyOf(validators), readBufferSize, dataHandler, extendedCodes);
    }
}

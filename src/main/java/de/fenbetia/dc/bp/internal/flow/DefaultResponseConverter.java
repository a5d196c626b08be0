/*
 * Turns a finished job's raw response bytes into a value through the command's response policy and
 * stores it on the job's result. It then always records the job through LoggerExtension. The value
 * is pushed into the device information through the operation's updater, if any, and published as
 * an event when the operation names a property path. CommandExecutor.postProcess calls it for a
 * job and for each of its sub-jobs.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.logging.LoggerExtension;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.util.function.BiConsumer;

public class DefaultResponseConverter {
    private LoggerFactory.ExtendedLogger logger = LoggerFactory.getLogger(getClass());
    private LoggerExtension loggerExtension = new LoggerExtension(logger);

    public DefaultResponseConverter() {
    }

    /**
     * Convert response for a read request, if there is a matching {@link de.fenbetia.dc.commons.internal.IDeviceResponsePolicy}.
     *
     * @param job Read/write request
     * @throws IDeviceResponsePolicy.ResponseException in case of invalid command response
     */
    public void convert(final ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        // The finally block records the job to file even when the policy throws. The exception
        // still skips the device-information update and the event below.
        try {
            job.getResult().setConvertedResponse(convert(job.getCommand(), job));
            logger.debug("{}@{}: Converted response:{}", job.getCommand().getOperation().getOperation(), job.getConnection().getPort().getSystemPath(), job.getResult().getConvertedResponse());
        } finally {
            loggerExtension.file(job);
        }
        final String resultPropertyPath = job.getCommand().getOperation().getDeviceInformationPropertyPath();
        final AbstractDeviceInformation deviceInformation = job.getDeviceInformation();
        Object value = job.getResult().getConvertedResponse();
        // A null value, which also happens when the command has no response policy, is replaced by
        // the job's payload.
        if (null == value) {
            // fall back to the job's payload when there is no converted response
            value = job.getPayload();
        }
        final BiConsumer<AbstractDeviceInformation, Object> updater = job.getCommand().getOperation().getDeviceInformationUpdater();
        if (updater != null) {
            updater.accept(deviceInformation, value);
        }

        if (resultPropertyPath != null) {
            // The event carries the job's measured duration along with the value and the
            // operation.
            job.getConnection().publishEvent("Unknown", resultPropertyPath, value, job.getCommand().getOperation(), job.getDurationMillis());
        }
    }

    /**
     * Convert a response of a {@link de.fenbetia.dc.commons.internal.ICommand} using the ad-hoc provided
     * {@link IDeviceResponsePolicy}, if not null.
     *
     * @param command
     * @param job
     * @return
     * @throws IDeviceResponsePolicy.ResponseException
     */
    private Object convert(final ICommand command, final ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        // With no policy, no conversion happens and null is returned, which makes the caller fall
        // back to the payload.
        if (command.getResponsePolicy() == null) {
            return null;
        }
        return command.getResponsePolicy().process(command, job.getResult().getResponseBytes(), job);
    }
}

/*
 * Runs one device command over a serial connection, with retries and connection repair. exec wraps
 * execInternal with START, ERROR and STOP job events. execInternal loops while attempts remain: if
 * the driver uses command encryption, it may first fetch hashes through a nested exec. It then
 * calls execAttempt, which prepares the connection's reader, waits the profile's gap, writes the
 * command bytes to the port and blocks on the reader's completion future. A successful result goes
 * through postProcess to DefaultResponseConverter; a timeout triggers repair, which reopens the
 * port and sends a sync command. Failures pile up on the job, and the last one decides which
 * CommunicationException is thrown.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.internal.driver.Capability;
import de.fenbetia.dc.bp.internal.driver.MobNgDriver;
import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Default exeutor type to be used for devices.
 */
public class CommandExecutor {
    // sleep gap between repair actions
    private static final int SLEEP_DURATION_MILLIS = 100;
    /**
     * One converter is shared by every job this executor runs; postProcess applies it to a job and
     * then to each of its sub-jobs.
     */
    private DefaultResponseConverter responseConverter = new DefaultResponseConverter();
    private LoggerFactory.ExtendedLogger logger = LoggerFactory.getLogger(getClass());

    /**
     * Start execution of a command. A retry and repairs etc. is initiated by this method.
     *
     * @param job
     */
    public CommunicationJob exec(final CommunicationJob job) throws CommunicationException {
        // STOP is published in finally, so listeners get it whether execInternal returns or
        // throws; ERROR comes before it only when a CommunicationException escapes.
        try {
            job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.START, job);
            execInternal(job);
        } catch (CommunicationException e) {
            job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.ERROR, job);
            throw e;
        } finally {
            job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.STOP, job);
        }
        return job;
    }

    /**
     * Execute a command.
     *
     * @param job Read/Write request
     * @throws CommunicationException if all attempts of the command failed
     * @see DefaultResponseConverter
     */
    public CommunicationJob execInternal(final CommunicationJob job) throws CommunicationException {
        // Holds only the most recent caught failure. It stays null when every attempt merely
        // returned an unsuccessful result, or only interrupts occurred, so the final throw is then
        // GENERAL_UNKNOWN_ERROR with a null cause.
        Exception lastException = null;
        // Only one thread at a time runs an attempt loop on this executor. The nested exec from
        // generateHashBlock runs on the same thread and re-enters the monitor, which Java's
        // reentrant locks allow.
        synchronized (this) {
            // The loop also ends as soon as the job is aborted, which leads straight to the STOP
            // event and the throw below.
            while (retry(job)) {
                final MobNgDriver driver = job.getConnection().getDriver();
                if (driver != null && driver.useCommandEncryption()) {
                    // This call sits outside the try, so a CommunicationException from the hash
                    // fetch leaves execInternal at once, skipping the remaining retries and the
                    // STOP publish below.
                    generateHashBlock(job);
                }
                try {
                    logger.debug("Exec attempt {} for command {}", job.getAttempts(), job.getCommand().getOperation().getOperation());
                    final CommunicationJob executedJob = execAttempt(job);
                    // An unsuccessful result is not treated as an exception: nothing is recorded
                    // in lastException and the loop simply tries again.
                    if (!executedJob.getLatestResult().isSuccessful()) {
                        continue;
                    }
                    // A ResponseException thrown during conversion lands in the generic catch
                    // below, is recorded and retried like any other failure, and keeps its own
                    // code if it is the last one.
                    postProcess(executedJob);
                    return executedJob;
                } catch (InterruptedException e) {
                    job.add(e);
                    Thread.currentThread().interrupt();
                    job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.ERROR, job);
                    break;
                } catch (TimeoutException e) {
                    // A timeout is handled separately because it is the only failure that triggers
                    // a connection repair before the next attempt.
                    lastException = handleTimeoutException(job, e);
                } catch (Exception e) {
                    if (!job.getCommand().isSilent()) {
                        logger.error(e.getMessage(), e);
                    }
                    job.add(e);
                    job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.ERROR, job);
                    lastException = e;
                }
            }
        }
        job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.STOP, job);
        // A CommunicationException is rethrown as is; a ResponseException is wrapped with its own
        // error code; anything else, including null, becomes a general unknown error.
        if (lastException instanceof CommunicationException communicationException) {
            throw communicationException;
        } else if (lastException instanceof IDeviceResponsePolicy.ResponseException responseException) {
            throw new CommunicationException(responseException.getCode(), job, lastException.getMessage(), lastException);

        } else {
            throw new CommunicationException(CommunicationException.ERROR.GENERAL_UNKNOWN_ERROR, job, "Command processing failed.", lastException);
        }
    }


    /**
     * Handle timeout exception of a command:
     * <ul>
     * <li>Log stack trace in trace level</li>
     * <li>Register timeout in command result</li>
     * <li>Repair connection of possible</li>
     * </ul>
     *
     * @param job
     * @param e
     */
    private Exception handleTimeoutException(final CommunicationJob job, final TimeoutException e) {
        // A silent command skips only the logging; the timeout is still added to the job,
        // published and followed by a repair.
        if (!job.getCommand().isSilent()) {
            logger.debug("Received timeout for operation {}", job.getCommand().getOperation().getOperation());
            logger.trace(e.getMessage(), e);
        }
        job.add(e);
        job.getConnection().publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE.ERROR, job);
        // Repair runs before the loop tries again, so the next attempt goes out on a reopened
        // port.
        repair(job);
        return e;
    }

    /**
     * If a hash circle read is necessary, prepend this command of the current command.
     * Ensure, to fetch the hash circle only once, even if commands are executed multiple times, e.g. retries.
     *
     * @param job
     */
    private void generateHashBlock(final CommunicationJob job) {
        // An empty hash store is what makes the fetch happen only once. The nested exec has its
        // own retries and events and fills the store, so later attempts and jobs skip it.
        if (job.getCommand().getCommandConversionPolicy().needsEncryptionHashes()
                && job.getDeviceInformation().getHashStore().empty()) {
            logger.debug("Fetching crypto hashes from device");
            exec(CommunicationJobFactory.create(job.getConnection().getDriver(), Capability.GENERATE_HASH, job.getContext()));

        }
    }

    /**
     * A command is retried as often as its retries allow, unless the job has been aborted.
     *
     * @param job
     * @return
     */
    private boolean retry(final CommunicationJob job) {
        // Allows the command's retries plus the first try. For example, with retries 2 an attempt
        // may start while getAttempts() is 0, 1 or 2, and the loop stops at 3.
        return job.getAttempts() < job.getCommand().getRetries() + 1 && !job.isAborted();
    }

    /**
     * Post process the result of a command. This means a conversion of the result using the ad-hoc provided
     * {@link IDeviceResponsePolicy} of a {@link de.fenbetia.dc.commons.internal.ICommand}.
     *
     * @param executedJob
     * @throws IDeviceResponsePolicy.ResponseException
     * @see DefaultResponseConverter
     */
    public void postProcess(final CommunicationJob executedJob) throws IDeviceResponsePolicy.ResponseException {
        // The parent job is converted first, then its sub-jobs in order. An exception from any of
        // them stops the rest.
        responseConverter.convert(executedJob);
        for (ICommunicationJob subJob : executedJob.getSubJobs()) {
            responseConverter.convert(subJob);
        }
    }

    /**
     * Perform an attempt of a read/write request.
     *
     * @param job Read/Write request
     * @throws TimeoutException in case of timeout of a command
     */
    public CommunicationJob execAttempt(final CommunicationJob job) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        logger.debug("{}@{}: Preparing reader", job.getCommand().getOperation().getOperation(), job.getConnection().getPort().getSystemPath());
        // The reader is prepared before any byte is written, so it is already set up for this
        // command when the response arrives.
        job.getConnection().getReader().prepare(job.getCommand(), job);
        // Waits out the inter-command gap, in milliseconds, that the timing provider gives for
        // this profile and operation.
        job.getConnection().wait4exec(Duration.ofMillis(job.getConnection().getTimingProvider().getGap(job.getDeviceProfile(), job.getCommand().getOperation())));

        final ICommand command = job.getCommand();
        final CommandExecutionContext context = job.getContext();
        // The bytes are built per job, so they can differ between jobs. They are stored on the
        // result so that DefaultResponseConverter and LoggerExtension can record what was actually
        // sent.
        final byte[] commandAsByte = command.getCommand(job);
        job.getResult().setCommand(commandAsByte);

        logger.logBlock(String.format("Writing command %s: ", command.getOperation().getOperation()), commandAsByte, job);
        job.newAttempt();
        ((ISerialPort) context.getDeviceConnection().getPort().getPhysicalPort()).getOutputStream().write(commandAsByte);
        final int timeout = job.getConnection().getTimingProvider().getTimeout(job.getDeviceProfile(), job.getCommand().getOperation());
        try {
            logger.debug("Waiting at most {} ms for response of {}.", timeout, job.getCommand().getOperation().getOperation());
            StopWatch watch = new StopWatch();
            watch.start();
            // Blocks until the reader's future completes; if it does not complete within the
            // timeout, get throws TimeoutException and no duration is added to the job.
            context.getDeviceConnection().getReader().isFinished().get(timeout, TimeUnit.MILLISECONDS);
            watch.stop();
            job.addDuration(watch.getTime());
            logger.debug("Received response for operation {} from device within {} ms.", job.getCommand().getOperation().getOperation(), watch.getTime());
            return job;
        } finally {
            logger.debug("{}@{}: Reader finished", job.getCommand().getOperation().getOperation(), job.getConnection().getPort().getSystemPath());
            // Activity is tracked on every exit path, including a timeout or a failed read.
            context.getDeviceConnection().trackActivity();
        }
    }

    /**
     * Try to establish connection if not working anymore.
     */
    private void repair(final CommunicationJob job) {
        try {
            // The repair closes the port, pauses, reopens it, pauses again, then sends a sync
            // command.
            if (repairAble(job)) {
                logger.info("Try to repair connection. Closing connection and wait {} ms", SLEEP_DURATION_MILLIS);
                ((ISerialPort) job.getConnection().getPort().getPhysicalPort()).closePort();
                TimeUnit.MILLISECONDS.sleep(SLEEP_DURATION_MILLIS);
                logger.info("Opening connection and wait {} ms", SLEEP_DURATION_MILLIS);
                ((ISerialPort) job.getConnection().getPort().getPhysicalPort()).openPort();
                TimeUnit.MILLISECONDS.sleep(SLEEP_DURATION_MILLIS);
                job.getConnection().trackActivity();
                // The sync goes through execAttempt directly, not exec, so it gets no retries, no
                // job events and no response conversion. Its failures end up in the catch blocks
                // below.
                execAttempt(CommunicationJobFactory.create(job.getConnection().getDriver(), Capability.SYNC, job.getContext()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.info("Repairing connection was interrupted.");
        } catch (Exception e) {
            logger.info("Failed to repair connection.");
            logger.debug(e.getMessage(), e);
        }
    }

    /**
     * Check, whether a command execution is able to repair.
     * Not true, if
     * <ul>
     * <li>Connection is not detected</li>
     * <li>command is a sync command ({@link Capability#SYNC} or {@link Capability#SYNC_SILENT}).</li>
     * </ul>
     *
     * @param job
     * @return
     */
    private boolean repairAble(final CommunicationJob job) {
        // A null driver is taken to mean the device was never detected, so there is nothing to
        // resynchronise with.
        if (job.getConnection().getDriver() == null) {
            logger.debug("Device not detected. Repair of connection {} not possible.", job.getConnection().getPort().getSystemPath());
            return false;
        }

        // Excluding sync commands keeps a timed-out sync from starting a repair that would send
        // yet another sync.
        if (job.getCommand().getOperation() == Capability.SYNC || job.getCommand().getOperation() == Capability.SYNC_SILENT) {
            logger.debug("Sync commands cannot be repaired.");
            return false;
        }
        return true;
    }
}

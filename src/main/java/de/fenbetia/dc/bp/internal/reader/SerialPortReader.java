/*
 * Collects the reply of the prepared command from the received bytes. A reply is complete when the
 * expected number of bytes arrived (the job's expected result size, else the command's reply
 * length) or when its first byte is a NAK. The reply is accepted unless it is a NAK. If the command
 * has follow-up data that the reply announces, each follow-up is then read into a sub job; a
 * follow-up with extended status is accepted when its status is 0. Bytes arriving while no command
 * waits are dropped.
 */
package de.fenbetia.dc.bp.internal.reader;

import de.fenbetia.dc.bp.internal.builder.Command;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.bp.internal.flow.CommunicationJob;
import de.fenbetia.dc.commons.internal.CommunicationResult;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.ISerialPortReader;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SerialPortReader implements ISerialPortReader {

    private final LoggerFactory.ExtendedLogger logger = LoggerFactory.getLogger(getClass());
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private CommunicationJob job;
    private CommunicationJob current;
    private final Deque<ICommand> followUps = new ArrayDeque<>();
    private int expected;
    private CompletableFuture<Void> finished = CompletableFuture.completedFuture(null);

    @Override
    public synchronized void prepare(ICommand command, ICommunicationJob job) {
        this.job = (CommunicationJob) job;
        this.job.reset();
        current = this.job;
        CompositeDataHandler handler = ((Command) command).getDataHandler();
        followUps.clear();
        followUps.addAll(handler == null ? List.of() : handler.getCommands());
        expected = this.job.getExpectedResultSize() > 0 ? this.job.getExpectedResultSize()
                : ((Command) command).getResponseLength();
        buffer.reset();
        finished = new CompletableFuture<>();
    }

    @Override
    public synchronized Future<?> isFinished() {
        return finished;
    }

    @Override
    public synchronized void received(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (finished.isDone()) {
                logger.debug("Dropped {} unexpected bytes.", data.length - i);
                return;
            }
            buffer.write(data[i]);
            if (buffer.size() >= expected || current == job && buffer.size() == 1 && (data[i] & 0xFF) == Frames.NAK) {
                complete();
            }
        }
    }

    private void complete() {
        byte[] reply = buffer.toByteArray();
        buffer.reset();
        Command command = (Command) current.getCommand();
        CommunicationResult result = current.getResult();
        result.setResponseBytes(reply);
        if (current == job) {
            result.setSuccessful((reply[0] & 0xFF) != Frames.NAK);
            if (!result.isSuccessful() || command.getDataHandler() != null && !command.getDataHandler().accepts(reply, job)) {
                followUps.clear();
            }
        } else {
            result.setSuccessful(!command.isExtendedCodes() || reply[reply.length - 1] == 0);
        }
        ICommand next = followUps.poll();
        if (next == null) {
            finished.complete(null);
        } else {
            current = job.addSubJob(next);
            expected = ((Command) next).getResponseLength();
        }
    }
}

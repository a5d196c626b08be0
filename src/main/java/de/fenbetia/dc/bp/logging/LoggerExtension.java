/*
 * Records communication jobs as pretty-printed JSON files in one directory shared by the whole
 * process, and formats byte blocks for debug logging. Recording is off until logOperationsToPath
 * sets a directory. Each sub-job is written first, and its file name goes into the parent's record
 * as a follow-up.
 */
package de.fenbetia.dc.bp.logging;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.domain.RecordedCommand;
import de.fenbetia.dc.commons.tools.HexTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import tools.jackson.databind.ObjectMapper;

/**
 * Logs byte blocks and filing of communication jobs.
 *
 */
public class LoggerExtension {

    /**
     * Static, so one directory serves every instance; null turns recording off.
     */
    private static Path recorderPath;
    private Logger logger;

    /**
     * Create an extended logger. Consider using {@link de.fenbetia.dc.commons.tools.LoggerFactory.ExtendedLogger} instead.
     *
     * @param logger
     */
    public LoggerExtension(final Logger logger) {
        this.logger = logger;
    }

    public static void logOperationsToPath(Path path) {
        LoggerExtension.recorderPath = path;
    }

    /**
     * File communication job.
     *
     * @param job
     */
    public void file(final ICommunicationJob<IEMMobDeviceConnection, AbpmDeviceProfile> job) {

        // With no directory set, filing does nothing and cannot fail.
        if (LoggerExtension.recorderPath == null) {
            return;
        }
        try {
            // Stream lambdas cannot throw checked exceptions, so an IOException is wrapped. The
            // first failing sub-job stops the stream and the parent record is never written.
            final List<String> followUps = job.getSubJobs().stream().map(sj -> {
                try {
                    return writeCommandToFile(sj);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }).collect(Collectors.toList());
            writeCommandToFile(job, followUps.toArray(new String[followUps.size()]));
        } catch (IOException e) {
            throw new RuntimeException(
                    e);
        }
    }

    private String writeCommandToFile(final ICommunicationJob<IEMMobDeviceConnection, AbpmDeviceProfile> job, String... followUps) throws IOException {
        final RecordedCommand recordedCommand = new RecordedCommand(
                job.getCommand().getOperation().getOperation(),
                HexTools.toIntArray(job.getResult().getCommand()),
                HexTools.toIntArray(job.getResult().getResponseBytes())
        );
        recordedCommand.setFollowUpRecords(followUps);
        // Stores one less than the hash store's current index, read from the connection's device
        // information.
        recordedCommand.setHashIndex(job.getConnection().getDeviceInformation().getHashStore().getCurrentHashIndex() - 1);
        recordedCommand.setCommandAsHex(HexTools.intArrayAsHex(recordedCommand.getCommandAsArray()));

        final String asJson = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(recordedCommand);

        final String fileName = FilenameDecorator.get().getFilename(job);
        // Files.write with no options creates the file or truncates an existing one, so a repeated
        // file name overwrites the earlier record.
        Files.write(Paths.get(recorderPath.toString(), fileName), asJson.getBytes());
        return fileName;
    }

    /**
     * Log a byte block in debug level. Appends the message in front.
     *
     * @param message Message to be logged in front of the byte block, followed by each byte
     *                as an unsigned decimal value separated by spaces
     * @param block   Byte block
     */
    public String logBlock(final String message, final byte[] block) {
        final StringBuilder builder = new StringBuilder(message);
        for (int i = 0; i < block.length; i++) {
            // Masking with 0xFF prints each byte as unsigned. For example, message "Cmd" with
            // bytes 0x01 and 0xF0 gives "Cmd 1 240".
            builder.append(" ").append(block[i] & 0xFF);
        }
        // The text is always built and returned; only the logging depends on debug being enabled.
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(builder.toString());
        }
        return builder.toString();
    }
}

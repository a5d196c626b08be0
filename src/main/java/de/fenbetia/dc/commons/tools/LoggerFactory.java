/*
 * Hands out slf4j loggers wrapped as ExtendedLogger, which adds logging of byte blocks.
 */
package de.fenbetia.dc.commons.tools;

import de.fenbetia.dc.commons.internal.ICommunicationJob;

import org.slf4j.Logger;

import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static ExtendedLogger getLogger(Class<?> type) {
        return new ExtendedLogger(org.slf4j.LoggerFactory.getLogger(type));
    }

    public static ExtendedLogger getLogger(String name) {
        return new ExtendedLogger(org.slf4j.LoggerFactory.getLogger(name));
    }

    @RequiredArgsConstructor
    public static class ExtendedLogger implements Logger {

        @Delegate(types = Logger.class)
        private final Logger logger;

        /**
         * Logs at debug level the message, the port of the job and the block as hex.
         */
        public void logBlock(String message, byte[] block, ICommunicationJob job) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}@{}: {}", message, job.getConnection().getPort().getSystemPath(),
                             HexTools.intArrayAsHex(HexTools.toIntArray(block)));
            }
        }
    }
}

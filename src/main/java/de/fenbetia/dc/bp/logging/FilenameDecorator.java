/*
 * Names the files of recorded command exchanges: time, a running number and the operation.
 */
package de.fenbetia.dc.bp.logging;

import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One shared instance hands out every name from a single atomic counter, so exchanges recorded in
 * the same second still get distinct names.
 */
public final class FilenameDecorator {

    private static final FilenameDecorator INSTANCE = new FilenameDecorator();
    private final AtomicLong counter = new AtomicLong();

    private FilenameDecorator() {
    }

    public static FilenameDecorator get() {
        return INSTANCE;
    }

    public String getFilename(ICommunicationJob job) {
        // The time is local and exact to the second. The first call is numbered 1, and the third
        // puts _000003_ before the operation name.
        return String.format("%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS_%2$06d_%3$s.json", LocalDateTime.now(),
                             counter.incrementAndGet(), job.getCommand().getOperation().getOperation());
    }
}

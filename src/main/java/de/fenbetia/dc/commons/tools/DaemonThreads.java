/*
 * Thread factory for named daemon threads.
 */
package de.fenbetia.dc.commons.tools;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaemonThreads {

    private DaemonThreads() {
    }

    /**
     * Threads are named prefix-1, prefix-2 and so on.
     */
    public static ThreadFactory factory(String prefix) {
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }
}

/*
 * Tracks each job id as absent, TIMER_PENDING or DOWNLOADING in a concurrent map, so that
 * concurrent callers get at most one pending timer and one running download per job. Calling
 * finish returns the job to absent.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import io.avaje.inject.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HxhReportDownloadRegistry {

    private enum DownloadState {
        TIMER_PENDING,
        DOWNLOADING
    }

    private final Map<String, DownloadState> statesByJobId = new ConcurrentHashMap<>();

    public boolean tryStartTimer(String jobId) {
        // Fails whenever the job already has any state, including DOWNLOADING.
        return statesByJobId.putIfAbsent(jobId, DownloadState.TIMER_PENDING) == null;
    }

    /**
     * Succeeds from absent or TIMER_PENDING. If the job is already DOWNLOADING it returns false
     * and the state stays the same.
     */
    public boolean tryStartDownload(String jobId) {
        DownloadState previous = statesByJobId.put(jobId, DownloadState.DOWNLOADING);
        return previous != DownloadState.DOWNLOADING;
    }

    public void finish(String jobId) {
        statesByJobId.remove(jobId);
    }

    public void clearForTests() {
        statesByJobId.clear();
    }
}

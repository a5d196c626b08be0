/*
 * Filters manual export requests for one integration dialect and then pairs admitted ones with the
 * job kept in the job state. Callers pass the same triple of request, configuration and job state
 * first to admits and, only when that returns true, to admitted, which relies on the stored job
 * being found.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which manual export requests are handled by the exporter of a given dialect, and hands
 * admitted requests on together with the stored job state.
 */
public final class ManualExportGate {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManualExportGate.class);

    private ManualExportGate() {
    }

    /**
     * An admitted request, carrying the stored job state.
     *
     * @param action the untouched request.
     * @param config the current configuration.
     * @param job the stored job.
     */
    public record Admitted<A extends EntityAwareAction<Job>>(A action, ClientConfiguration config, Job job) {
    }

    /**
     * Whether a request is handled by the exporter of the given dialect. The requested job must come
     * from or be on that integration; the stored job must exist, the mode must be active, and the
     * stored job must be on the integration and manually exportable. Rejections are logged.
     *
     * @param actionWithState the request with the current configuration and job state.
     * @param mode the dialect to check for.
     * @return true when the request is admitted.
     */
    public static <A extends EntityAwareAction<Job>> boolean admits(Triple<A, ClientConfiguration, JobState> actionWithState, IntegrationMode mode) {
        var requested = actionWithState.getLeft().getEntity();
        // This first check uses the job from the request itself, before any store lookup, and
        // rejects silently without a log line.
        if (!requested.isFrom(mode) && !requested.isOnIntegration(mode)) {
            return false;
        }
        var config = actionWithState.getMiddle();
        var stored = actionWithState.getRight().find(requested);
        // Falls back to the requested job only so the rejection log has something to describe; a
        // missing stored job still rejects.
        var job = stored.orElse(requested);
        // The checks and the log use the stored job where one exists.
        if (stored.isPresent() && config.isIntegrationActive(mode) && job.isOnIntegration(mode) && job.isManuallyExportable()) {
            // Reached only when the job is in the store, the dialect is active, and the stored job
            // is on that integration and manually exportable.
            return true;
        }
        // Logs the values of the stored or fallback job; a job without integration cargo shows its
        // integration stage as none.
        LOGGER.info("Manual {} export rejected for job {} (stage={}, integrationStage={}, jobSource={}, active={}, inStore={})",
                mode, job.getId(), job.getStage(), Optional.ofNullable(job.getIntegration()).map(i -> i.getStage().name()).orElse("none"), job.getJobSource(), config.isIntegrationActive(mode), stored.isPresent());
        return false;
    }

    /**
     * Pairs an admitted request with the stored job. Only called behind {@link #admits} of the same
     * triple; throws when the job is not in the store.
     *
     * @param actionWithState the admitted request.
     * @return the request with configuration and stored job.
     */
    public static <A extends EntityAwareAction<Job>> Admitted<A> admitted(Triple<A, ClientConfiguration, JobState> actionWithState) {
        var action = actionWithState.getLeft();
        // orElseThrow throws NoSuchElementException when the job is not in the store, so this must
        // follow a successful admits.
        var job = actionWithState.getRight().find(action.getEntity()).orElseThrow();
        return new Admitted<>(action, actionWithState.getMiddle(), job);
    }

}

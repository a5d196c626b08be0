/*
 * Handles validation requests by looking up the job in the latest job state. A job with an HxH
 * analysis first has its web viewer switched to read-only through the HxH API; if that fails the
 * validation fails. Then the URL of the ready report is fetched and passed on with the success, so
 * the job keeps its local report only while the server still offers one. A job without such an
 * analysis is validated at once. The API calls run on the io scheduler.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.report.ReportStatusResponse;
import de.fenbetia.desktopclient.core.hxhapi.webviewer.WebViewerConfigResponse;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobValidateAction;
import de.fenbetia.desktopclient.job.actions.JobValidateFailureAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobValidateEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobValidateEffects.class);

    private final HxhApiClient hxhApiClient;

    public JobValidateEffects(Store store, HxhApiClient hxhApiClient) {
        super(store);
        this.hxhApiClient = hxhApiClient;
    }

    @Override
    @PostConstruct
    public void setup() {
        Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

        createEffect("Execute validation",
                () -> actions$
                        .ofType(JobValidateAction.class)
                        .withLatestFrom(jobState$, hxhState$, Triple::of)
                        .observeOn(Schedulers.io())
                        .map(d -> executeValidation(d.getLeft(), d.getMiddle(), d.getRight())));
    }

    private Action executeValidation(JobValidateAction action, JobState jobState, HxhState hxhState) {
        Job job = jobState.find(action.getEntity()).orElse(null);
        if (job == null) {
            LOGGER.warn("Cannot validate job {}: not in state", action.getEntity().getId());
            return new JobValidateFailureAction(action.getEntity()).followingOn(action);
        }
        if (!JobGuards.hasHxhAnalysis(job)) {
            return new JobValidateSuccessAction(job, null).followingOn(action);
        }
        LOGGER.info("Set Webviewer to readonly for job {} (validation)", job.getId());
        boolean ok = hxhApiClient.setWebViewerConfig(job.getId(), WebViewerConfigResponse.STATE_READONLY,
                hxhState.getCredentials(), hxhState.getSettings().requestTimeout());
        if (!ok) {
            return new JobValidateFailureAction(job).followingOn(action);
        }
        return new JobValidateSuccessAction(job, readyReportUrl(job, hxhState)).followingOn(action);
    }

    /** Null when no report is ready or the status cannot be fetched. */
    private String readyReportUrl(Job job, HxhState hxhState) {
        try {
            return hxhApiClient.getReportStatus(job.getId(), hxhState.getCredentials(), hxhState.getSettings().requestTimeout())
                    .filter(ReportStatusResponse::isReportReady)
                    .map(ReportStatusResponse::reportUrl)
                    .orElse(null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.warn("Could not fetch report status of job {}", job.getId(), e);
        }
        return null;
    }
}

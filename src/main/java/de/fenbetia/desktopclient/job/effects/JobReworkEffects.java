/*
 * Handles rework requests by looking up the job in the latest job state. A job with an HxH
 * analysis first has its web viewer switched to editable through the HxH API, and success or
 * failure follows the call's boolean result. A job without such an analysis succeeds at once. The
 * API call runs on the io scheduler.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobReworkAction;
import de.fenbetia.desktopclient.job.actions.JobReworkFailureAction;
import de.fenbetia.desktopclient.job.actions.JobReworkSuccessAction;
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
public class JobReworkEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobReworkEffects.class);

    private final HxhApiClient hxhApiClient;

    public JobReworkEffects(Store store, HxhApiClient hxhApiClient) {
        super(store);
        this.hxhApiClient = hxhApiClient;
    }

    @Override
    @PostConstruct
    public void setup() {
        // Both state streams are selected once in setup and sampled by withLatestFrom, so a rework
        // action arriving before both have emitted is dropped.
        Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

        createEffect("Execute rework",
                () -> actions$
                        .ofType(JobReworkAction.class)
                        .withLatestFrom(jobState$, hxhState$, Triple::of)
                        .observeOn(Schedulers.io())
                        .flatMap(d -> executeRework(d.getLeft(), d.getMiddle(), d.getRight())));
    }

    private Observable<Action> executeRework(JobReworkAction action, JobState jobState, HxhState hxhState) {
        // The action's entity must be present in the job state; orElseThrow throws otherwise.
        Job job = jobState.find(action.getEntity()).orElseThrow();
        // Without an HxH analysis, no web viewer needs unlocking, so the action succeeds with no
        // API call.
        if (!JobGuards.hasHxhAnalysis(job)) {
            return Observable.just(new JobReworkSuccessAction(job).followingOn(action));
        }
        LOGGER.info("Set Webviewer to editable for job {} (rework)", job.getId());
        // The credentials and request timeout come from the latest HxH state, and a false result
        // produces JobReworkFailureAction.
        boolean ok = hxhApiClient.setWebViewerConfig(
                job.getId(), "editable",
                hxhState.getCredentials(), hxhState.getSettings().requestTimeout());
        if (ok) {
            return Observable.just(new JobReworkSuccessAction(job).followingOn(action));
        } else {
            return Observable.just(new JobReworkFailureAction(job).followingOn(action));
        }
    }
}

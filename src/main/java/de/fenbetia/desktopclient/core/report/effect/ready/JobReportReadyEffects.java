/*
 * Announces that a job's report is available by turning each report decoration success and each
 * report creation success into a JobReportReadyAction. Both source streams are merged and paired
 * with the latest job state. The job is then looked up there by the entity's id, so the new action
 * carries the current job rather than the copy held by the triggering action. When no job with
 * that id exists, nothing is emitted.
 */
package de.fenbetia.desktopclient.core.report.effect.ready;

import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.apache.commons.lang3.tuple.Pair;

@Component
public class JobReportReadyEffects extends EffectCreator {

    public JobReportReadyEffects(final Store store) {
        super(store);
    }

    @Override
    @PostConstruct
    public void setup() {
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
        createEffect("Announce job report ready", () -> Observable.merge(
                        actions$.ofType(HxhReportDecorateSuccessAction.class),
                        actions$.ofType(JobReportCreateSuccessAction.class))
                .withLatestFrom(jobState$, Pair::of)
                .flatMap(pair -> pair.getRight().find(pair.getLeft().getEntity().getId())
                        .map(job -> Observable.just(new JobReportReadyAction(job).followingOn(pair.getLeft())))
                        .orElseGet(Observable::empty)));
    }

}

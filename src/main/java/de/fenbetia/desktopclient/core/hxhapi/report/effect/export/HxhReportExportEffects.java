/*
 * Registers one effect that turns each HxhReportDecorateSuccessAction into a JobReportExportAction
 * when the decorated job is ready. Each incoming action is paired with the latest JobState from
 * the store, and the job is looked up by the action's entity. The effect then emits either an
 * export action chained with followingOn, or nothing. setup runs as a post-construct hook, so the
 * effect exists once the bean is built.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.export;

import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.core.report.effect.export.JobReportExportAction;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.apache.commons.lang3.tuple.Pair;

@Component
public class HxhReportExportEffects extends EffectCreator {

    public HxhReportExportEffects(Store store) {
        super(store);
    }

    @PostConstruct
    @Override
    public void setup() {
        // withLatestFrom only pairs actions that arrive after this selection has emitted at least
        // once. Decorate successes that come earlier are dropped.
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

        createEffect("Export decorated PDF from completed job",
                () -> actions$.ofType(HxhReportDecorateSuccessAction.class)
                        .withLatestFrom(jobState$, Pair::of)
                        .flatMap(data -> {
                            HxhReportDecorateSuccessAction action = data.getLeft();
                            // orElseThrow raises NoSuchElementException when the job is missing
                            // from state, and that error propagates out of this stream.
                            Job job = (Job) data.getRight().find(action.getEntity()).orElseThrow();
                            // Exports only when a report blob exists and the stage is
                            // RESULT_PROCEESSING or COMPLETED. For example, a COMPLETED job with a
                            // null report blob reference yields Observable.empty().
                            if(job.getReportBlobFileReference() != null &&
                                    (job.getStage() == JobStage.RESULT_PROCEESSING
                                            || job.getStage() == JobStage.COMPLETED)) {
                                return Observable.just(new JobReportExportAction(job).followingOn(action));
                            } else {
                                return Observable.empty();
                            }
                        })
        );
    }
}

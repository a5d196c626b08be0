/*
 * Periodically purges old jobs once job storage has been initialized. The first effect waits for
 * the first successful deposit-box initialization. It then dispatches a numbered cleanup action at
 * once and again every 24 hours. The second effect answers each cleanup action by checking every
 * job in the latest job state. It emits one delete action for each job that shouldBeDeleted
 * accepts.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobDeleteAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobScheduledCleanupAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobCleanupEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobCleanupEffects.class);

    public JobCleanupEffects(Store store){
        super(store);
    }

    @Override
    @PostConstruct
    public void setup(){
        createEffect("DepositBoxInitializeSuccessAction -> Delete old Jobs and do it again every 24h", () -> {
           return actions$
                   .ofType(JobDepositBoxInitializeSuccessAction.class)
                   .take(1)
                   .flatMap(action -> {
                       return Observable
                               .interval(0, 24L, TimeUnit.HOURS)
                               .map(tick -> new JobScheduledCleanupAction(tick))
                               .doOnNext(store::dispatch)
                               .subscribeOn(Schedulers.io());
                   })
                   .flatMap(ignored -> Observable.empty());
                });

        createEffect("Cleanup Jobs on ScheduledCleanupAction", () -> {
            final Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

            return actions$.ofType(JobScheduledCleanupAction.class)
                    .withLatestFrom(jobState$, Pair::of)
                    .flatMap(data -> {
                        final JobScheduledCleanupAction action = data.getLeft();
                        final JobState state = data.getRight();
                        // The logged count is the tick plus one, so the immediate first run logs
                        // 1.
                        LOGGER.debug("Deleting old Jobs called {} times", action.getExecutionCount() + 1);
                        List<Job> toDelete = new ArrayList<>();

                        for(Job job : state.getEntities()){
                            if(shouldBeDeleted(job)){
                                LOGGER.info("Delete old job {}", job.getId());
                                toDelete.add(job);
                            }
                        }

                        return Observable.fromIterable(toDelete.stream().map(JobDeleteAction::new).toList());
                    });
        });
    }

    /**
     * Only hidden or completed jobs are candidates. Their age is measured from the last stage
     * change, not from creation.
     */
    public boolean shouldBeDeleted(Job job){
        boolean shouldBeDeleted = false;

        if(job.isHidden() || job.getStage() == JobStage.COMPLETED){
            shouldBeDeleted = isTooOld(job.getJobStageChangedAt());
        }

        return shouldBeDeleted;
    }

    private boolean isTooOld(Instant jobDate){
        final long diffInMillis = Instant.now().toEpochMilli() - jobDate.toEpochMilli();
        final long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMillis);
        // Days are truncated, so a job changed 30 days and 23 hours ago is kept. Deletion starts
        // once 31 full days have passed.
        return diffInDays > 30;
    }
}

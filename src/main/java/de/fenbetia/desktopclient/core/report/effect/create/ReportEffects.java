/*
 * Reacts to report-create actions by rebuilding a job's report on the IO scheduler and dispatching
 * a success or failure action. Each action is paired with the latest job state, and the job is
 * looked up in that state. ECG jobs are refused, while other jobs go through ReportService's
 * create-and-store path. Every resulting action is marked as following the action that triggered
 * it.
 */
package de.fenbetia.desktopclient.core.report.effect.create;

import de.fenbetia.desktopclient.core.report.ReportDocument;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobReportCreateAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateFailureAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ReportEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportEffects.class);

    private final ReportService reportService;

    public ReportEffects(Store store, ReportService reportService) {
        super(store);
        this.reportService = reportService;
    }

    @Override
    @PostConstruct
    public void setup() {
        // Used only through withLatestFrom, which drops any create action that arrives before this
        // state stream has emitted once.
        final Observable<JobState> jobState$ = this.store.select(JobSelectors.selectState);
        this.createEffect("Create Report",
                () -> this.actions$.ofType(JobReportCreateAction.class)
                        .withLatestFrom(jobState$, Pair::of)
                        .observeOn(Schedulers.io())
                        .map(data -> {
                                    JobReportCreateAction action = data.getLeft();
                                    JobState jobState = data.getRight();
                                    // Throws NoSuchElementException when the job is not in the
                                    // state; this happens outside the try below, so it is not
                                    // turned into a failure action and reaches the effect stream
                                    // as an error.
                                    Job job = jobState.find(action.getEntity()).orElseThrow();

                                    // ECG jobs get a failure action straight away, without calling
                                    // the report service.
                                    if (job.getType() == JobType.ECG) {
                                        LOGGER.debug("ECG Report cannot be recreated.");
                                        return new JobReportCreateFailureAction(job).followingOn(action);
                                    }

                                    // Every exception from creating or storing the report is
                                    // logged and mapped to a failure action carrying the job.
                                    try {
                                        ReportDocument report = reportService.createAndStoreReport(job);
                                        return new JobReportCreateSuccessAction(job, report.getBlobFileReference()).followingOn(action);
                                    } catch (Exception e) {
                                        LOGGER.error("Error while creating ABPM report", e);
                                        return new JobReportCreateFailureAction(job).followingOn(action);
                                    }
                                }
                        )
        );
    }
}

/*
 * Copies a job's stored report file into the folder configured as the report export path, using
 * two chained effects. A validation success for a job whose report is ready becomes a
 * JobReportExportAction. That action is handled on the IO scheduler: the folder is checked, the
 * job is looked up again and the report blob is copied into the folder. Both effects read the job
 * and the configuration from the latest store state, not from the actions. An unusable folder or a
 * failed copy is reported as a ReportExportPathNotAccessibleAction; every other outcome emits
 * nothing.
 */
package de.fenbetia.desktopclient.core.report.effect.export;

import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis;
import de.fenbetia.desktopclient.core.report.effect.create.ReportExportPathNotAccessibleAction;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ReportExportEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportExportEffects.class);

    private final JobRepository jobRepository;
    private final FileUtils fileUtils;

    public ReportExportEffects(final Store store, final JobRepository jobRepository, final FileUtils fileUtils) {
        super(store);
        this.jobRepository = jobRepository;
        this.fileUtils = fileUtils;
    }

    @Override
    @PostConstruct
    public void setup() {
        // withLatestFrom drops any action that arrives before these state streams have emitted at
        // least once.
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
        Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);
        createEffect("Export report on validation", () -> actions$.ofType(JobValidateSuccessAction.class)
                .withLatestFrom(jobState$, Pair::of)
                .flatMap(pair -> {
                    JobValidateSuccessAction action = pair.getLeft();
                    // The job is taken from the latest job state rather than from the action, so
                    // the readiness check sees the current report reference and analysis stage.
                    return pair.getRight().find(action.getEntity())
                            .filter(ReportExportEffects::isReportReady)
                            .map(job -> Observable.just(new JobReportExportAction(job).followingOn(action)))
                            .orElseGet(() -> {
                                LOGGER.info("Job {} is not ready for pdf export.", action.getEntity().getId());
                                return Observable.empty();
                            });
                }));

        createEffect("Export report", () -> actions$.ofType(JobReportExportAction.class)
                .withLatestFrom(clientConfig$, jobState$, Triple::of)
                .observeOn(Schedulers.io())
                .flatMap(data -> {
                    JobReportExportAction action = data.getLeft();
                    String reportExportPath = data.getMiddle().getReportExportPath();
                    // A null or empty export path means export is off, so nothing is emitted and
                    // no error is raised.
                    if (StringUtils.isEmpty(reportExportPath)) {
                        return Observable.empty();
                    }
                    Path reportFolder = Path.of(reportExportPath);
                    // A path that does not exist or is not a directory yields a
                    // path-not-accessible action, and no copy is attempted.
                    if (!Files.isDirectory(reportFolder)) {
                        return Observable.just(new ReportExportPathNotAccessibleAction().followingOn(action));
                    }
                    return data.getRight().find(action.getEntity())
                            .map(job -> export(action, job, reportFolder))
                            .orElseGet(Observable::empty);
                }));
    }

    /**
     * Returns no action on success or when the job has no stored blob, and a path-not-accessible
     * action when the copy throws IOException.
     */
    private Observable<Action> export(final JobReportExportAction action, final Job job, final Path reportFolder) {
        Path reportBlobPath = jobRepository.getReportBlobPath(job);
        if (reportBlobPath == null) {
            LOGGER.warn("No report to export for job {}", job.getId());
            return Observable.empty();
        }

        // The target name is derived from the blob name of the job's report reference and is
        // resolved against reportFolder.
        String exportFileName = fileUtils.findUniqueFilename(reportFolder, job.getReportBlobFileReference().getBlobName());
        try {
            fileUtils.copyAtomically(reportBlobPath, reportFolder.resolve(exportFileName));
            LOGGER.info("Exported report for job {}. path={}", job.getId(), reportFolder);
            return Observable.empty();
        } catch (IOException e) {
            LOGGER.warn("Failed to export report for job {}", job.getId(), e);
            return Observable.just(new ReportExportPathNotAccessibleAction().followingOn(action));
        }
    }

    /**
     * A report counts as ready only when the job has a report blob reference and its HxH AI
     * analysis stage is not WAITING_FOR_REPORT.
     */
    private static boolean isReportReady(final Job job) {
        boolean reportInProgress = HxhAiAnalysis.HxhStage.WAITING_FOR_REPORT == job.getHxhAiAnalysis().getStage();
        return job.getReportBlobFileReference() != null && !reportInProgress;
    }

}

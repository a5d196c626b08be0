/*
 * Prepares a job's report PDF for the viewer when a ReportPrepareViewerAction arrives. On the IO
 * scheduler it pairs the action with the latest job and HxH state and gets the PDF bytes from one
 * of three sources: the stored report blob, a newly created ABPM report, or a decorated downloaded
 * ECG report. The bytes are registered with the static content interceptor under a URL-encoded
 * file name, and the resulting URL is sent in a ReportPrepareViewerSuccessAction. ECG jobs
 * awaiting validation first query the HxH report status and may be answered with a delete action
 * plus a failure action instead. Any exception yields a failure action.
 */
package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.report.ReportStatusResponse;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.delete.HxhReportDeleteAction;
import de.fenbetia.desktopclient.core.report.ReportDocument;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.core.report.effect.export.JobReportExportAction;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.ui.interceptor.StaticContentInterceptor;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ReportShowEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportShowEffects.class);

    /**
     * Receives the PDF bytes keyed by the encoded file name; the viewer URL built by
     * createURLToPDF ends in that same key.
     */
    private final StaticContentInterceptor staticContentInterceptor;
    private final ReportService reportService;
    private final JobRepository jobRepository;
    private final EcgReportDecorator ecgReportDecorator;
    private final HxhApiClient hxhApiClient;

    public ReportShowEffects(final Store store,
                             final StaticContentInterceptor staticContentInterceptor,
                             final ReportService reportService,
                             final JobRepository jobRepository,
                             final EcgReportDecorator ecgReportDecorator,
                             final HxhApiClient hxhApiClient
    ) {
        super(store);
        this.staticContentInterceptor = staticContentInterceptor;
        this.reportService = reportService;
        this.jobRepository = jobRepository;
        this.ecgReportDecorator = ecgReportDecorator;
        this.hxhApiClient = hxhApiClient;
    }

    @Override
    @PostConstruct
    public void setup() {
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
        Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);

        createEffect("Prepare report for viewer", () ->
                actions$.ofType(ReportPrepareViewerAction.class)
                        .observeOn(Schedulers.io())
                        .withLatestFrom(jobState$, hxhState$, ReportPrepareViewerData::new)
                        .flatMap(data -> {
                            ReportPrepareViewerAction action = data.action();
                            JobState jobState = data.jobState();
                            // The job with the given id must be present in the latest job state;
                            // otherwise orElseThrow throws NoSuchElementException, and it does so
                            // outside the try block below.
                            Job job = jobState.find(action.jobId).orElseThrow();

                            // The file name defaults to the stored blob's name and stays null when
                            // the job has no report reference; only the ABPM branch replaces it.
                            String fileName = job.getReportBlobFileReference() != null ? job.getReportBlobFileReference().getBlobName() : null;
                            final byte[] content;
                            try {
                                Path reportBlobPath = jobRepository.getReportBlobPath(job);
                                if (reportBlobPath != null) {
                                    // a report is already stored for the job
                                    content = Files.readAllBytes(reportBlobPath);
                                } else if (job.getType() == JobType.ABPM) {
                                    // With no stored report, an ABPM report is created and stored
                                    // on the spot.
                                    ReportDocument report = reportService.createAndStoreReport(job);
                                    // These actions are dispatched straight to the store, so they
                                    // go out ahead of the viewer result that this flatMap emits;
                                    // the export request is sent only for completed jobs.
                                    store.dispatch(new JobReportCreateSuccessAction(job, report.getBlobFileReference()).followingOn(action));
                                    if (job.getStage() == JobStage.COMPLETED) {
                                        store.dispatch(new JobReportExportAction(job).followingOn(action));
                                    }
                                    fileName = report.getBlobFileReference().getBlobName();
                                    content = report.getContent();
                                } else if (job.getType() == JobType.ECG) {
                                    // The downloaded ECG report is stored already decorated
                                    // (decorating it again fails), so it is shown as it is.
                                    var downloadedReport = job.getHxhAiAnalysis().getReportInfo().getDownloadedReport();
                                    content = Files.readAllBytes(jobRepository.resolveBlobPath(job, downloadedReport));
                                    fileName = downloadedReport.getBlobName();
                                } else {
                                    // A job of any other type without a stored report cannot be
                                    // shown, so it fails with error set to true.
                                    return Observable.just(new ReportPrepareViewerFailureAction(job.getId(), true).followingOn(action));
                                }

                                // For ECG jobs awaiting validation, ask the HxH API about the report status; depending on
                                // the result the report is deleted and the viewer is not opened.
                                boolean deleteInProgressOnline = false;
                                if (job.getType() == JobType.ECG && job.getStage() == JobStage.READY_FOR_VALIDATION) {
                                    // The helper returns true when the status call gives no
                                    // response or an empty report URL, and false on any exception.
                                    // A true result emits a delete action plus a failure with
                                    // error false, because deleteInProgressOnline is never
                                    // reassigned.
                                    boolean isReportGenerated = checkHxhApiIfReportGenerated(data.hxhState(), job);
                                    if (isReportGenerated) {
                                        return Observable.just(new HxhReportDeleteAction(job, job.getReportBlobFileReference()).followingOn(action),
                                                new ReportPrepareViewerFailureAction(job.getId(), deleteInProgressOnline).followingOn(action));
                                    }
                                }

                                // The bytes are registered before the success action is emitted,
                                // so they are already in place when the viewer receives the URL.
                                String urlToPdf = addToStaticContentInterceptor(fileName, content);
                                LOGGER.info("Report registered in interceptor. jobId={}, url={}", job.id, urlToPdf);
                                return Observable.just(new ReportPrepareViewerSuccessAction(urlToPdf).followingOn(action));

                            } catch (Exception e) {
                                // Any exception from reading, creating, decorating or registering
                                // the report is logged and reported as a failure with error true.
                                LOGGER.error("Exception while preparing report for view. jobId={}", job.id, e);
                                return Observable.just(new ReportPrepareViewerFailureAction(job.getId(), true).followingOn(action));
                            }
                        })
        );
    }

    /**
     * Queries the HxH API for the job's report status, using the stored credentials and the
     * configured request timeout.
     */
    private boolean checkHxhApiIfReportGenerated(HxhState hxhState, Job job) {
        boolean isReportGenerated = false;
        try {
            var reportUrl = hxhApiClient.getReportStatus(job.getId(), hxhState.getCredentials(), hxhState.getSettings().requestTimeout())
                    .map(ReportStatusResponse::reportUrl).orElse("");
            // An absent response maps to an empty string, so a missing response and a null or
            // empty reportUrl both give true.
            isReportGenerated = StringUtils.isEmpty(reportUrl);
        } catch (Exception e) {
            // The interrupt flag is set again on the thread before the failure is logged and false
            // is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn("Failed while checking report status for {}", job.getId(), e);
        }
        return isReportGenerated;
    }

    /**
     * filename must be non-null, because URLEncoder.encode throws NullPointerException on null.
     */
    private String addToStaticContentInterceptor(String filename, byte[] content) {
        String urlFileNamePart = encodeForURL(filename);
        staticContentInterceptor.addStaticContent(urlFileNamePart, content, "application/pdf");
        return createURLToPDF(urlFileNamePart);
    }

    private String encodeForURL(final String filename) {
        // URLEncoder uses form encoding, which turns spaces into plus signs. A literal plus is
        // already %2B, so only former spaces change; for example, "ECG report.pdf" becomes
        // "ECG%20report.pdf".
        return URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String createURLToPDF(final String fileName) {
        // Produces the scheme constant's name followed by "://flow.report/" and the encoded name,
        // for example ending in /ECG%20report.pdf.
        return StaticContentInterceptor.SCHEME.name() + "://flow.report/" + fileName;
    }
}

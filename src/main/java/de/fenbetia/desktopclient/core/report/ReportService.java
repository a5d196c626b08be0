/*
 * Builds report documents by looking up a report definition by type in a static registry and
 * picking the injected renderer whose format matches. It then fills a context with the format, the
 * dynamic flag and the disclosable application properties, and turns the result into a
 * ReportDocument. createAndStoreReport uses create for a single job as a PDF/A report, stores the
 * bytes as a blob through the job repository, and puts the blob reference on the document. The
 * configured export path is read both to resolve a Path and to validate writability; when unset or
 * empty, the first returns null and the second does nothing.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.report.exception.ReportDataMappingException;
import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;
import de.fenbetia.desktopclient.core.report.exception.UnknownReportException;
import de.fenbetia.desktopclient.core.report.exception.UnsupportedReportFormatException;
import de.fenbetia.desktopclient.core.report.jte.abpm.Report24ABPM;
import de.fenbetia.desktopclient.core.report.renderer.ReportRenderer;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.Component;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@Component
public class ReportService implements PersistencePathValidator {

    @Deprecated(forRemoval = true)
    public static final String REPORTS_DIR_NAME = "Reports";

    /**
     * Registry of report definitions, filled once in the static block below; a type that is in
     * ReportType but not registered here makes getReportFromType throw UnknownReportException.
     */
    private final static Map<ReportType, Report<?>> reports;

    /**
     * Shared instance handed to the writability check in validateWritability.
     */
    private static final FileUtils fileUtils = new FileUtils();

    static {
        reports = new EnumMap<>(ReportType.class);
        reports.put(ReportType.Report24ABPM, new Report24ABPM());
    }

    /**
     * All injected renderers; getRenderer scans them in list order, so if two renderers report the
     * same format the first one wins.
     */
    public final List<ReportRenderer> renderers;
    public final ApplicationPropertiesProvider applicationPropertiesProvider;
    private final JobRepository jobRepository;

    public ReportService(List<ReportRenderer> renderers,
                         ApplicationPropertiesProvider applicationPropertiesProvider,
                         JobRepository jobRepository
    ) {
        this.renderers = renderers;
        this.applicationPropertiesProvider = applicationPropertiesProvider;
        this.jobRepository = jobRepository;
    }

    /**
     * Always renders the ABPM report for this one job as PDF/A with renderDynamic false.
     * createBlob runs only after create succeeds, so a rendering failure stores nothing, and every
     * exception from either step reaches the caller.
     */
    public ReportDocument createAndStoreReport(Job job) throws Exception {
        ReportDocument report = create(ReportType.Report24ABPM, List.of(job), ReportService.ReportFormat.PDF_A, false);

        report.setBlobFileReference(jobRepository.createBlob(job, report.getFilename(), new ByteArrayInputStream(report.getContent())));

        return report;
    }

    /**
     * Returns null rather than an empty path when nothing is configured, so callers must check for
     * null.
     */
    public Path getReportExportPath(final ClientConfiguration config) {
        String reportExportPath = config.getReportExportPath();
        if (reportExportPath != null && !reportExportPath.isEmpty()) {
            return Path.of(reportExportPath);
        } else {
            return null;
        }
    }

    /**
     * The renderer is resolved before any context is built, so an unsupported format fails before
     * the report sees the docs. The report receives the default context and returns the context
     * that is used for both the filename and rendering.
     */
    public <T> ReportDocument create(ReportType type, List<T> docs, ReportService.ReportFormat format, boolean renderDynamic) throws UnknownReportException, UnsupportedReportFormatException, ReportDataMappingException, ReportRenderingException {
        final Report<T> report = getReportFromType(type);
        final ReportRenderer renderer = getRenderer(format);
        if (renderer == null) {
            throw new UnsupportedReportFormatException();
        }

        final ReportContext<T> defaultContext = new ReportContext<>();
        defaultContext.setFormat(format);
        defaultContext.setRenderDynamic(renderDynamic);
        defaultContext.setApplicationProperties(applicationPropertiesProvider.getDisclosable());
        final ReportContext<T> context = report.getReportContext(docs, defaultContext);

        final ReportDocument document = new ReportDocument();

        // The name is the enum constant's name, e.g. "Report24ABPM".
        document.setName(type.name());
        document.setFilename(report.getFilename(context));
        document.setContent(renderer.render(report, context));

        return document;
    }

    private ReportRenderer getRenderer(ReportFormat format) {
        // Formats are compared by identity; null is returned when no renderer matches, and create
        // turns that into UnsupportedReportFormatException.
        return renderers.stream().filter(r -> r.getFormat() == format).findFirst().orElse(null);
    }

    /**
     * T is chosen by the caller and is not checked against the registered report; an unregistered
     * type ends in UnknownReportException with no cause.
     */
    private <T> Report<T> getReportFromType(ReportType type) throws UnknownReportException {
        if (reports.containsKey(type)) {
            try {
                @SuppressWarnings("unchecked")
                Report<T> report = (Report<T>) reports.get(type);
                return report;
            } catch (ClassCastException e) {
                throw new UnknownReportException(e);
            }
        }

        throw new UnknownReportException();
    }

    /**
     * Validates only when a path is set, passing the key "reportExportPath" with it to the
     * interface's check; otherwise the incoming result is returned unchanged.
     */
    @Override
    public ValidationResult validateWritability(ClientConfiguration config, ValidationResult result) {
        String reportExportPath = config.getReportExportPath();
        if (reportExportPath != null && !reportExportPath.isEmpty()) {
            return validateWritabilityForPath(fileUtils, Path.of(reportExportPath), "reportExportPath", result);
        }
        return result;
    }

    public enum ReportType {
        Report24ABPM,
    }

    /**
     * PDF and PDF_A share the extension "pdf", so they differ only in which renderer is chosen.
     */
    public enum ReportFormat {
        HTML("html"),
        PDF("pdf"),
        PDF_A("pdf");

        private final String fileExtension;

        ReportFormat(String fileExtension) {
         this.fileExtension = fileExtension;
        }

        public String getFileExtension() {
            return this.fileExtension;
        }
    }
}
